/*
 * Moves a subject's Google Drive folder to the trash as an extension on GoogleDriveSyncManager,
 * running the blocking OkHttp call on the IO dispatcher. It looks up the root folder id, then the
 * subject folder under that root, then sends a PATCH that sets trashed to true. On success it
 * deletes the subject's local workspace JSON and refreshes the local subjects index. A blank
 * token, an HTTP error or any exception queues the subject for a later deletion and returns a
 * failure.
 */
package com.example.sync

import android.util.Log

import com.example.auth.GoogleAuthTokenHolder

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

private const val TAG = "GoogleDriveSyncManager"

suspend fun GoogleDriveSyncManager.trashSubjectFolderOnDrive(oauthToken: String, subjectName: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // A blank token skips all network work, and the subject is queued so the deletion can
            // run again later.
            if (oauthToken.isBlank()) {
                queuePendingSubjectDeletion(subjectName)
                return@withContext Result.failure(Exception("Google OAuth token missing. Queued for next connection."))
            }

            // 1. Find Root Folder "MBBS_Study_Vault"
            val rootId = findRootFolderId(oauthToken)
            // With no root folder there can be no subject folder under it, so this counts as
            // success and nothing is queued.
            if (rootId == null) {
                Log.i(TAG, "Root folder 'MBBS_Study_Vault' not found in Drive. Nothing to delete for subject '$subjectName'.")
                return@withContext Result.success(true)
            }

            // 2. Find child Folder with Name == subjectName under Root ID
            val subjFolderId = findFolderInFolder(oauthToken, subjectName, rootId)
            // A subject folder that cannot be found is also treated as already removed.
            if (subjFolderId == null) {
                Log.i(TAG, "Subject folder '$subjectName' not found under 'MBBS_Study_Vault' in Drive. Nothing to trash.")
                return@withContext Result.success(true)
            }

            // 3. Patch trashed: true
            val url = "$DRIVE_API_FILES/$subjFolderId"
            val patchJson = JSONObject()
            patchJson.put("trashed", true)

            val body = patchJson.toString().toRequestBody("application/json; charset=UTF-8".toMediaType())
            val request = okhttp3.Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $oauthToken")
                .patch(body)
                .build()

            // use closes the response on both branches.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    Log.i(TAG, "Successfully moved subject folder '$subjectName' (ID: $subjFolderId) to Google Drive Trash.")
                    // Clean local workspace file if it exists
                    val safeSubjName = subjectName.lowercase().replace(Regex("[^a-z0-9]"), "_")
                    val subjFile = File(context.filesDir, "appDataFolder/workspace/subject_$safeSubjName.json")
                    if (subjFile.exists()) {
                        subjFile.delete()
                    }
                    // The index is refreshed even when no local file existed.
                    updateSubjectsIndexLocally()
                    Result.success(true)
                } else {
                    // A 401 clears the shared cached token before the subject is queued like any
                    // other failed status.
                    if (response.code == 401) {
                        GoogleAuthTokenHolder.googleOAuthToken = null
                        Log.w(TAG, "Google Drive OAuth token expired during subject folder trash (401)")
                    }
                    Log.w(TAG, "Failed to trash subject folder '$subjectName': HTTP ${response.code}")
                    queuePendingSubjectDeletion(subjectName)
                    Result.failure(Exception("HTTP ${response.code} trashing Drive folder"))
                }
            }
        } catch (e: Exception) {
            // Failures in the folder lookups also land here, so they queue the deletion too.
            Log.e(TAG, "Exception trashing subject folder '$subjectName' on Google Drive", e)
            queuePendingSubjectDeletion(subjectName)
            Result.failure(e)
        }
    }
