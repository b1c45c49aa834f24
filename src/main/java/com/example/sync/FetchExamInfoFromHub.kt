/*
 * Asks an exam hub for /exam_info on the sync port and maps the JSON reply into a ClassExam. A
 * non-200 status, a connection failure or unparseable JSON yields null, and exceptions are logged.
 */
package com.example.sync

import android.util.Log
import com.example.classexam.ClassExam
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

suspend fun fetchExamInfoFromHub(hubIp: String): ClassExam? = withContext(Dispatchers.IO) {
        try {
            val url = URL("http://$hubIp:${WirelessSyncManager.DEFAULT_PORT}/exam_info")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 4000
            conn.requestMethod = "GET"
            // Closing the error stream before disconnect releases the connection on a failed
            // status.
            try { if (conn.responseCode == 200) {
                val resp = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(resp)
                // Absent fields take the defaults shown. When examId is missing, the id is built
                // from the current time, so repeated fetches give different ids. createdAt is
                // always the local fetch time, never a hub value.
                ClassExam(
                    id = json.optString("examId", "exam_${System.currentTimeMillis()}"),
                    classId = json.optString("classId", "local_wifi"),
                    title = json.optString("examTitle", "Wi-Fi Class Exam"),
                    durationMinutes = json.optInt("durationMinutes", 30),
                    totalQuestionsCount = json.optInt("totalQuestions", 20),
                    isOpen = json.optBoolean("isOpen", true),
                    createdAt = System.currentTimeMillis()
                )
            } else { conn.errorStream?.close(); null } } finally { conn.disconnect() }
        } catch (e: Exception) {
            Log.e("WirelessSyncManager", "Error fetching exam info from $hubIp", e)
            null
        }
    }
