/*
 * Mirrors local study data to Google Drive through the Drive v3 REST files endpoints, using
 * synchronous OkHttp calls that the public suspend functions move onto Dispatchers.IO. Folder and
 * file IDs are resolved by name queries: findRootFolderId, findFolderInFolder and
 * getOrCreateDriveFolder walk the folder tree, and findFileInFolder lets uploadFileToFolder either
 * overwrite a same-named file or create a new one. performDeltaSync first drains subject deletions
 * queued in SharedPreferences, then rebuilds subjects_index.json from the repository and the
 * custom-subject preferences, uploads it to the root folder and only then records the sync time.
 * Sync status and last sync time are exposed as StateFlows. The Legacy operations report problems
 * through Result, while the internal helpers either throw or return null or false.
 */
package com.example.sync

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.auth.GoogleAuthTokenHolder
import com.example.data.EncryptedFileCache
import com.example.data.QuizDatabase
import com.example.data.QuizRepository
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import com.example.rag.RagDao
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps this Drive layout under ROOT_FOLDER_NAME: <subject>/study_materials holds PDFs,
 * <subject>/flashcards holds flashcards.json, <subject>/subject_vault.json the subject's vault
 * (the extension files beside this one and SubjectVaultDirectSync), and subjects_index.json sits
 * directly in the root folder. The *Legacy members keep the older layout: sub_folders/<subject>
 * holds PDFs and subject_snapshot.json, workspaces/<subject> holds flashcards.json.
 */
class GoogleDriveSyncManager(
    internal val context: Context,
    internal val repository: QuizRepository,
    private val encryptedCache: EncryptedFileCache
) {
    internal val ragDao: RagDao = QuizDatabase.getDatabase(context).ragDao()
    /**
     * Holds the last sync time and the set of subjects waiting to be trashed on Drive; these are
     * separate from cloud_sync_prefs and workspace_custom_prefs, which other members read.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // The Drive address is the setting "drive_url" of cloud_sync_prefs when set.
    private val driveUrl get() = context.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE).getString("drive_url", null) ?: DRIVE_URL
    /**
     * Both endpoint properties are recomputed from driveUrl on every access, so a changed
     * drive_url setting applies to the next request without recreating the manager.
     */
    internal val DRIVE_API_FILES get() = "$driveUrl/drive/v3/files"
    internal val UPLOAD_API_FILES get() = "$driveUrl/upload/drive/v3/files"
    /**
     * Every request goes through execute(), which blocks; the internal helpers do not switch
     * dispatchers themselves, so callers must already be off the main thread.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * performDeltaSync writes this after every run, whether the run succeeded or not, and
     * collectors observe it through syncStatus.
     */
    private val _syncStatus = MutableStateFlow<DriveSyncStatus>(DriveSyncStatus.Idle)
    val syncStatus: StateFlow<DriveSyncStatus> = _syncStatus.asStateFlow()

    /**
     * Returns 0 until a delta sync has completed successfully at least once.
     */
    fun getLastSyncTimestamp(): Long {
        return prefs.getLong(KEY_LAST_SYNC_TIME, 0L)
    }
    /**
     * Seeded from prefs when the manager is constructed, so it must stay declared after prefs:
     * property initializers run top to bottom, and prefs would otherwise not be set yet.
     * performDeltaSync refreshes it right after writing the new time.
     */
    private val _lastSyncTimestamp = MutableStateFlow(getLastSyncTimestamp())
    val lastSyncTimestamp: StateFlow<Long> = _lastSyncTimestamp.asStateFlow()

    /**
     * An explicit driveAccessToken takes precedence over the token cached in
     * GoogleAuthTokenHolder, and the result is whatever performDeltaSync returns.
     */
    suspend fun performSync(
        userAuthState: Any? = null,
        isManualTrigger: Boolean = false,
        driveAccessToken: String? = null
    ): DriveSyncStatus {
        val effectiveToken = driveAccessToken ?: GoogleAuthTokenHolder.googleOAuthToken
        return performDeltaSync(effectiveToken)
    }

    /**
     * Upload a workspace PDF into its Subject folder on Google Drive.
     */
    suspend fun uploadWorkspacePdfToDriveLegacy(
        oauthToken: String,
        subjectName: String,
        pdfFile: File,
        destFileName: String
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Creates any missing folders along root, sub_folders and subject, so the first upload
            // also works on an empty Drive.
            val rootId = getOrCreateDriveFolder(oauthToken, ROOT_FOLDER_NAME, null)
            val subFoldersId = getOrCreateDriveFolder(oauthToken, "sub_folders", rootId)
            val subjectId = getOrCreateDriveFolder(oauthToken, subjectName, subFoldersId)
            // uploadFileToFolder reports HTTP errors and exceptions as false rather than throwing,
            // so the result is turned into a failure here.
            val uploaded = uploadFileToFolder(oauthToken, pdfFile, destFileName, "application/pdf", subjectId)
            if (!uploaded) {
                return@withContext Result.failure(Exception("Upload of $destFileName failed"))
            }
            // uploadFileToFolder returns only a Boolean, so the ID is looked up again by name.
            // Because of the fuzzy fallback in findFileInFolder, it may resolve to a different
            // file whose name normalizes the same way.
            val fileId = findFileInFolder(oauthToken, destFileName, subjectId)
                ?: return@withContext Result.failure(Exception("Uploaded PDF not found"))
            Result.success(fileId)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Download a workspace PDF from a Subject folder on Google Drive.
     */
    suspend fun downloadWorkspacePdfFromDriveLegacy(
        oauthToken: String,
        subjectName: String,
        fileName: String,
        destFile: File,
        alternateFileName: String? = null
    ): Result<File> = withContext(Dispatchers.IO) {
        try {
            // Unlike the upload path, this never creates folders, and a missing root folder is
            // reported as a failure.
            val rootId = findRootFolderId(oauthToken) ?: return@withContext Result.failure(Exception("Root folder not found"))
            val subFoldersId = findFolderInFolder(oauthToken, "sub_folders", rootId)
            // When there is no sub_folders folder, the subject folder is looked up directly under
            // the root instead.
            val containerId = subFoldersId ?: rootId
            val subjectId = findFolderInFolder(oauthToken, subjectName, containerId) ?: return@withContext Result.failure(Exception("Subject folder not found"))
            // Look for any of the aliases in case they are different
            val fileNameAlternatives = listOf(fileName, alternateFileName)
            var matchedFileId: String? = null
            // fileName is tried before alternateFileName, null or empty names are skipped, and the
            // first name that resolves to an ID wins.
            for (candidateName in fileNameAlternatives) {
                if (!candidateName.isNullOrEmpty()) {
                    val fid = findFileInFolder(oauthToken, candidateName, subjectId)
                    if (fid != null) {
                        matchedFileId = fid
                        break
                    }
                }
            }
            if (matchedFileId == null) {
                return@withContext Result.failure(Exception("PDF not found"))
            }

            var downloadUrl = "$DRIVE_API_FILES/$matchedFileId?alt=media"
            var downloadResponse = client.newCall(Request.Builder()
                .url(downloadUrl)
                .addHeader("Authorization", "Bearer $oauthToken")
                .get()
                .build()).execute()

            if (!downloadResponse.isSuccessful) {
                val errBody = downloadResponse.body?.string() ?: ""
                // Reading errBody consumes the error body. Only a 403 whose body mentions
                // cannotDownloadAbusiveFile gets a single retry with acknowledgeAbuse=true; any
                // other error fails at once and includes that body text.
                if (downloadResponse.code == 403 && errBody.contains("cannotDownloadAbusiveFile")) {
                    downloadResponse.close()
                    downloadUrl = "$DRIVE_API_FILES/$matchedFileId?alt=media&acknowledgeAbuse=true"
                    downloadResponse = client.newCall(Request.Builder()
                        .url(downloadUrl)
                        .addHeader("Authorization", "Bearer $oauthToken")
                        .get()
                        .build()).execute()
                } else {
                    return@withContext Result.failure(Exception("Download failed with code: ${downloadResponse.code}. Error: $errBody"))
                }
            }

            // Checks the retried response, or the original one when it was already successful, so
            // a failed retry is reported by status code only.
            if (!downloadResponse.isSuccessful) {
                downloadResponse.close()
                return@withContext Result.failure(Exception("Download failed with code: ${downloadResponse.code}"))
            }

            val body = downloadResponse.body ?: return@withContext Result.failure(Exception("Empty Drive response body"))
            // FileOutputStream truncates destFile, so an existing file is replaced by the
            // downloaded bytes.
            FileOutputStream(destFile).use { fos ->
                body.byteStream().use { stream ->
                    stream.copyTo(fos)
                }
            }
            downloadResponse.close()

            Result.success(destFile)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns the ID of the first folder that matches the query, and otherwise creates the folder.
     * When parentFolderId is null, the name is matched anywhere in the user's Drive, not only at
     * the top level. Creation errors are thrown, and callers wrap them in their own try blocks.
     */
    internal fun getOrCreateDriveFolder(
        token: String,
        folderName: String,
        parentFolderId: String?
    ): String {
        // Backslash-escaping single quotes keeps a name such as Women's Health from ending the
        // quoted string literal in the Drive query.
        val safeName = folderName.replace("'", "\\'")
        val query = if (parentFolderId != null) {
            "mimeType='application/vnd.google-apps.folder' and name='$safeName' and '$parentFolderId' in parents and trashed=false"
        } else {
            "mimeType='application/vnd.google-apps.folder' and name='$safeName' and trashed=false"
        }
        val listUrl = "$DRIVE_API_FILES?q=" + URLEncoder.encode(query, "UTF-8") + "&fields=files(id,name)&spaces=drive"
        val getReq = Request.Builder().url(listUrl).addHeader("Authorization", "Bearer $token").get().build()
        // A non-successful search response is treated the same as no match, so the method goes on
        // to create the folder.
        client.newCall(getReq).execute().use { response ->
            if (response.isSuccessful) {
                val bodyStr = response.body?.string() ?: "{}"
                val json = JSONObject(bodyStr)
                val files = json.optJSONArray("files")
                // If several folders share the name, the first entry in the response is used.
                if (files != null && files.length() > 0) {
                    return files.getJSONObject(0).getString("id")
                }
            }
        }

        // Create folder
        val jsonMeta = JSONObject().apply {
            put("name", folderName)
            put("mimeType", "application/vnd.google-apps.folder")
            if (parentFolderId != null) {
                put("parents", org.json.JSONArray().put(parentFolderId))
            }
        }
        val createReq = Request.Builder()
            .url(DRIVE_API_FILES)
            .addHeader("Authorization", "Bearer $token")
            .post(jsonMeta.toString().toRequestBody("application/json; charset=UTF-8".toMediaType()))
            .build()
        client.newCall(createReq).execute().use { response ->
            val bodyStr = response.body?.string() ?: "{}"
            // The body is read before the status is checked, but a failure throws with only the
            // status code.
            if (!response.isSuccessful) throw Exception("Failed to create Drive folder '$folderName': ${response.code}")
            val json = JSONObject(bodyStr)
            // getString throws if the response has no id, and callers treat that like any other
            // failure.
            return json.getString("id")
        }
    }

    /**
     * Finds a child of any type by name in two stages: first an exact query, then a listing of the
     * folder with looser matching. Errors in either stage are logged, not thrown, and the method
     * returns null when nothing matches.
     */
    internal fun findFileInFolder(token: String, fileName: String, parentFolderId: String): String? {
        val safeName = fileName.replace("'", "\\'")
        val query = "name='$safeName' and '$parentFolderId' in parents and trashed=false"
        val listUrl = "$DRIVE_API_FILES?q=" + URLEncoder.encode(query, "UTF-8") + "&fields=files(id,name)&spaces=drive"
        val getReq = Request.Builder().url(listUrl).addHeader("Authorization", "Bearer $token").get().build()
        try {
            client.newCall(getReq).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: "{}"
                    val json = JSONObject(bodyStr)
                    val files = json.optJSONArray("files")
                    if (files != null && files.length() > 0) {
                        return files.getJSONObject(0).getString("id")
                    }
                }
            }
        } catch (e: Exception) {
            // A failed exact query is not final; execution continues to the listing fallback.
            Log.w(TAG, "Direct findFileInFolder query failed: ${e.message}")
        }

        // Fall back to listing the folder and comparing normalized names
        try {
            val listAllQuery = "'$parentFolderId' in parents and trashed=false"
            // Only the first page of up to 100 children is examined, because no nextPageToken is
            // followed.
            val listAllUrl = "$DRIVE_API_FILES?q=" + URLEncoder.encode(listAllQuery, "UTF-8") + "&fields=files(id,name)&spaces=drive&pageSize=100"
            val listAllReq = Request.Builder().url(listAllUrl).addHeader("Authorization", "Bearer $token").get().build()
            client.newCall(listAllReq).execute().use { response ->
                if (!response.isSuccessful) return null
                val bodyStr = response.body?.string() ?: "{}"
                val json = JSONObject(bodyStr)
                val files = json.optJSONArray("files") ?: return null
                // Normalization removes a lowercase .pdf suffix, lowercases the rest and drops
                // everything except a-z and 0-9. For example, "Renal Physiology (v2).pdf" and
                // "renal_physiology_v2.pdf" both become "renalphysiologyv2". "notes.PDF" keeps its
                // suffix because removeSuffix runs before lowercasing, so it becomes "notespdf"
                // and does not match "notes.pdf".
                val normalizedTarget = fileName.removeSuffix(".pdf").lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")
                for (i in 0 until files.length()) {
                    val item = files.getJSONObject(i)
                    val name = item.optString("name", "")
                    val id = item.optString("id", "")
                    // Items are checked in listing order, and an item wins on a case-insensitive
                    // exact name before normalized names are compared.
                    if (name.equals(fileName, ignoreCase = true)) {
                        return id
                    }
                    val normalizedName = name.removeSuffix(".pdf").lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")
                    // The emptiness check stops names made only of symbols, such as "---.pdf",
                    // from normalizing to an empty string and matching each other.
                    if (normalizedName.isNotEmpty() && normalizedName == normalizedTarget) {
                        Log.i(TAG, "Flexible match found in Drive: '$name' matches target '$fileName' (ID: $id)")
                        return id
                    }
                }
                return null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Flexible findFileInFolder fallback failed: ${e.message}")
            return null
        }
    }

    suspend fun performDeltaSync(oauthToken: String? = null): DriveSyncStatus = withContext(Dispatchers.IO) {
        val token = oauthToken ?: GoogleAuthTokenHolder.googleOAuthToken
        // Without any token the method returns Idle at once and makes no Drive calls.
        if (token.isNullOrEmpty()) {
            _syncStatus.value = DriveSyncStatus.Idle
            return@withContext DriveSyncStatus.Idle
        }
        try {
            // Queued deletions go first. Any exception thrown here, or in the following steps,
            // skips the rest of the sync, including the timestamp update.
            processPendingSubjectDeletions(token)
            updateSubjectsIndexLocally()
            val rootId = getOrCreateDriveFolder(token, ROOT_FOLDER_NAME, null)
            // This path must stay the same as the one updateSubjectsIndexLocally writes to.
            val indexFile = File(context.filesDir, "appDataFolder/workspace/subjects_index.json")
            // updateSubjectsIndexLocally swallows its own errors, so the index file may be
            // missing. In that case nothing is uploaded, but the sync time is still recorded.
            if (indexFile.exists()) {
                if (!uploadFileToFolder(token, indexFile, "subjects_index.json", "application/json", rootId)) {
                    throw Exception("Upload of subjects_index.json failed")
                }
            }
            // The timestamp is persisted only when every step before it finished without throwing.
            prefs.edit().putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis()).apply()
            _lastSyncTimestamp.value = getLastSyncTimestamp()
        } catch (e: Exception) {
            // Errors are only logged, and the caller receives Idle whether the sync succeeded or
            // failed.
            Log.w(TAG, "Delta sync failed: ${e.message}")
        }
        _syncStatus.value = DriveSyncStatus.Idle
        DriveSyncStatus.Idle
    }

    internal fun uploadFileToFolder(
        token: String,
        file: File,
        destFileName: String,
        mimeType: String,
        folderId: String
    ): Boolean {
        // The existing-file lookup includes the fuzzy fallback, so an upload can overwrite a file
        // whose name only normalizes to the same value.
        val existingFileId = findFileInFolder(token, destFileName, folderId)
        val jsonMeta = JSONObject().apply {
            put("name", destFileName)
            // parents is sent only when creating a file. An update keeps the file in its folder
            // but sets its name to destFileName, so a fuzzy match such as "Cardio Notes.pdf" is
            // renamed to "cardio_notes.pdf".
            if (existingFileId == null) {
                put("parents", org.json.JSONArray().put(folderId))
            }
        }
        val requestBodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("metadata", null, jsonMeta.toString().toRequestBody("application/json; charset=UTF-8".toMediaType()))
            .addFormDataPart("file", destFileName, file.asRequestBody(mimeType.toMediaType()))
        val reqBody = requestBodyBuilder.build()
        // An existing ID switches the request to a PATCH on that file, and otherwise a POST
        // creates a new file in folderId.
        val requestUrl = if (existingFileId != null) "$UPLOAD_API_FILES/$existingFileId?uploadType=multipart" else "$UPLOAD_API_FILES?uploadType=multipart"
        val method = if (existingFileId != null) "PATCH" else "POST"
        val request = Request.Builder()
            .url(requestUrl)
            .addHeader("Authorization", "Bearer $token")
            .method(method, reqBody)
            .build()
        return try {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // A 401 clears the globally cached token, so later callers that fall back to
                    // GoogleAuthTokenHolder find no token there.
                    if (resp.code == 401) com.example.auth.GoogleAuthTokenHolder.googleOAuthToken = null
                    Log.w(TAG, "Upload $destFileName non-200: ${resp.code}")
                    return false
                }
                true
            }
        } catch (e: Exception) {
            Log.w(TAG, "Upload $destFileName exception: ${e.message}")
            false
        }
    }

    /**
     * Restore a Subject from a snapshot JSON and return the number of materials it lists.
     */
    suspend fun restoreSubjectFromSnapshotLegacy(snapshotJsonStr: String): Int = withContext(Dispatchers.IO) {
        // Only the subject name is restored, by adding it to the custom subject set; the listed
        // materials are counted but not recreated. Malformed JSON yields 0.
        try {
            val snapshot = JSONObject(snapshotJsonStr)
            val subject = snapshot.optString("subject", "")
            val materials = snapshot.optJSONArray("materials")
            if (subject.isNotEmpty()) {
                val workspacePrefs = context.getSharedPreferences("workspace_custom_prefs", Context.MODE_PRIVATE)
                // The set returned by getStringSet must not be modified in place, so a mutable
                // copy is edited and written back.
                val customSubjects = workspacePrefs.getStringSet("custom_workspace_subjects", emptySet())?.toMutableSet() ?: mutableSetOf()
                customSubjects.add(subject)
                workspacePrefs.edit().putStringSet("custom_workspace_subjects", customSubjects).apply()
            }
            // Rebuilds the local index so that the restored subject appears in it even before it
            // has any materials.
            updateSubjectsIndexLocally()
            materials?.length() ?: 0
        } catch (e: Exception) {
            Log.w(TAG, "Could not restore subject snapshot: ${e.message}")
            0
        }
    }

    /**
     * Returns true only for a material whose driveSyncStatus is UPLOADED. An unknown file name
     * returns false. For example, the material "Cardio Notes 2" matches either that exact name or
     * "cardio_notes_2", and fileName is compared as given, with no extension removed.
     */
    fun isWorkspaceSafeToEvict(fileName: String, workspaceMaterials: List<WorkspaceMaterial>): Boolean {
        // Matches either the raw material name or its sanitized file-name form
        val mat = workspaceMaterials.firstOrNull {
            it.materialName.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "_") == fileName ||
                it.materialName == fileName
        }
        return mat?.driveSyncStatus == "UPLOADED"
    }

    /**
     * Upload a Subject's local flashcards.json into its workspace folder on Google Drive.
     */
    suspend fun syncSubjectFlashcardsDirectlyLegacy(
        subjectName: String,
        oauthToken: String? = null
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // The explicit token wins over the cached one, and having neither is a failure rather
            // than a false success.
            val token = oauthToken ?: GoogleAuthTokenHolder.googleOAuthToken
                ?: return@withContext Result.failure(Exception("No Google OAuth token"))
            val flashcardsFile = File(File(context.filesDir, "appDataFolder/workspace/$subjectName"), "flashcards.json")
            if (!flashcardsFile.exists()) {
                // A missing local file gives success(false), which callers can tell apart from a
                // thrown error.
                return@withContext Result.success(false)
            }
            val rootId = getOrCreateDriveFolder(token, ROOT_FOLDER_NAME, null)
            // Uses the older workspaces folder under the root rather than the per-subject layout.
            val workspacesId = getOrCreateDriveFolder(token, "workspaces", rootId)
            val wsFolderId = getOrCreateDriveFolder(token, subjectName, workspacesId)
            // An upload that returns false is still wrapped in success, so callers must check the
            // Boolean value.
            val uploaded = uploadFileToFolder(token, flashcardsFile, "flashcards.json", "application/json", wsFolderId)
            Result.success(uploaded)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Upload a snapshot of a Subject's materials into its Subject folder on Google Drive.
     */
    suspend fun syncSubjectVaultDirectlyLegacy(
        subjectName: String,
        oauthToken: String? = null
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val token = oauthToken ?: GoogleAuthTokenHolder.googleOAuthToken
                ?: return@withContext Result.failure(Exception("No Google OAuth token"))
            // All materials are loaded and filtered in memory, and only their name and creation
            // time go into the snapshot.
            val materials = repository.getAllWorkspaceMaterials().filter { it.subject == subjectName }
            val snapshot = JSONObject().apply {
                put("subject", subjectName)
                put("exportedAt", System.currentTimeMillis())
                put("materials", JSONArray().apply {
                    materials.forEach { material ->
                        put(JSONObject().apply {
                            put("materialName", material.materialName)
                            put("createdAt", material.createdAt)
                        })
                    }
                })
            }
            // Every call writes to the same cache file name, and the file is deleted only when the
            // Drive steps finish without throwing.
            val snapshotFile = File(context.cacheDir, "subject_snapshot.json")
            snapshotFile.writeText(snapshot.toString(), Charsets.UTF_8)
            val rootId = getOrCreateDriveFolder(token, ROOT_FOLDER_NAME, null)
            val subFoldersId = getOrCreateDriveFolder(token, "sub_folders", rootId)
            val subjectId = getOrCreateDriveFolder(token, subjectName, subFoldersId)
            val uploaded = uploadFileToFolder(token, snapshotFile, "subject_snapshot.json", "application/json", subjectId)
            snapshotFile.delete()
            Result.success(uploaded)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Builds subjects_index.json from three sources: the custom subject set, the subject of each
     * material and the materialName of each question. Duplicates are removed with distinct, and
     * any error is only logged, so the previous file stays in place.
     */
    internal suspend fun updateSubjectsIndexLocally() {
        try {
            val currentMaterials: List<WorkspaceMaterial> = repository.getAllWorkspaceMaterials()
            val currentQuestions: List<WorkspaceQuestion> = repository.getAllWorkspaceQuestions()
            val workspacePrefs = context.getSharedPreferences("workspace_custom_prefs", Context.MODE_PRIVATE)
            val customSubjects = workspacePrefs.getStringSet("custom_workspace_subjects", emptySet()) ?: emptySet()

            val allSubjects = (customSubjects + currentMaterials.map { it.subject } + currentQuestions.map { it.materialName }).distinct()
            val materialsBySubject = currentMaterials.groupBy { it.subject }

            val subjectsIndexJson = JSONObject().apply {
                put("lastSyncTimestamp", System.currentTimeMillis())
                put("deviceCount", 1)
                val subjectsArray = JSONArray()
                for (subject in allSubjects) {
                    val list = materialsBySubject[subject] ?: emptyList()
                    // For example, a subject with materials created at 100 and 250 gets
                    // lastModifiedAt 250 and materialCount 2. A subject with no materials gets the
                    // current time and a count of 0.
                    val lastModifiedAt = list.maxOfOrNull { it.createdAt } ?: System.currentTimeMillis()
                    subjectsArray.put(JSONObject().apply {
                        put("subject", subject)
                        put("lastModifiedAt", lastModifiedAt)
                        put("materialCount", list.size)
                    })
                }
                put("subjects", subjectsArray)
            }

            val driveWorkspaceDir = File(context.filesDir, "appDataFolder/workspace")
            if (!driveWorkspaceDir.exists()) {
                driveWorkspaceDir.mkdirs()
            }
            val indexFile = File(driveWorkspaceDir, "subjects_index.json")
            // Overwrites the whole file with JSON indented by two spaces.
            indexFile.writeText(subjectsIndexJson.toString(2), Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w(TAG, "Could not update subjects_index locally: ${e.message}")
        }
    }

    /**
     * Because the queue is a set, queuing the same subject twice leaves one entry. apply() saves
     * the change asynchronously.
     */
    fun queuePendingSubjectDeletion(subjectName: String) {
        val pendingSet = prefs.getStringSet(KEY_PENDING_SUBJECT_DELETES, emptySet())?.toMutableSet() ?: mutableSetOf()
        pendingSet.add(subjectName)
        prefs.edit().putStringSet(KEY_PENDING_SUBJECT_DELETES, pendingSet).apply()
        Log.i(TAG, "Queued subject '$subjectName' for deferred Google Drive trashing.")
    }

    suspend fun processPendingSubjectDeletions(token: String) {
        withContext(Dispatchers.IO) {
            val pendingSet = prefs.getStringSet(KEY_PENDING_SUBJECT_DELETES, emptySet())?.toMutableSet() ?: mutableSetOf()
            if (pendingSet.isEmpty()) return@withContext

            Log.i(TAG, "Processing ${pendingSet.size} queued subject deletions on Google Drive...")
            val completed = mutableSetOf<String>()
            // Each queued subject is passed to trashSubjectFolderOnDrive. Subjects whose result is
            // not a success stay queued for the next delta sync.
            for (subj in pendingSet) {
                val res = trashSubjectFolderOnDrive(token, subj)
                if (res.isSuccess) {
                    completed.add(subj)
                }
            }
            if (completed.isNotEmpty()) {
                // The preferences are rewritten only when at least one deletion completed, and
                // only the completed subjects are removed from the set.
                pendingSet.removeAll(completed)
                prefs.edit().putStringSet(KEY_PENDING_SUBJECT_DELETES, pendingSet).apply()
                Log.i(TAG, "Successfully processed and cleared ${completed.size} queued subject deletions.")
            }
        }
    }

    /**
     * Moves the subject folder to the Drive trash rather than deleting it permanently. A subject
     * folder that cannot be found counts as already removed.
     */
    suspend fun trashSubjectFolderOnDriveLegacy(
        oauthToken: String,
        subjectName: String
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val rootId = findRootFolderId(oauthToken) ?: return@withContext Result.failure(Exception("Root folder not found"))
            val subFoldersId = findFolderInFolder(oauthToken, "sub_folders", rootId)
            val containerId = subFoldersId ?: rootId
            val subjectId = findFolderInFolder(oauthToken, subjectName, containerId)
            if (subjectId == null) {
                return@withContext Result.success(true)
            }

            val requestBody = JSONObject().apply {
                put("trashed", true)
            }.toString()

            val patchRequest = Request.Builder()
                .url("$DRIVE_API_FILES/$subjectId")
                .addHeader("Authorization", "Bearer $oauthToken")
                .patch(requestBody.toRequestBody("application/json; charset=UTF-8".toMediaType()))
                .build()

            val response = client.newCall(patchRequest).execute()
            val success = response.isSuccessful
            
            // A non-successful status returns success(false) and is not queued again; only
            // exceptions lead to re-queuing below.
            if (!success) {
                Log.w(TAG, "Failed to trash folder $subjectName (ID: $subjectId): ${response.code}. Marked as pending_deletion in shared index.")
            }
            
            response.close()
            Result.success(success)
        } catch (e: Exception) {
            // A missing root folder returns a failure without queuing, because that path does not
            // throw.
            queuePendingSubjectDeletion(subjectName)
            Result.failure(e)
        }
    }

    /**
     * Matches a root-named folder anywhere in the Drive and returns the first one. Network and
     * parsing errors also return null, so callers cannot tell a failure apart from a folder that
     * does not exist.
     */
    internal fun findRootFolderId(token: String): String? {
        val query = "mimeType='application/vnd.google-apps.folder' and name='$ROOT_FOLDER_NAME' and trashed=false"
        val url = "$DRIVE_API_FILES?q=${URLEncoder.encode(query, "UTF-8")}&fields=files(id,name)&spaces=drive"
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: "{}"
                    val json = JSONObject(bodyStr)
                    val files = json.optJSONArray("files")
                    if (files != null && files.length() > 0) {
                        return files.getJSONObject(0).getString("id")
                    }
                }
            }
            return null
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Uses the same lookup pattern as findRootFolderId but within a single parent, so an error is
     * likewise reported as a missing folder.
     */
    internal fun findFolderInFolder(token: String, folderName: String, parentFolderId: String): String? {
        val safeName = folderName.replace("'", "\\'")
        val query = "mimeType='application/vnd.google-apps.folder' and name='$safeName' and '$parentFolderId' in parents and trashed=false"
        val url = "$DRIVE_API_FILES?q=${URLEncoder.encode(query, "UTF-8")}&fields=files(id,name)&spaces=drive"
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: "{}"
                    val json = JSONObject(bodyStr)
                    val files = json.optJSONArray("files")
                    if (files != null && files.length() > 0) {
                        return files.getJSONObject(0).getString("id")
                    }
                }
            }
            return null
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Delete a specific workspace PDF from a Subject folder on Google Drive.
     */
    suspend fun deleteWorkspacePdfFromDriveLegacy(
        oauthToken: String,
        subjectName: String,
        fileName: String,
        alternateFileName: String? = null
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val rootId = findRootFolderId(oauthToken) ?: return@withContext Result.failure(Exception("Root folder not found"))
            val subFoldersId = findFolderInFolder(oauthToken, "sub_folders", rootId)
            val containerId = subFoldersId ?: rootId
            // A subject folder that is missing, or that could not be looked up, is treated as
            // nothing to delete.
            val subjectId = findFolderInFolder(oauthToken, subjectName, containerId) ?: return@withContext Result.success(true)

            var deleted = false
            val fileNameAlternatives = listOf(fileName, alternateFileName)
            // Both names are tried, and every match is deleted, unlike in the download path. If
            // both names resolve to the same file, the second delete fails, but deleted stays
            // true. A DELETE in Drive v3 removes the file permanently rather than trashing it.
            for (candidateName in fileNameAlternatives) {
                if (!candidateName.isNullOrEmpty()) {
                    val fid = findFileInFolder(oauthToken, candidateName, subjectId)
                    if (fid != null) {
                        val deleteReq = Request.Builder()
                            .url("$DRIVE_API_FILES/$fid")
                            .addHeader("Authorization", "Bearer $oauthToken")
                            .delete()
                            .build()
                        val dResp = client.newCall(deleteReq).execute()
                        if (dResp.isSuccessful) {
                            deleted = true
                        }
                        dResp.close()
                    }
                }
            }
            Result.success(deleted)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Delete the flashcards.json for a workspace from Google Drive workspace folder.
     */
    suspend fun deleteWorkspaceFlashcardsFromDriveLegacy(
        oauthToken: String,
        workspaceId: String
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // workspaceId is used as the folder name under workspaces. A missing folder or a missing
        // flashcards.json counts as success(true).
        try {
            val rootId = findRootFolderId(oauthToken) ?: return@withContext Result.failure(Exception("Root folder not found"))
            val workspaceFolderId = findFolderInFolder(oauthToken, "workspaces", rootId) ?: return@withContext Result.success(true)
            val wsFolderId = findFolderInFolder(oauthToken, workspaceId, workspaceFolderId) ?: return@withContext Result.success(true)
            val flashcardsId = findFileInFolder(oauthToken, "flashcards.json", wsFolderId) ?: return@withContext Result.success(true)

            val deleteReq = Request.Builder()
                .url("$DRIVE_API_FILES/$flashcardsId")
                .addHeader("Authorization", "Bearer $oauthToken")
                .delete()
                .build()
            val dResp = client.newCall(deleteReq).execute()
            // An HTTP error returns success(false), and only exceptions become failures.
            val success = dResp.isSuccessful
            dResp.close()
            Result.success(success)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    companion object {
        /**
         * Default Drive host, used when cloud_sync_prefs has no drive_url.
         */
        private const val DRIVE_URL = "https://www.googleapis.com"
        private const val KEY_LAST_SYNC_TIME = "last_drive_sync_time"
        private const val KEY_PENDING_SUBJECT_DELETES = "pending_subject_deletions"
        private const val PREFS_NAME = "google_drive_sync_prefs"
        /**
         * Public so that code outside this class can refer to the same root folder name.
         */
        const val ROOT_FOLDER_NAME = "MBBS_Study_Vault"
        private const val TAG = "GoogleDriveSyncManager"
    }
}
