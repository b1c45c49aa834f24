/*
 * Downloads the raw bytes a peer serves at /meddeck on the sync port, returning null on a non-200
 * status or any exception, which is logged. Its timeouts are longer than the discovery probes to
 * allow for a large body.
 */
package com.example.sync

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

suspend fun downloadMeddeckPackage(ip: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val url = URL("http://$ip:${WirelessSyncManager.DEFAULT_PORT}/meddeck")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 30000
            conn.requestMethod = "GET"
            try { if (conn.responseCode == 200) {
                // The whole response body is held in memory.
                conn.inputStream.use { it.readBytes() }
            } else { conn.errorStream?.close(); null } } finally { conn.disconnect() }
        } catch (e: Exception) {
            Log.e("WirelessSyncManager", "Error downloading meddeck package from $ip", e)
            null
        }
    }
