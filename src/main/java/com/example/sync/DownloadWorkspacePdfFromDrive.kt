/*
 * Locates a study-material PDF in the Drive vault using the same folder path and name fallbacks as
 * the PDF deletion, then streams its bytes into destFile. Folder ids are resolved in order and up
 * to four file names are tried, then one GET with alt=media fetches the content. The result
 * carries destFile on success. A blank token, no match, a non-2xx status, a missing body or any
 * exception produces failure, and a 401 also clears the shared token.
 */
package com.example.sync

import android.util.Log
import com.example.auth.GoogleAuthTokenHolder
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Downloads a study material PDF from Google Drive Vault.
 * 
 * Uses Drive API v3: GET /drive/v3/files/{fileId}?alt=media
 */
internal suspend fun GoogleDriveSyncManager.downloadWorkspacePdfFromDrive(
    oauthToken: String,
    subjectName: String,
    fileName: String,
    alternateFileName: String?,
    destFile: File
): Result<File> = withContext(Dispatchers.IO) {
    try {
        if (oauthToken.isBlank()) return@withContext Result.failure(Exception("Google OAuth token is required."))

        val rootId = getOrCreateDriveFolder(oauthToken, "MBBS_Study_Vault", null)
        val subjId = getOrCreateDriveFolder(oauthToken, subjectName, rootId)
        val studyMatId = getOrCreateDriveFolder(oauthToken, "study_materials", subjId)

        // Only the last extension is replaced: for "a.b.docx" the base is "a.b", so cleanName is
        // "a.b.pdf".
        val baseName = fileName.substringBeforeLast('.')
        val cleanName = "$baseName.pdf"

        var fileId = findFileInFolder(oauthToken, fileName, studyMatId)
        if (fileId == null) {
            fileId = findFileInFolder(oauthToken, cleanName, studyMatId)
        }
        if (fileId == null && !alternateFileName.isNullOrBlank()) {
            fileId = findFileInFolder(oauthToken, alternateFileName, studyMatId)
                ?: findFileInFolder(oauthToken, "${alternateFileName.substringBeforeLast('.')}.pdf", studyMatId)
        }

        if (fileId == null) {
            // Unlike deletion, a missing file is a failure here, because there is no file to
            // return.
            return@withContext Result.failure(Exception("File '$fileName' not found in Google Drive Vault for '$subjectName'."))
        }

        // Download media
        val downloadUrl = "$DRIVE_API_FILES/$fileId?alt=media"
        val req = Request.Builder()
            .url(downloadUrl)
            .addHeader("Authorization", "Bearer $oauthToken")
            .get()
            .build()

        // The response stays open inside use until the copy finishes. The body stream is therefore
        // fully read before the response is closed.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                if (resp.code == 401) {
                    GoogleAuthTokenHolder.googleOAuthToken = null
                    Log.w("GoogleDriveSyncManager", "Google Drive OAuth token expired during PDF download (401)")
                }
                return@withContext Result.failure(Exception("Failed to download PDF from Drive: HTTP ${resp.code}"))
            }
            
            // return@withContext inside use exits the whole function, and use still closes the
            // response on the way out.
            val body = resp.body ?: return@withContext Result.failure(Exception("Empty response body from Google Drive"))
            
            // Ensure parent directories exist
            destFile.parentFile?.mkdirs()
            
            // FileOutputStream overwrites any existing destFile. The mkdirs call just above
            // creates missing parent folders, and its result is ignored.
            FileOutputStream(destFile).use { output ->
                body.byteStream().use { input ->
                    input.copyTo(output)
                }
            }
            // Update timestamp to match download time
            destFile.setLastModified(System.currentTimeMillis())
            
            // As the last expression of use, this becomes the value returned by withContext.
            Result.success(destFile)
        }
    } catch (e: Exception) {
        // Any exception thrown here, from I/O, the network or a folder lookup, is logged and
        // returned as failure rather than rethrown.
        Log.e("GoogleDriveSyncManager", "Exception downloading PDF from Google Drive", e)
        Result.failure(e)
    }
}
