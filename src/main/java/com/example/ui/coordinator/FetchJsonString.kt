/*
 * Fetches a URL with a GET request and returns the body as UTF-8 text. It sends no-cache and waits
 * 5 seconds at most to connect and 5 to read. The call blocks without switching dispatchers, so
 * callers run it off the main thread.
 */
package com.example.ui.coordinator

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

internal class FetchJsonString(
    private val urlStr: String
) {

    suspend fun invoke(): String {
        val url = URL(urlStr)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        return try {
            // With HttpURLConnection, a status of 400 or more makes inputStream throw, which lands
            // in the catch below.
            BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
        } catch (e: IOException) {
            connection.errorStream?.close()
            throw e
        } finally {
            // Runs on success and failure alike, releasing the connection either way.
            connection.disconnect()
        }
    }
}
