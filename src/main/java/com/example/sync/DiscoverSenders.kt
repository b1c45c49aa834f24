/*
 * Scans this device's /24 subnet for peers that answer an HTTP GET on /info at the sync port. Each
 * other host is probed in its own coroutine on the IO dispatcher, and unreachable or failing hosts
 * become null. The non-null results are collected in address order and returned with duplicate
 * devices removed.
 */
package com.example.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

suspend fun discoverSenders(localIp: String): List<DiscoveredSender> = withContext(Dispatchers.IO) {
        val senders = mutableListOf<DiscoveredSender>()
        val subnet = localIp.substringBeforeLast(".")
        // A non-numeric last part gives -1, which matches no probed host, so none is skipped.
        val currentLastOctet = localIp.substringAfterLast(".").toIntOrNull() ?: -1
        // Probe every host on the /24 subnet in parallel
        val jobs = (1..254).map { i ->
            async {
                // Skip this device's own address
                if (i == currentLastOctet) return@async null
                val targetIp = "$subnet.$i"
                try {
                    val url = URL("http://$targetIp:${WirelessSyncManager.DEFAULT_PORT}/info")
                    val conn = url.openConnection() as HttpURLConnection
                    // Short timeouts keep dead addresses from holding up the scan.
                    conn.connectTimeout = 300
                    conn.readTimeout = 400
                    conn.requestMethod = "GET"
                    try { if (conn.responseCode == 200) {
                        val resp = conn.inputStream.bufferedReader().use { it.readText() }
                        val json = JSONObject(resp)
                        // Missing JSON fields fall back to the defaults given, and examId stays
                        // null when absent.
                        DiscoveredSender(
                            ip = targetIp,
                            deviceName = json.optString("deviceName", "Peer Device"),
                            quizName = json.optString("quizName", "Quiz"),
                            subject = json.optString("subject", "General"),
                            isPastQuestion = json.optBoolean("isPastQuestion", false),
                            isExamServer = json.optBoolean("isExamServer", false),
                            examId = json.optString("examId", null)
                        )
                    } else { conn.errorStream?.close(); null } } finally { conn.disconnect() }
                } catch (e: Exception) {
                    // Connection, read and JSON parse failures all drop this host silently.
                    null
                }
            }
        }
        // Awaiting in creation order keeps senders sorted by last octet, so the first address kept
        // below is the lowest.
        for (job in jobs) {
            job.await()?.let { senders.add(it) }
        }
        // A device that answers at two addresses (on one machine every 127.0.0.x reaches the same
        // server) is listed once, at its first address.
        senders.distinctBy { it.copy(ip = "") }
    }
