/*
 * Finds a study-material PDF in the Drive vault folders MBBS_Study_Vault, then the subject, then
 * study_materials, and deletes it by id. Folder ids are resolved from the top down, and up to four
 * name candidates are tried in order. A single DELETE request then settles the result:
 * success(true) when it succeeds, success(false) when no candidate matched, and failure on an
 * error status or exception. A 401 also clears the token held in GoogleAuthTokenHolder.
 */
package com.example.sync

import android.util.Log
import com.example.auth.GoogleAuthTokenHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Deletes a study material PDF from Google Drive Vault.
 */
internal suspend fun GoogleDriveSyncManager.deleteWorkspacePdfFromDrive(
    oauthToken: String,
    subjectName: String,
    fileName: String,
    alternateFileName: String?
): Result<Boolean> = withContext(Dispatchers.IO) {
    try {
        if (oauthToken.isBlank()) return@withContext Result.failure(Exception("Google OAuth token is required."))

        // Each folder id is the parent for the next lookup, so these three calls must run in this
        // order.
        val rootId = getOrCreateDriveFolder(oauthToken, "MBBS_Study_Vault", null)
        val subjId = getOrCreateDriveFolder(oauthToken, subjectName, rootId)
        val studyMatId = getOrCreateDriveFolder(oauthToken, "study_materials", subjId)

        // substringBeforeLast keeps the whole string when there is no dot. So "notes.PDF" becomes
        // "notes.pdf", and "notes" also becomes "notes.pdf".
        val baseName = fileName.substringBeforeLast('.')
        val cleanName = "$baseName.pdf"

        // Search for exact match, cleaned name, or alternate name
        var fileId = findFileInFolder(oauthToken, fileName, studyMatId)
        if (fileId == null) {
            fileId = findFileInFolder(oauthToken, cleanName, studyMatId)
        }
        // The alternate name is tried only after both primary names miss. Its own .pdf variant is
        // the last candidate, reached through the elvis operator.
        if (fileId == null && !alternateFileName.isNullOrBlank()) {
            fileId = findFileInFolder(oauthToken, alternateFileName, studyMatId)
                ?: findFileInFolder(oauthToken, "${alternateFileName.substringBeforeLast('.')}.pdf", studyMatId)
        }

        if (fileId == null) {
            Log.i("GoogleDriveSyncManager", "File '$fileName' not found in Drive vault for '$subjectName', nothing to delete in Drive.")
            // No match returns success(false) rather than failure, so callers can tell "nothing to
            // delete" apart from a completed deletion.
            return@withContext Result.success(false)
        }

        // Perform DELETE
        val deleteUrl = "$DRIVE_API_FILES/$fileId"
        val deleteReq = Request.Builder()
            .url(deleteUrl)
            .addHeader("Authorization", "Bearer $oauthToken")
            .delete()
            .build()

        client.newCall(deleteReq).execute().use { resp ->
            if (resp.isSuccessful) {
                Log.i("GoogleDriveSyncManager", "Successfully deleted file '$fileName' (ID: $fileId) from Google Drive Vault.")
                Result.success(true)
            } else {
                // On a 401 the shared token is cleared in addition to returning failure. Other
                // non-2xx codes, including 404, only log and fail.
                if (resp.code == 401) {
                    GoogleAuthTokenHolder.googleOAuthToken = null
                    Log.w("GoogleDriveSyncManager", "Google Drive OAuth token expired during file deletion (401)")
                }
                Log.w("GoogleDriveSyncManager", "Failed to delete file from Drive: HTTP ${resp.code}")
                Result.failure(Exception("HTTP ${resp.code} deleting Drive file"))
            }
        }
    } catch (e: Exception) {
        Log.e("GoogleDriveSyncManager", "Exception deleting PDF from Google Drive Vault", e)
        Result.failure(e)
    }
}
