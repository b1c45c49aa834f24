/*
 * Uploads a PDF into a three-level Drive folder path with one multipart request, running on the IO
 * dispatcher. It gets the root, subject and study_materials folder ids in order, passing each id
 * as the parent of the next lookup. It then searches that folder for a file with the destination
 * name. When a match is found, the request PATCHes that file id. Otherwise it POSTs a new file
 * with the folder set as its parent. The Result carries the file id from the response, and
 * failures are returned without being queued.
 */
package com.example.sync

import android.util.Log

import com.example.auth.GoogleAuthTokenHolder

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "GoogleDriveSyncManager"

/**
     * Uploads a PDF file to the study_materials folder inside the subject's folder under the
     * MBBS_Study_Vault root folder in Google Drive, replacing a file of the same name if present.
     */
    suspend fun GoogleDriveSyncManager.uploadWorkspacePdfToDrive(oauthToken: String, subjectName: String, destFileName: String, pdfFile: File): Result<String> = withContext(Dispatchers.IO) {
        try {
            // A blank token fails at once, before any folder lookup.
            if (oauthToken.isBlank()) {
                return@withContext Result.failure(Exception("Google OAuth token is required."))
            }

            // This order is required because each call needs the id returned by the line before
            // it. The top level gets a null parent.
            val rootId = getOrCreateDriveFolder(oauthToken, "MBBS_Study_Vault", null)
            val subjectId = getOrCreateDriveFolder(oauthToken, subjectName, rootId)
            val targetFolderId = getOrCreateDriveFolder(oauthToken, "study_materials", subjectId)

            // Check if file already exists in target folder
            val existingFileId = findFileInFolder(oauthToken, destFileName, targetFolderId)

            val metadataJson = JSONObject()
            metadataJson.put("name", destFileName)
            // Parents are set only when a new file is created; an update keeps the matched file in
            // the folder where it was found.
            if (existingFileId == null) {
                val parentsArr = JSONArray()
                parentsArr.put(targetFolderId)
                metadataJson.put("parents", parentsArr)
            }

            // The metadata part comes before the PDF content part, and both go in the same
            // request.
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "metadata",
                    null,
                    metadataJson.toString().toRequestBody("application/json; charset=UTF-8".toMediaType())
                )
                .addFormDataPart(
                    "file",
                    destFileName,
                    pdfFile.asRequestBody("application/pdf".toMediaType())
                )
                .build()

            // Example: a match with id abc sends a PATCH to
            // UPLOAD_API_FILES/abc?uploadType=multipart. No match sends a POST to
            // UPLOAD_API_FILES?uploadType=multipart.
            val url = if (existingFileId != null) {
                "$UPLOAD_API_FILES/$existingFileId?uploadType=multipart"
            } else {
                "$UPLOAD_API_FILES?uploadType=multipart"
            }

            val request = okhttp3.Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $oauthToken")
                .method(if (existingFileId != null) "PATCH" else "POST", requestBody)
                .build()

            client.newCall(request).execute().use { response ->
                val resBody = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    val jsonResponse = JSONObject(resBody)
                    // A response without an id still counts as success and carries an empty
                    // string.
                    val fileId = jsonResponse.optString("id", "")
                    Log.i(TAG, "Successfully uploaded PDF to Google Drive: $destFileName (ID: $fileId)")
                    Result.success(fileId)
                } else {
                    // A 401 clears the shared cached token; the call still returns a failure with
                    // the status code.
                    if (response.code == 401) {
                        GoogleAuthTokenHolder.googleOAuthToken = null
                        Log.w(TAG, "Google Drive OAuth token expired during PDF upload (401)")
                    }
                    Log.e(TAG, "Drive PDF upload failed: ${response.code} $resBody")
                    Result.failure(Exception("Google Drive upload error (${response.code})"))
                }
            }
        } catch (e: Exception) {
            // Exceptions from the folder lookups, reading the file or parsing the response all end
            // here as a failure.
            Log.e(TAG, "Exception uploading PDF to Drive", e)
            Result.failure(e)
        }
    }
