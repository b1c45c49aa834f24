/*
 * Performs a blocking HTTP GET that bypasses caches and returns the whole response body as text,
 * with 8-second connect and read timeouts.
 */
package com.example.ui.coordinator

import java.net.HttpURLConnection
import java.net.URL

internal class CloudCatalogJsonFetch(private val urlStr: String) {
    fun fetch(): String {
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Cache-Control", "no-cache")
        conn.connectTimeout = 8000
        conn.readTimeout = 8000

        return try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: java.io.IOException) {
            // On an HTTP error status, reading inputStream throws IOException; the error body
            // stream is closed before the exception is rethrown.
            conn.errorStream?.close()
            throw e
        } finally {
            conn.disconnect()
        }
    }
}
