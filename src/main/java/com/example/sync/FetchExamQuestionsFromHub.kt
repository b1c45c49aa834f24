/*
 * Downloads one user's exam questions from a hub over HTTP and turns each JSON object into a
 * QuizQuestion. It tries up to six times. A 503 reply or any thrown exception waits and tries
 * again, while any other non-200 code gives up at once with null. A null result means no questions
 * could be obtained, which is different from an empty list returned for an empty JSON array.
 */
package com.example.sync

import android.util.Log
import com.example.data.QuizQuestion
import kotlinx.coroutines.delay
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal suspend fun fetchExamQuestionsFromHub(hubIp: String, uid: String): List<QuizQuestion>? {
    for (attempt in 0 until 6) {
        var conn: HttpURLConnection? = null
        try {
            // Encoding the uid keeps spaces or ampersands in it from breaking the query string.
            val encodedUid = URLEncoder.encode(uid, "UTF-8")
            val url = URL("http://$hubIp:${WirelessSyncManager.DEFAULT_PORT}/exam_questions?uid=$encodedUid")
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 15000
            conn.requestMethod = "GET"
            val responseCode = conn.responseCode
            if (responseCode == 200) {
                val jsonStr = conn.inputStream.bufferedReader().use { it.readText() }
                val arr = JSONArray(jsonStr)
                // Missing fields fall back to defaults, and a missing id falls back to the array
                // index, so the fourth entry without an id gets id 3.
                return (0 until arr.length()).map { i ->
                    val obj = arr.getJSONObject(i)
                    // Blank optionE or optionF becomes null, so four-choice questions carry no
                    // empty extra options.
                    val optE = obj.optString("optionE", "")
                    val optF = obj.optString("optionF", "")
                    QuizQuestion(
                        obj.optString("materialName", "Wi-Fi Exam"),
                        obj.optInt("id", i),
                        obj.optString("type", "recall"),
                        obj.optString("sourceSection", ""),
                        obj.optString("question", ""),
                        obj.optString("optionA", ""),
                        obj.optString("optionB", ""),
                        obj.optString("optionC", ""),
                        obj.optString("optionD", ""),
                        if (optE.isBlank()) null else optE,
                        if (optF.isBlank()) null else optF,
                        "",
                        "",
                        ""
                    )
                }
            } else if (responseCode == 503) {
                // Hub busy: back off with jitter before the next attempt
                delay(500L + attempt * 700L + (0..400).random())
                // The 503 wait grows with each attempt: attempt 0 waits 500–900 ms and attempt 5
                // waits 4000–4400 ms.
                continue
            } else {
                return null
            }
        } catch (e: Exception) {
            Log.w("WirelessSyncManager", "Hub questions attempt ${attempt + 1} failed: ${e.message}")
            // Failures back off linearly from 400 ms up to 2900 ms, and the sixth attempt still
            // waits before the loop ends with null.
            delay(400L + attempt * 500L)
        } finally {
            conn?.disconnect()
        }
    }
    return null
}
