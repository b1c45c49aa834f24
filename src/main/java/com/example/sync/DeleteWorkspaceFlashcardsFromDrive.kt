/*
 * Removes one workspace's folder from the Drive vault and deletes its local flashcards JSON, all
 * on the IO dispatcher. It first resolves the vault root folder, then looks for the workspace
 * subfolder under two candidate names, sends a DELETE for the folder if one is found, and finally
 * removes the local file. The result is success(true) unless the token is blank or an exception
 * escapes.
 */
package com.example.sync

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File

/**
 * Deletes a workspace folder from Google Drive and removes the workspace's local flashcards file.
 */
internal suspend fun GoogleDriveSyncManager.deleteWorkspaceFlashcardsFromDrive(
    oauthToken: String,
    workspaceId: String
): Result<Boolean> = withContext(Dispatchers.IO) {
    // A blank token fails before any network call. Because this check sits outside the try, it is
    // never logged as an exception.
    if (oauthToken.isBlank()) return@withContext Result.failure(Exception("Google OAuth token is required."))

    try {
        val rootFolderId = findRootFolderId(oauthToken)
        // A missing root folder counts as success; the local flashcards file is still removed
        // before returning early.
        if (rootFolderId == null) {
            Log.i("GoogleDriveSyncManager", "Root folder 'MBBS_Study_Vault' not found in Drive. Nothing to delete for workspace '$workspaceId'.")
            // This is the same path as the later cleanup,
            // filesDir/appDataFolder/workspace/flashcards_<workspaceId>.json. delete() returns
            // false rather than throwing when the file is absent, and that result is ignored.
            File(File(context.filesDir, "appDataFolder/workspace"), "flashcards_$workspaceId.json").delete()
            return@withContext Result.success(true)
        }

        // Find subfolder named either "workspaceId" or "workspace_workspaceId"
        var wsFolderId = findFolderInFolder(oauthToken, workspaceId, rootFolderId)
        // For workspaceId "42" the lookups try "42" and then "workspace_42". If neither matches,
        // no DELETE is sent, but the local file is still removed below.
        if (wsFolderId == null) {
            wsFolderId = findFolderInFolder(oauthToken, "workspace_$workspaceId", rootFolderId)
        }

        if (wsFolderId != null) {
            val deleteUrl = "$DRIVE_API_FILES/$wsFolderId"
            val deleteReq = Request.Builder()
                .url(deleteUrl)
                .addHeader("Authorization", "Bearer $oauthToken")
                .delete()
                .build()

            // execute() blocks, which is why the function runs on Dispatchers.IO, and use closes
            // the response. A 404 is logged like a success, and any other error status is only
            // logged.
            client.newCall(deleteReq).execute().use { delResp ->
                if (delResp.isSuccessful || delResp.code == 404) {
                    Log.i("GoogleDriveSyncManager", "Successfully deleted workspace folder for '$workspaceId' from Google Drive.")
                } else {
                    Log.w("GoogleDriveSyncManager", "Failed to delete workspace folder from Drive: HTTP ${delResp.code}")
                }
            }
        }

        // Also delete local caches
        val driveWorkspaceDir = File(context.filesDir, "appDataFolder/workspace")
        val localWsFc = File(driveWorkspaceDir, "flashcards_$workspaceId.json")
        if (localWsFc.exists()) {
            localWsFc.delete()
        }

        // Success is reported even when the Drive DELETE returned an error status. Only a thrown
        // exception yields failure.
        Result.success(true)
    } catch (e: Exception) {
        Log.e("GoogleDriveSyncManager", "Exception deleting workspace flashcards from Google Drive: $workspaceId", e)
        Result.failure(e)
    }
}
