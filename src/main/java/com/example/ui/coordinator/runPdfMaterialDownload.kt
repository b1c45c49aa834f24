/*
 * Runs one PDF material download from start to finish. It resolves the URL and destination, resets
 * the progress and error entries for key, and runs the blocking transfer on the IO dispatcher. It
 * then stamps the material and file as recently used before calling onSuccess. On any Exception it
 * records an error message, drops progress and deletes any partial file, and the finally block
 * removes key from ongoingPdfDownloads.
 */
package com.example.ui.coordinator

import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StoragePdfCoordinator.runPdfMaterialDownload(
    urlOverride: String?,
    subjectName: String,
    quizFileName: String,
    key: String,
    materialName: String,
    onSuccess: (localFile: File) -> Unit
) {
    try {
        val urlStr = urlOverride ?: getPdfDownloadUrl(subjectName, quizFileName)
        val localFile = getLocalPdfFile(subjectName, quizFileName)
        localFile.parentFile?.mkdirs()

        _pdfDownloadProgress.value = _pdfDownloadProgress.value + (key to 0f)
        // Clearing an earlier error first means a retry starts with only a zero progress entry.
        _pdfDownloadErrors.value = _pdfDownloadErrors.value - key

        withContext(Dispatchers.IO) {
            downloadPdfFile(urlStr, localFile, key)
        }

        val material = repository.getMaterialByName(materialName)
        if (material != null) {
            val updated = material.copy(pdfLastOpened = System.currentTimeMillis())
            repository.updateMaterial(updated)
        }

        localFile.setLastModified(System.currentTimeMillis())
        lruStorageManager.recordAccess(localFile)

        _pdfDownloadProgress.value = _pdfDownloadProgress.value - key
        onSuccess(localFile)
    } catch (e: Exception) {
        Log.e("StoragePdfCoordinator", "Failed to download PDF for $materialName", e)
        _pdfDownloadErrors.value = _pdfDownloadErrors.value + (key to (e.localizedMessage ?: "Download failed"))
        _pdfDownloadProgress.value = _pdfDownloadProgress.value - key

        // Errors during this cleanup are ignored so they cannot interrupt the rest of the error
        // handling.
        try {
            val localFile = getLocalPdfFile(subjectName, quizFileName)
            if (localFile.exists()) localFile.delete()
        } catch (_: Exception) {
        }
    } finally {
        ongoingPdfDownloads.remove(key)
    }
}
