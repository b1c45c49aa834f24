package com.example.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Downloads MBBS_Study_Vault/<subject>/subject_vault.json (written by SubjectVaultDirectSync) and
 * restores it through restoreSubjectFromSnapshot. Returns the number of materials restored; a
 * missing folder or file, or a failed download, is a failure.
 */
suspend fun GoogleDriveSyncManager.restoreSubjectVaultFromDrive(oauthToken: String, subjectName: String): Result<Int> = withContext(Dispatchers.IO) {
    runCatching {
        val rootId = findRootFolderId(oauthToken) ?: error("No backup found on Google Drive.")
        val subjectId = findFolderInFolder(oauthToken, subjectName, rootId) ?: error("No backup of '$subjectName' on Google Drive.")
        val fileId = findFileInFolder(oauthToken, "subject_vault.json", subjectId) ?: error("No backup of '$subjectName' on Google Drive.")
        val request = Request.Builder().url("$DRIVE_API_FILES/$fileId?alt=media").addHeader("Authorization", "Bearer $oauthToken").get().build()
        val json = client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) error("Failed to download the backup from Drive: HTTP ${resp.code}")
            resp.body?.string().orEmpty()
        }
        restoreSubjectFromSnapshot(json)
    }
}
