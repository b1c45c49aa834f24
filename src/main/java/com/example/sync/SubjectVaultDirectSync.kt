/*
 * Collects one subject's workspace materials, their questions and their embeddings into a single
 * JSON snapshot, and writes it to a local workspace file. It then refreshes the local subjects
 * index and, when an OAuth token is available, uploads the file to Google Drive. Materials are
 * selected by subject name. Questions and embeddings are then selected by the materials' names.
 */
package com.example.sync

import com.example.auth.GoogleAuthTokenHolder

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

class SubjectVaultDirectSync(
    private val subjectName: String,
    private val manager: GoogleDriveSyncManager,
    private val oauthToken: String?
) {
    /**
     * Returns success(true) when no token exists and success carrying the upload's boolean when
     * one does. Any Exception from the reads, the file write or the Drive calls becomes a failure.
     */
    suspend fun execute(): Result<Boolean> {
        return try {
            // Each character outside a-z and 0-9 becomes an underscore, so "Anatomy & Physio"
            // gives "anatomy___physio". Different names can map to the same file name.
            val safeSubjId = subjectName.lowercase().replace(Regex("[^a-z0-9]"), "_")
            // The directory and its parents are created when absent so the later writeText has
            // somewhere to write.
            val driveWorkspaceDir = File(manager.context.filesDir, "appDataFolder/workspace")
            if (!driveWorkspaceDir.exists()) driveWorkspaceDir.mkdirs()

            val allWorkspaceMaterials = manager.repository.getAllWorkspaceMaterials()
            // The subject match ignores case, so "anatomy" and "Anatomy" select the same
            // materials.
            val subjMaterials = allWorkspaceMaterials.filter { it.subject.equals(subjectName, ignoreCase = true) }
            val allQuestions = manager.repository.getAllWorkspaceQuestions()
            // Questions and embeddings belong to the subject only through a matching materialName;
            // records of other subjects' materials are dropped.
            val subjQuestions = allQuestions.filter { q -> subjMaterials.any { it.materialName == q.materialName } }
            
            // If reading embeddings fails, the sync fails before the snapshot is written.
            val allEmbeddings = manager.ragDao.getAllWorkspaceEmbeddings()
            val subjEmbeddings = allEmbeddings.filter { e -> subjMaterials.any { it.materialName == e.materialName } }

            val subjectSnapshot = JSONObject().apply {
                put("subject", subjectName)
                put("lastModifiedAt", System.currentTimeMillis())
                put("materials", JSONArray().apply {
                    subjMaterials.forEach { mat ->
                        put(JSONObject().apply {
                            put("materialName", mat.materialName)
                            put("subject", mat.subject)
                            put("isPastQuestion", mat.isPastQuestion)
                            put("studyText", mat.studyText)
                            put("createdAt", mat.createdAt)
                            put("totalChunks", mat.totalChunks)
                            put("processedChunkIndex", mat.processedChunkIndex)
                            put("isFullCoverage", mat.isFullCoverage)
                            put("sectionTagsJson", mat.sectionTagsJson)
                            // Every material in the snapshot gets the constant "UPLOADED" here,
                            // not the value held on the material.
                            put("driveSyncStatus", "UPLOADED")
                        })
                    }
                })
                put("questions", JSONArray().apply {
                    subjQuestions.forEach { q ->
                        put(JSONObject().apply {
                            put("id", q.id)
                            put("materialName", q.materialName)
                            put("type", q.type)
                            put("question", q.question)
                            put("optionA", q.optionA)
                            put("optionB", q.optionB)
                            put("optionC", q.optionC)
                            put("optionD", q.optionD)
                            // A null optionE is written as an empty string, so the key is always
                            // present.
                            put("optionE", q.optionE ?: "")
                            put("correctOption", q.correctOption)
                            put("answer", q.answer)
                            put("explanation", q.explanation)
                            put("tagsJson", q.tagsJson)
                        })
                    }
                })
                put("embeddings", JSONArray().apply {
                    subjEmbeddings.forEach { emb ->
                        put(JSONObject().apply {
                            put("id", emb.id)
                            put("materialName", emb.materialName)
                            // questionId is added only when non-null, so the key is absent rather
                            // than null.
                            emb.questionId?.let { put("questionId", it) }
                            put("chunkIndex", emb.chunkIndex)
                            put("chunkText", emb.chunkText)
                            put("contentHash", emb.contentHash)
                            put("embeddingValues", emb.embeddingValues)
                            put("createdAt", emb.createdAt)
                            put("lastModifiedAt", emb.lastModifiedAt)
                        })
                    }
                })
            }

            val subjFile = File(driveWorkspaceDir, "subject_${safeSubjId}.json")
            // Writes two-space-indented JSON and replaces any earlier snapshot for this subject.
            subjFile.writeText(subjectSnapshot.toString(2), Charsets.UTF_8)

            // Runs after the file write and before any network step, so it also runs when no token
            // exists.
            manager.updateSubjectsIndexLocally()

            // The token given to the constructor wins, and the shared holder is used only when it
            // is null.
            val effectiveToken = oauthToken ?: GoogleAuthTokenHolder.googleOAuthToken
            if (!effectiveToken.isNullOrBlank()) {
                // The vault folder has a null parent, and the subject folder is created inside it.
                val mainFolderId = manager.getOrCreateDriveFolder(effectiveToken, "MBBS_Study_Vault", null)
                val subjFolderId = manager.getOrCreateDriveFolder(effectiveToken, subjectName, mainFolderId)
                // The upload uses the fixed Drive name subject_vault.json, not the local file
                // name.
                val isVaultUploaded = manager.uploadFileToFolder(effectiveToken, subjFile, "subject_vault.json", "application/json", subjFolderId)
                android.util.Log.i("GoogleDriveSyncManager", "Direct sync of subject_vault.json for '$subjectName': success=$isVaultUploaded (remaining materials: ${subjMaterials.size})")
                Result.success(isVaultUploaded)
            } else {
                // Without a usable token the local write alone counts as success.
                Result.success(true)
            }
        } catch (e: Exception) {
            android.util.Log.e("GoogleDriveSyncManager", "Error directly syncing subject vault for $subjectName", e)
            Result.failure(e)
        }
    }
}
