/*
 * Starts the download of one category and tracks it in the shared download-state map under a
 * subject:category key. The entry is set to Downloading, then CloudCatalogDownload runs on the IO
 * dispatcher with the same key. If it throws, the entry becomes an Error with a sanitized message.
 * This method sets no success state itself.
 */
package com.example.ui.coordinator

import android.util.Log
import com.example.data.CloudCategory
import com.example.data.CloudSubject
import com.example.ui.DownloadState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DownloadCloudCategory(
    private val subject: CloudSubject,
    private val category: CloudCategory,
    private val coordinator: CloudCatalogCoordinator,
    private val hasAccess: Boolean,
    private val onActivateLicense: () -> Unit
) {
    suspend fun invoke() {
        val stateKey = "${subject.id}:${category.id}"
        // Not started twice: Download All New reaches a subject's embeddings after its companion download began
        if (coordinator._quizDownloadStates.value[stateKey] == DownloadState.Downloading) return

        // The state is set before any work starts, so a second call returns early at the check
        // above.
        val currentMap = coordinator._quizDownloadStates.value.toMutableMap()
        currentMap[stateKey] = DownloadState.Downloading
        coordinator._quizDownloadStates.value = currentMap

        try {
            withContext(Dispatchers.IO) {
                CloudCatalogDownload(
                    coordinator,
                    category,
                    subject,
                    hasAccess,
                    onActivateLicense,
                    stateKey
                ).download()
            }
        } catch (e: Exception) {
            Log.e("CloudCatalog", "Final failure in downloadCloudCategory for ${category.id}", e)
            val errorMap = coordinator._quizDownloadStates.value.toMutableMap()
            // If the exception carries neither a localized message nor a message,
            // sanitizeErrorMessage receives null.
            errorMap[stateKey] = DownloadState.Error(coordinator.sanitizeErrorMessage(e.localizedMessage ?: e.message))
            coordinator._quizDownloadStates.value = errorMap
        }
    }
}
