/*
 * Streams a PDF over HTTP GET into a local file and publishes fractional progress for key into the
 * coordinator's progress map as bytes arrive. A non-200 response throws before any file is opened.
 * The nested finally blocks close the output stream, then the input stream, then the connection.
 */
package com.example.ui.coordinator

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal fun StoragePdfCoordinator.downloadPdfFile(urlStr: String, localFile: File, key: String) {
    val url = URL(urlStr)
    val connection = url.openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.connectTimeout = 15000
    connection.readTimeout = 15000
    connection.connect()

    val responseCode = connection.responseCode
    // Any code other than 200 throws here, before FileOutputStream can create or truncate
    // localFile.
    if (responseCode != HttpURLConnection.HTTP_OK) {
        throw IOException("Server returned HTTP $responseCode")
    }

    // When the server sends no length this is -1, so the loop takes the indeterminate branch
    // instead of dividing.
    val totalLength = connection.contentLength
    try {
        val inputStream = connection.inputStream
        try {
            val outputStream = FileOutputStream(localFile)
            try {
                val buffer = ByteArray(8192)
                var bytesRead: Int
                var totalBytesRead = 0L
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead
                    if (totalLength > 0) {
                        // Example: 4096 of 16384 bytes read gives 0.25, and each update rebuilds
                        // the map with key overwritten.
                        val progress = totalBytesRead.toFloat() / totalLength
                        _pdfDownloadProgress.value = _pdfDownloadProgress.value + (key to progress)
                    } else {
                        // Total size unknown: report indeterminate progress
                        _pdfDownloadProgress.value = _pdfDownloadProgress.value + (key to -1.0f)
                    }
                }
                outputStream.flush()
            } finally {
                outputStream.close()
            }
        } finally {
            inputStream.close()
        }
    } finally {
        connection.disconnect()
    }
}
