/*
 * Asks the hub whether its exam is open and returns the isOpen flag, or null on a non-200 reply or
 * any exception.
 */
package com.example.sync

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun fetchHubExamStatus(hubIp: String): Boolean? = try {
    val conn = URL("http://$hubIp:${WirelessSyncManager.DEFAULT_PORT}/exam_status").openConnection() as HttpURLConnection
    try {
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        conn.requestMethod = "GET"
        if (conn.responseCode == 200) {
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            // A 200 reply without an isOpen field counts as open.
            JSONObject(json).optBoolean("isOpen", true)
        } else {
            conn.errorStream?.close()
            null
        }
    } finally {
        conn.disconnect()
    }
} catch (e: Exception) { null }
