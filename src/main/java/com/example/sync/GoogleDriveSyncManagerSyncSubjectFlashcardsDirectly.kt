/*
 * Writes every flashcard of a subject to a JSON file in the app's files directory, then uploads
 * that file to Drive if a token is available. The upload first resolves a three-level folder
 * chain, each level using the previous one as its parent. The result is success when the file is
 * only saved locally because there is no token, or when the upload is accepted. It is failure when
 * the upload is refused or any exception occurs.
 */
package com.example.sync

import android.util.Log
import com.example.auth.GoogleAuthTokenHolder
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

suspend fun GoogleDriveSyncManager.syncSubjectFlashcardsDirectly(subjectName: String, oauthToken: String?): Result<Boolean> {
    return try {
        // Every character outside a–z and 0–9 becomes an underscore, e.g. "Anatomy 1" gives
        // "anatomy_1"; "A-B" and "a b" both give "a_b" and share a file.
        val safeSubjId = subjectName.lowercase().replace(Regex("[^a-z0-9]"), "_")
        val subjectDir = File(context.filesDir, "appDataFolder/workspace")
        // The result of mkdirs is not checked; if the folder is missing, the later writeText
        // throws and the call returns failure.
        if (!subjectDir.exists()) subjectDir.mkdirs()

        val flashcards = repository.getFlashcardsForSubject(subjectName)
        val fcArray = JSONArray()
        flashcards.forEach { f ->
            val obj = JSONObject()
            obj.put("id", f.id)
            obj.put("deckName", f.deckName)
            obj.put("frontText", f.frontText)
            obj.put("backText", f.backText)
            obj.put("tagsJson", f.tagsJson)
            obj.put("createdAt", f.createdAt)
            obj.put("lastModifiedAt", f.lastModifiedAt)
            fcArray.put(obj)
        }

        val fcFile = File(subjectDir, "flashcards_$safeSubjId.json")
        val fcRoot = JSONObject()
        fcRoot.put("subject", subjectName)
        fcRoot.put("cardCount", flashcards.size)
        fcRoot.put("syncedAt", System.currentTimeMillis())
        fcRoot.put("cards", fcArray)
        // Overwrites any earlier file for the same subject, with an indent of 2.
        fcFile.writeText(fcRoot.toString(2), Charsets.UTF_8)

        // Direct upload attempt
        val token = oauthToken ?: GoogleAuthTokenHolder.googleOAuthToken
        // Without a token, the local file is the only output and no Drive call is made.
        if (token.isNullOrBlank()) return Result.success(true) // saved locally only

        // The folders are resolved in this order because each level needs the id of its parent.
        val rootFolderId = getOrCreateDriveFolder(token, "MBBS_Study_Vault", null)
        val subjectFolderId = getOrCreateDriveFolder(token, subjectName, rootFolderId)
        val fcFolderId = getOrCreateDriveFolder(token, "flashcards", subjectFolderId)
        // The remote name is always flashcards.json. A refused upload is a failure, so that Sync
        // does not report the cards as backed up.
        val success = uploadFileToFolder(token, fcFile, "flashcards.json", "application/json", fcFolderId)
        Log.i("GoogleDriveSyncManager", "Direct sync of flashcards.json for '$subjectName': success=$success (cards: ${flashcards.size})")
        if (success) Result.success(true) else Result.failure(java.io.IOException("The upload of flashcards.json was refused."))
    } catch (e: Exception) {
        Log.e("GoogleDriveSyncManager", "Error directly syncing flashcards for $subjectName", e)
        // Exceptions from file writing, folder lookup or upload are returned as a failure instead
        // of being thrown.
        Result.failure(e)
    }
}
