/*
 * Reads one subject's JSON snapshot and writes its contents into local storage in a fixed order:
 * materials, then questions, then embeddings. Materials go through the repository one at a time.
 * Questions go through the repository and embeddings through ragDao, each as a single list. A
 * missing top-level array counts as empty, and the top-level subject name is the fallback subject
 * for materials that lack their own.
 */
package com.example.sync

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import com.example.rag.WorkspaceEmbeddingEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns only the number of materials inserted. Questions and embeddings are written but not
 * counted. Any exception other than cancellation stops the restore, keeps whatever was already
 * inserted, and returns the count so far. Cancellation is rethrown.
 */
suspend fun GoogleDriveSyncManager.restoreSubjectFromSnapshot(snapshotJsonStr: String): Int {
    // Incremented only after each material insert returns, so after a failure it equals the number
    // of materials already written.
    var restoredItems = 0
    try {
        val root = JSONObject(snapshotJsonStr)
        // Empty when absent; it also appears in the embeddings log line.
        val subjectName = root.optString("subject", "")

        // 1. Restore Materials to Room
        val materialsArray = root.optJSONArray("materials") ?: JSONArray()
        for (i in 0 until materialsArray.length()) {
            // getJSONObject throws if an element is not an object, which ends the whole restore,
            // so later questions and embeddings are skipped.
            val mObj = materialsArray.getJSONObject(i)
            val matName = mObj.optString("materialName", "")
            // Materials with a blank name are skipped and not counted.
            if (matName.isBlank()) continue
            
            // driveSyncStatus is always "UPLOADED", whatever the snapshot holds.
            val material = WorkspaceMaterial(
                materialName = matName,
                subject = mObj.optString("subject", subjectName),
                isPastQuestion = mObj.optBoolean("isPastQuestion", false),
                studyText = mObj.optString("studyText", ""),
                createdAt = mObj.optLong("createdAt", System.currentTimeMillis()),
                driveSyncStatus = "UPLOADED",
                totalChunks = mObj.optInt("totalChunks", 1),
                processedChunkIndex = mObj.optInt("processedChunkIndex", 0),
                isFullCoverage = mObj.optBoolean("isFullCoverage", false),
                sectionTagsJson = mObj.optString("sectionTagsJson", "[]")
            )
            // Each material is written on its own, so a failure on a later one leaves the earlier
            // ones stored.
            repository.insertWorkspaceMaterial(material)
            restoredItems++
        }

        // 2. Restore Questions to Room
        val questionsArray = root.optJSONArray("questions") ?: JSONArray()
        // Questions are collected first and written in one call, so a parse error in any question
        // means none of them are written.
        val parsedQuestions = mutableListOf<WorkspaceQuestion>()
        for (i in 0 until questionsArray.length()) {
            val qObj = questionsArray.getJSONObject(i)
            parsedQuestions.add(
                WorkspaceQuestion(
                    id = qObj.optInt("id", i + 1),
                    materialName = qObj.optString("materialName", ""),
                    type = qObj.optString("type", "recall"),
                    question = qObj.optString("question", ""),
                    optionA = qObj.optString("optionA", ""),
                    optionB = qObj.optString("optionB", ""),
                    optionC = qObj.optString("optionC", ""),
                    optionD = qObj.optString("optionD", ""),
                    optionE = qObj.optString("optionE", "").takeIf { it.isNotBlank() },
                    correctOption = qObj.optString("correctOption", "A"),
                    answer = qObj.optString("answer", ""),
                    explanation = qObj.optString("explanation", ""),
                    tagsJson = qObj.optString("tagsJson", "[]")
                )
            )
        }
        // An empty list makes no insert call.
        if (parsedQuestions.isNotEmpty()) {
            repository.insertWorkspaceQuestions(parsedQuestions)
        }

        // 3. Restore Embeddings vector arrays to Room
        val embeddingsArray = root.optJSONArray("embeddings") ?: JSONArray()
        val parsedEmbeddings = mutableListOf<WorkspaceEmbeddingEntity>()
        for (i in 0 until embeddingsArray.length()) {
            val eObj = embeddingsArray.getJSONObject(i)
            val embId = eObj.optString("id", "")
            val matName = eObj.optString("materialName", "")
            val embValues = eObj.optString("embeddingValues", "")
            // An entry missing any of id, material name or vector text is dropped without a log.
            if (embId.isBlank() || matName.isBlank() || embValues.isBlank()) continue

            parsedEmbeddings.add(
                WorkspaceEmbeddingEntity(
                    id = embId,
                    materialName = matName,
                    questionId = if (eObj.has("questionId") && !eObj.isNull("questionId")) eObj.getInt("questionId") else null,
                    chunkIndex = eObj.optInt("chunkIndex", 0),
                    chunkText = eObj.optString("chunkText", ""),
                    contentHash = eObj.optString("contentHash", ""),
                    embeddingValues = embValues,
                    createdAt = eObj.optLong("createdAt", System.currentTimeMillis()),
                    lastModifiedAt = eObj.optLong("lastModifiedAt", System.currentTimeMillis())
                )
            )
        }
        if (parsedEmbeddings.isNotEmpty()) {
            ragDao.insertWorkspaceEmbeddings(parsedEmbeddings)
            Log.i("GoogleDriveSyncManager", "Restored ${parsedEmbeddings.size} RAG vector embeddings for subject '$subjectName'")
        }
    } catch (e: Exception) {
        // Rethrowing keeps coroutine cancellation propagating; any other exception is logged and
        // swallowed.
        if (e is CancellationException) throw e
        Log.e("GoogleDriveSyncManager", "Error restoring subject from snapshot", e)
    }
    // The count covers only materials.
    return restoredItems
}
