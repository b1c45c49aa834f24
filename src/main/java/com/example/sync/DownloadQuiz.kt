/*
 * Downloads the text a peer serves at /quiz on the sync port, returning null on a non-200 status
 * or any exception, which is logged.
 */
package com.example.sync

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

suspend fun downloadQuiz(ip: String): String? = withContext(Dispatchers.IO) {
        try {
            val url = URL("http://$ip:${WirelessSyncManager.DEFAULT_PORT}/quiz")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 10000
            conn.requestMethod = "GET"
            try { if (conn.responseCode == 200) {
                // Kotlin's bufferedReader() decodes as UTF-8 by default, and the full body is read
                // into one string.
                conn.inputStream.bufferedReader().use { it.readText() }
            } else { conn.errorStream?.close(); null } } finally { conn.disconnect() }
        } catch (e: Exception) {
            Log.e("WirelessSyncManager", "Error downloading quiz from $ip", e)
            null
        }
    }
