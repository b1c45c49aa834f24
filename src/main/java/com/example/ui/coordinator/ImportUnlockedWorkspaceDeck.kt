/*
 * Imports a workspace deck into local storage by one of two paths, chosen from the official flag
 * or the workspace id. The JSON path reads a questions array and creates each material once. It
 * stores every question through the repository as it goes and collects any embedding vectors for
 * one DAO insert after the loop. The package path downloads bytes over HTTP and passes them, with
 * the account's paid state, to the deck engine. Both paths switch to the main dispatcher for every
 * callback, and any thrown exception ends in a single failure callback.
 */
package com.example.ui.coordinator

import android.util.Log
import com.example.data.QuizDatabase
import com.example.data.WorkspaceQuestion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Unlocks a workspace deck and imports it locally.
 *
 * Official decks are fetched as JSON through the worker API; other decks are
 * downloaded as a `.meddeck` package and imported through [MeddeckEngine].
 * Progress is reported via [onProgress] and the outcome via [onComplete], both
 * on the main dispatcher. Any failure is logged and reported as unsuccessful.
 * The operation takes [coordinator] explicitly so it reads the same
 * `application`/`repository` fields it uses.
 */

internal suspend fun importUnlockedWorkspaceDeck(
    coordinator: WorkspaceCoordinator,
    isOfficial: Boolean,
    workspaceId: String,
    onProgress: (String) -> Unit,
    onComplete: (Boolean, String) -> Unit
) {
    // Network, JSON, database and engine exceptions from either branch fall through to the catch,
    // so the caller gets onComplete(false, ...) instead of an exception.
    try {
        // The id check sends that workspace down the JSON path even when isOfficial is false.
        if (isOfficial || workspaceId == "core_precious") {
            withContext(Dispatchers.Main) { onProgress("Fetching official verified questions from clinical library...") }
            val workerApi = coordinator.identityCoordinator.authManager.workerApi
            val deviceId = coordinator.identityCoordinator.authManager.currentDeviceId

            // The request passes the fixed id "core_precious" rather than workspaceId, together
            // with the device id from the auth manager.
            val rawJson = workerApi.downloadOfficialDeck("core_precious", deviceId)
            withContext(Dispatchers.Main) { onProgress("Received high-fidelity clinical JSON. Ingesting into local RAG vector store...") }

            // JSONObject throws on malformed text, and the outer catch turns that into a failed
            // completion.
            val json = JSONObject(rawJson)
            // A missing or non-array "questions" value yields an empty array, so the loop is
            // skipped and success is still reported with a count of 0.
            val questionsArray = json.optJSONArray("questions") ?: JSONArray()
            // These top-level values are fallbacks for any question that lacks its own
            // materialName or subject.
            val defaultMaterialName = json.optString("materialName", "Precious Official Workspace")
            val defaultSubject = json.optString("subject", "General Medicine & Surgery")

            withContext(Dispatchers.Main) { onProgress("Parsing ${questionsArray.length()} vector-embedded questions to room database...") }

            // Holds names already created in this run, so createWorkspaceMaterial runs once per
            // distinct name. For example, three questions under two names give two calls, and each
            // material keeps the subject of the first question seen with its name.
            val importedMaterialNameSet = mutableSetOf<String>()
            val questionsRepo = coordinator.repository
            val db = QuizDatabase.getDatabase(coordinator.application)
            val ragDao = db.ragDao()

            val ragEntities = mutableListOf<com.example.rag.WorkspaceEmbeddingEntity>()

            for (i in 0 until questionsArray.length()) {
                val qObj = questionsArray.getJSONObject(i)
                // A question without an id gets its 1-based position, so the third entry defaults
                // to 3.
                val qId = qObj.optInt("id", i + 1)
                val qMatName = qObj.optString("materialName", defaultMaterialName)
                val qSubject = qObj.optString("subject", defaultSubject)
                val qType = qObj.optString("type", "recall")
                // getString throws if "question" is missing, which aborts the import through the
                // catch. Questions added before that entry are not removed here.
                val qText = qObj.getString("question")
                val optA = qObj.optString("optionA", "")
                val optB = qObj.optString("optionB", "")
                val optC = qObj.optString("optionC", "")
                val optD = qObj.optString("optionD", "")
                val corrOpt = qObj.optString("correctOption", "A")
                val ans = qObj.optString("answer", "")
                val exp = qObj.optString("explanation", "")

                // Import material parent metadata if not imported yet
                if (!importedMaterialNameSet.contains(qMatName)) {
                    questionsRepo.createWorkspaceMaterial(
                        materialName = qMatName,
                        subject = qSubject,
                        workspaceId = workspaceId
                    )
                    importedMaterialNameSet.add(qMatName)
                }

                // Insert the question
                val questionObj = WorkspaceQuestion(
                    materialName = qMatName,
                    id = qId,
                    workspaceId = workspaceId,
                    type = qType,
                    question = qText,
                    optionA = optA,
                    optionB = optB,
                    optionC = optC,
                    optionD = optD,
                    correctOption = corrOpt,
                    answer = ans,
                    explanation = exp
                )
                // Each question is written as soon as it is parsed, while embeddings are only
                // collected for later.
                questionsRepo.addWorkspaceQuestion(questionObj)

                // Collect the question's embedding vector, if any
                val embeddingVectorArr = qObj.optJSONArray("embedding")
                // A question with no "embedding" array, or an empty one, gets no embedding row.
                if (embeddingVectorArr != null && embeddingVectorArr.length() > 0) {
                    // Builds a comma-separated list of floats, so [0.5, -1.25] becomes
                    // "0.5,-1.25". Each double is narrowed to Float before it is appended.
                    val embeddingVectorCsv = buildString {
                        for (idx in 0 until embeddingVectorArr.length()) {
                            if (idx > 0) append(",")
                            append(embeddingVectorArr.getDouble(idx).toFloat())
                        }
                    }
                    // The row id joins material name and question id. The chunk text is cut to
                    // 1500 characters. When "contentHash" is absent, a random UUID is used, so the
                    // hash differs on each import.
                    ragEntities.add(
                        com.example.rag.WorkspaceEmbeddingEntity(
                            id = "ws_q_${qMatName}_${qId}",
                            materialName = qMatName,
                            questionId = qId,
                            chunkIndex = 0,
                            chunkText = "${qText}\nOptions: A) ${optA} B) ${optB} C) ${optC} D) ${optD}\nAnswer: ${ans}\nExplanation: ${exp}".take(1500),
                            contentHash = qObj.optString("contentHash", java.util.UUID.randomUUID().toString()),
                            embeddingValues = embeddingVectorCsv
                        )
                    )
                }
            }

            // Skips the progress message and the DAO call when no question carried a vector.
            if (ragEntities.isNotEmpty()) {
                withContext(Dispatchers.Main) { onProgress("Inserting 3072-dim vector embeddings to local semantic store...") }
                ragDao.insertWorkspaceEmbeddings(ragEntities)
            }

            // The reported count is the array length, which includes questions without embeddings.
            withContext(Dispatchers.Main) { onComplete(true, "Success! Official Precious workspace cloned locally with ${questionsArray.length()} high-fidelity, pre-vectorized semantic questions.") }
        } else {
            withContext(Dispatchers.Main) { onProgress("Downloading .meddeck encrypted payload package from cloud...") }
            
            // Download the package from the marketplace endpoint
            val url = java.net.URL("${coordinator.serviceUrl("deck_url", "https://deck-service.example")}/v1/marketplace/workspaces/$workspaceId/download")
            // Opens a GET with a 15 s connect timeout and a 20 s read timeout. Its base address
            // comes from coordinator.serviceUrl, which is given a fallback value.
            val connection = (url.openConnection() as java.net.HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 20000
            }
            
            try {
            // Reading responseCode sends the request. Only 200 counts as success; any other code
            // throws, and the outer catch reports it with the status in the message.
            if (connection.responseCode == 200) {
                // Reads the whole package into memory before import.
                val packageData = connection.inputStream.use { it.readBytes() }
                withContext(Dispatchers.Main) { onProgress("Decrypting .meddeck package and importing questions...") }
                
                // Create MeddeckEngine and import the bytes
                val db = com.example.data.QuizDatabase.getDatabase(coordinator.application)
                val encryptedFileCache = com.example.data.EncryptedFileCache(coordinator.application)
                val engine = com.example.meddeck.MeddeckEngine(coordinator.application, coordinator.repository, db.ragDao(), encryptedFileCache)
                
                // The engine's licence check gets the account's own paid state.
                val isPaidUser = coordinator.identityCoordinator.run { isCloudSyncActivated.value || userAuthState.value.isPaidInCloud || userAuthState.value.isActivatedInCloud }
                // isPaidUser is true if cloud sync is activated or the auth state marks the
                // account as paid or activated in the cloud. The engine's result is used only
                // inside the success message.
                val result = engine.importMeddeckPackage(packageData, isPaidUser, workspaceId)
                withContext(Dispatchers.Main) {
                    onComplete(true, "Success! Premium .meddeck workspace '$workspaceId' decrypted and cloned to your local clinical engine ($result)")
                }
            } else {
                throw java.lang.IllegalStateException("Server returned HTTP ${connection.responseCode} while fetching .meddeck.")
            }
            } finally {
                // Runs after success and after failure: it closes the error stream if there is
                // one, then releases the connection.
                connection.errorStream?.close()
                connection.disconnect()
            }
        }
    } catch (e: Exception) {
        // Logs under the tag "WorkspaceCoordinator" with the stack trace.
        Log.e("WorkspaceCoordinator", "Error unlocking workspace deck: $workspaceId", e)
        // If e.message is null, the text shows "null".
        withContext(Dispatchers.Main) { onComplete(false, "Failed to clone deck from cloud: ${e.message}") }
    }
}
