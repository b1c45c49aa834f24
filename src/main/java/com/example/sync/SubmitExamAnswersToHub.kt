/*
 * Posts one exam submission as JSON to a hub over HTTP and maps the reply to a HubSubmitOutcome.
 * The body is built once and resent on each of up to six attempts: a 200 returns the graded
 * result, a 503 or a thrown exception waits and tries again, any other status returns a rejection,
 * and using up all attempts returns Unreachable.
 */
package com.example.sync

import android.util.Log
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random

internal suspend fun submitExamAnswersToHub(
    examId: String, uid: String, displayName: String, answers: String,
    focusLossInfractions: Int, completedAt: Long, hubIp: String
): HubSubmitOutcome {
    // Serializing to bytes once gives every retry identical content and gives
    // setFixedLengthStreamingMode its exact length.
    val body = JSONObject().apply {
        put("examId", examId); put("uid", uid); put("displayName", displayName)
        put("answers", answers); put("focusLossInfractions", focusLossInfractions)
        put("completedAt", completedAt)
    }.toString().toByteArray()
    repeat(6) { attempt ->
        try {
            val conn = (URL("http://$hubIp:${WirelessSyncManager.DEFAULT_PORT}/submit_exam")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 4_000; readTimeout = 8_000; requestMethod = "POST"
                doOutput = true; setRequestProperty("Content-Type", "application/json")
                setFixedLengthStreamingMode(body.size)
            }
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // For status 400 and above the reply body sits on errorStream, so that stream is read
            // instead of inputStream.
            val text = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Empty or non-JSON text becomes an empty object, so the opt calls below fall back to
            // their defaults.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            // For a 503, the third attempt (attempt 2) waits 700*2+500 = 1900 ms plus 0 to 400 ms
            // of jitter.
            when (code) {
                200 -> return HubSubmitOutcome.Graded(
                    json.optInt("correct"), json.optInt("total"),
                    json.optDouble("scorePercentage", 0.0), json.optBoolean("alreadySubmitted")
                )
                // Hub is busy: back off with a growing delay plus random jitter, then retry.
                503 -> delay((700 * attempt + 500L) + (0..400).random(Random))
                else -> return HubSubmitOutcome.Rejected(
                    json.optString("error", "HTTP_$code"),
                    json.optString("message", "The exam hub refused the submission.")
                )
            }
        } catch (e: Exception) {
            Log.w("WirelessSyncManager", "Hub submit attempt ${attempt + 1} failed: ${e.message}")
            // The wait after an exception grows from 400 ms on the first attempt to 2900 ms on the
            // sixth.
            delay(500L * attempt + 400L)
        }
    }
    return HubSubmitOutcome.Unreachable
}
