/*
 * Wraps a JSON-over-HTTP worker API for the signed-in Firebase user. Most public calls build a
 * JSON body and pass a method and path to sendAuthenticated, which runs the blocking OkHttp call
 * on the IO dispatcher. executeWithTokenRetry attaches the user's ID token as a Bearer header and
 * retries once with a forced refresh when the server answers 401 INVALID_TOKEN. parseResponse
 * turns every reply into a JSONObject or throws WorkerApiException, so callers see either parsed
 * success JSON or that one exception type.
 */
package com.example.auth

import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * auth supplies the user whose token signs requests. baseUrl is joined directly to paths that all
 * begin with '/', so a baseUrl ending in '/' would produce a double slash.
 */
class WorkerApiClient(
    private val auth: FirebaseAuth,
    private val baseUrl: String = BASE_URL,
) {
    /**
     * One client is shared by all calls. Connect and read timeouts surface as IOExceptions, which
     * pass through uncaught because only WorkerApiException is caught below.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    companion object {
        // Default base URL of the worker API.
        const val BASE_URL = "https://worker-api.example"
        // Used for every request body, including the empty bodies sent on non-GET calls that have
        // no payload.
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Throws 401 AUTH_REQUIRED when no user is signed in or no token comes back. forceRefresh asks
     * Firebase for a new token instead of a cached one.
     */
    suspend fun idToken(forceRefresh: Boolean = false): String =
        auth.currentUser?.getIdToken(forceRefresh)?.await()?.token
            ?: throw WorkerApiException(401, "AUTH_REQUIRED", "Please sign in with Google first.")

    suspend fun syncAccount(): JSONObject = postAuthenticated("/api/me/sync", JSONObject())

    /**
     * The reference is trimmed, so whitespace around pasted input is not sent.
     */
    suspend fun verifyPayment(reference: String): JSONObject =
        postAuthenticated("/api/subscription/verify", JSONObject().put("reference", reference.trim()))

    suspend fun cancelSubscription(): JSONObject = postAuthenticated("/api/subscription/cancel", JSONObject())

    suspend fun claimDevice(deviceId: String): JSONObject =
        postAuthenticated("/api/device/claim", JSONObject().put("deviceId", deviceId))

    suspend fun adminAction(action: String, targetEmail: String, deviceId: String? = null): JSONObject =
        postAuthenticated(
            "/api/admin/grant",
            JSONObject()
                .put("action", action)
                .put("targetEmail", targetEmail.trim().lowercase())
                .apply { if (!deviceId.isNullOrBlank()) put("deviceId", deviceId) },
        )

    suspend fun createClass(name: String, courseName: String, teacherName: String): JSONObject =
        sendAuthenticated(
            "POST",
            "/api/classes",
            JSONObject().put("name", name).put("courseName", courseName).put("teacherName", teacherName),
        )

    suspend fun updateClass(classId: String, name: String, courseName: String): JSONObject =
        sendAuthenticated(
            "PATCH",
            "/api/classes/$classId",
            JSONObject().put("name", name).put("courseName", courseName),
        )

    /**
     * The body is null here, so sendAuthenticated substitutes an empty JSON-typed body for this
     * DELETE.
     */
    suspend fun deleteClass(classId: String): JSONObject =
        sendAuthenticated("DELETE", "/api/classes/$classId", null)

    suspend fun joinClass(joinCode: String, displayName: String): JSONObject =
        sendAuthenticated(
            "POST",
            "/api/classes/join",
            JSONObject().put("joinCode", joinCode).put("displayName", displayName),
        )

    suspend fun leaveClass(classId: String): JSONObject =
        sendAuthenticated("POST", "/api/classes/$classId/leave", JSONObject())

    suspend fun removeClassMember(classId: String, uid: String): JSONObject =
        sendAuthenticated("DELETE", "/api/classes/$classId/members/$uid", null)

    suspend fun createExam(
        classId: String,
        title: String,
        durationMinutes: Int,
        questionPoolSource: String,
        isOpen: Boolean,
        questions: JSONArray,
    ): JSONObject = sendAuthenticated(
        "POST",
        "/api/classes/$classId/exams",
        JSONObject()
            .put("title", title)
            .put("durationMinutes", durationMinutes)
            .put("questionPoolSource", questionPoolSource)
            .put("isOpen", isOpen)
            .put("questions", questions),
    )

    suspend fun setExamOpen(examId: String, isOpen: Boolean): JSONObject =
        sendAuthenticated("PATCH", "/api/exams/$examId", JSONObject().put("isOpen", isOpen))

    suspend fun deleteExam(examId: String): JSONObject =
        sendAuthenticated("DELETE", "/api/exams/$examId", null)

    /**
     * As a GET, this request goes out with no body at all.
     */
    suspend fun fetchExamKey(examId: String): JSONObject =
        sendAuthenticated("GET", "/api/exams/$examId/key", null)

    suspend fun submitExam(
        examId: String,
        answers: String,
        focusLossInfractions: Int,
        completedAt: Long,
        displayName: String,
    ): JSONObject = sendAuthenticated(
        "POST",
        "/api/exams/$examId/submit",
        JSONObject()
            .put("answers", answers)
            .put("focusLossInfractions", focusLossInfractions)
            .put("completedAt", completedAt)
            .put("displayName", displayName),
    )

    suspend fun importSubmissions(examId: String, source: String, submissions: JSONArray): JSONObject =
        sendAuthenticated(
            "POST",
            "/api/exams/$examId/import",
            JSONObject().put("source", source).put("submissions", submissions),
        )

    /**
     * Unlike the other API calls, this sends no Authorization header and does no token retry. A
     * non-2xx or non-JSON reply still throws through parseResponse.
     */
    suspend fun fetchAppConfig(): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/api/app-config")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            parseResponse(response.code, response.body?.string().orEmpty())
        }
    }

    /**
     * Sends the device id header alongside the token. The reply is parsed and then re-serialized,
     * so the caller gets JSON text rather than the raw response bytes.
     */
    suspend fun downloadOfficialDeck(workspaceId: String, deviceId: String): String = withContext(Dispatchers.IO) {
        val response = executeWithTokenRetry { token ->
            Request.Builder()
                .url("$baseUrl/v1/marketplace/workspaces/$workspaceId/full")
                .header("Authorization", "Bearer $token")
                .header("X-Device-Id", deviceId)
                .header("Accept", "application/json")
                .get()
                .build()
        }
        response.toString()
    }

    private suspend fun postAuthenticated(path: String, body: JSONObject): JSONObject =
        sendAuthenticated("POST", path, body)

    private suspend fun sendAuthenticated(method: String, path: String, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            // The request is built inside the lambda because a retry needs a new Authorization
            // header. OkHttp rejects a body on GET and requires one for POST and PATCH, hence the
            // empty-body fallback for non-GET methods.
            executeWithTokenRetry { token ->
                // Non-GET requests always carry a body, empty if none was given.
                val requestBody = body?.toString()?.toRequestBody(JSON_MEDIA)
                    ?: if (method == "GET") null else ByteArray(0).toRequestBody(JSON_MEDIA)
                val request = Request.Builder()
                    .url("$baseUrl$path")
                    .header("Authorization", "Bearer $token")
                    .method(method, if (method == "GET") null else requestBody)
                    .build()
                request
            }
        }

    /**
     * Retries exactly once; if the refreshed attempt also fails, its exception propagates. Other
     * 401s, such as AUTH_REQUIRED thrown by idToken inside the try, are rethrown unchanged.
     */
    private suspend fun executeWithTokenRetry(buildRequest: (String) -> Request): JSONObject =
        try {
            execute(buildRequest(idToken()))
        } catch (error: WorkerApiException) {
            if (error.httpStatus == 401 && error.code == "INVALID_TOKEN") {
                execute(buildRequest(idToken(forceRefresh = true)))
            } else {
                throw error
            }
        }

    /**
     * use closes the response even when parseResponse throws.
     */
    private fun execute(request: Request): JSONObject = client.newCall(request).execute().use { response ->
        parseResponse(response.code, response.body?.string().orEmpty())
    }

    private fun parseResponse(status: Int, bodyText: String): JSONObject {
        val json = try {
            JSONObject(bodyText)
        } catch (_: Exception) {
            null
        }
        // A body that is not a JSON object counts as an error even with a 2xx status. For example,
        // 200 with body "OK" throws code HTTP_200. A 403 with {"error":"FORBIDDEN"} and no message
        // throws FORBIDDEN with "The server returned an error (403)."
        if (status !in 200..299 || json == null) {
            val code = json?.optString("error")?.ifBlank { "HTTP_$status" } ?: "HTTP_$status"
            val message = json?.optString("message")?.ifBlank { "The server returned an error ($status)." }
                ?: "The server returned an error ($status)."
            throw WorkerApiException(status, code, message)
        }
        return json
    }
}
