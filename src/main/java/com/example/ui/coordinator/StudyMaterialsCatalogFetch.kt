/*
 * Loads one subject's study-material catalog into the coordinator's shared values, first from a
 * per-subject disk cache file and then from the network. A cached copy is published before the
 * request, so a failed request records an error only when no catalog exists yet for that subject.
 * A successful parse replaces the map entry and rewrites the cache file. The subject is removed
 * from the loading set on every exit path.
 */
package com.example.ui.coordinator

import android.util.Log
import com.example.data.StudyMaterialCatalog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

internal class StudyMaterialsCatalogFetch(
    private val coordinator: CloudCatalogCoordinator,
    private val subjectId: String
) {
    fun run() {
        try {
            try {
                // Try to read from disk cache
                val cacheDir = coordinator.application.cacheDir
                val cacheFile = File(cacheDir, "study_catalog_$subjectId.json")
                if (cacheFile.exists()) {
                    try {
                        val cachedJsonString = cacheFile.readText()
                        val adapter = coordinator.moshi.adapter(StudyMaterialCatalog::class.java)
                        // A null parse leaves the map untouched; otherwise a new map with this
                        // subject's entry added or overwritten is assigned.
                        adapter.fromJson(cachedJsonString)?.let { catalog ->
                            coordinator._studyMaterialCatalogs.value = coordinator._studyMaterialCatalogs.value + (subjectId to catalog)
                        }
                    } catch (e: Exception) {
                        // A corrupt or unreadable cache is only logged, and the network fetch
                        // still runs.
                        Log.e("StudyCatalog", "Error reading disk cache for $subjectId", e)
                    }
                }

                // For a catalog URL ending "a/b/index.json", the part before the last slash gives
                // "a/b", so the request goes to "a/b/<subjectId>/study_materials_catalog.json".
                val baseBreakdown = coordinator._cloudCatalogUrl.value.substringBeforeLast("/").trimEnd('/')
                val catalogUrlStr = "$baseBreakdown/$subjectId/study_materials_catalog.json"

                val url = URL(catalogUrlStr)
                val connection = url.openConnection() as HttpURLConnection
                try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.setRequestProperty("Cache-Control", "max-age=300")

                // Status codes outside 200..299 do not throw here; they take the else branch.
                val code = connection.responseCode
                if (code in 200..299) {
                    val jsonText = connection.inputStream.bufferedReader().use { it.readText() }

                    val adapter = coordinator.moshi.adapter(StudyMaterialCatalog::class.java)
                    adapter.fromJson(jsonText)?.let { catalog ->
                        coordinator._studyMaterialCatalogs.value = coordinator._studyMaterialCatalogs.value + (subjectId to catalog)
                        // Save fresh data to disk cache
                        cacheFile.writeText(jsonText)
                    }
                } else {
                    // An error is recorded only if neither the cache nor an earlier load supplied
                    // a catalog for this subject.
                    if (coordinator._studyMaterialCatalogs.value[subjectId] == null) {
                        coordinator._studyMaterialCatalogErrors.value = coordinator._studyMaterialCatalogErrors.value + (subjectId to "HTTP $code fetching catalog")
                    }
                }
                } finally {
                    connection.errorStream?.close()
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.e("StudyCatalog", "Failed to fetch study materials catalog for $subjectId", e)
                if (coordinator._studyMaterialCatalogs.value[subjectId] == null) {
                    // The exception message passes through the coordinator's sanitizer before it
                    // is stored as this subject's error.
                    coordinator._studyMaterialCatalogErrors.value = coordinator._studyMaterialCatalogErrors.value + (subjectId to coordinator.sanitizeErrorMessage(e.localizedMessage))
                }
            }
        } finally {
            // Placed in the outer finally so the loading marker is cleared even after a failure.
            coordinator._studyMaterialCatalogLoading.value = coordinator._studyMaterialCatalogLoading.value - subjectId
        }
    }
}
