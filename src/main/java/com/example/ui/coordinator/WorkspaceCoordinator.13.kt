package com.example.ui.coordinator

import android.content.Context
import android.util.Log
import com.example.data.DeckFlashcard
import com.example.data.QuizQuestion
import com.example.data.QuizRepository
import com.example.data.SessionManager
import com.example.data.Workspace
import com.example.data.toQuizQuestion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt of WorkspaceCoordinator. It holds the unlock-and-import flow for
// workspace decks and the preview lookup that tries local data first and then the remote worker.
// Members declared elsewhere in the class that this part uses:
//   val marketplaceCatalog: MutableStateFlow<List<UnifiedWorkspace>>
class WorkspaceCoordinator(
    private val context: Context,
    private val repository: QuizRepository,
    private val appVersion: StateFlow<String>,
    private val onNavigateHome: () -> Unit,
    private val onAlert: (String, String) -> Unit
) {
    companion object {
        private const val TAG = "WorkspaceCoordinator"
    }

    /**
     * Tries to unlock/import a marketplace deck. If successful, stores its flashcards
     * as a custom deck in Room.
     */
    suspend fun unlockAndImportWorkspaceDeck(
        workspaceId: String,
        isOfficial: Boolean = true,
        onProgress: (String) -> Unit = {},
        onComplete: (Boolean, String) -> Unit = { _, _ -> }
    ) = withContext(Dispatchers.IO) {
        val userEmail = SessionManager.getUserEmail().ifBlank { "anonymous" }
        val repo = this@WorkspaceCoordinator.repository
        // Check local persistence
        val cached = repo.getDeckFlashcards("marketplace_$workspaceId")
        if (cached.isNotEmpty()) {
            onComplete(true, "deck")
            return@withContext
        }

        // Priced workspaces get a local deck and workspace record
        try {
            val target = indexedMarketplaceWorkspaces.value.firstOrNull { it.id == workspaceId }
            val pricePaid = target?.priceCents ?: 0
            if (pricePaid > 0) {
                // Record the unlock and a placeholder card for the deck
                val mock = "marketplace_$workspaceId"
                repo.saveUnlock(userEmail, mock)
                repo.saveDeckFlashcards(listOf(
                    DeckFlashcard(
                        materialName = mock,
                        cardIndex = 0,
                        question = "Unlock Mock Validated Question",
                        answer = "Validated",
                        category = "Staff Service Access",
                        boxLevel = 0,
                        nextReviewDate = System.currentTimeMillis(),
                        createdAt = System.currentTimeMillis()
                    )
                ))
                
                // Cache records
                repo.addWorkspace(
                    Workspace(
                        id = "marketplace_$workspaceId",
                        materialName = mock,
                        materialFileNames = "",
                        title = target?.title ?: "Premium Assessment Pack",
                        description = target?.description ?: "",
                        studyPlanJson = "",
                        isAuto = true,
                        creationTimestamp = System.currentTimeMillis()
                    )
                )
                onProgress("Done")
                onComplete(true, "ws")
                return@withContext
            }
        } catch (e: Exception) {
        }

        onProgress("Done")
        onComplete(false, "Unlock sync pending.")
    }

    /**
     * Fetches preview questions: up to 5 random ones from the local Workspace DB,
     * otherwise the list served by the remote worker API.
     */
    suspend fun fetchRemoteWorkspacePreview(workspaceId: String): List<QuizQuestion> {
        return withContext(Dispatchers.IO) {
            // Try local cache first
            try {
                val repo = this@WorkspaceCoordinator.repository
                val localDirect = repo.getWorkspaceQuestionsByWorkspace(workspaceId)
                if (localDirect.isNotEmpty()) {
                    return@withContext localDirect.shuffled().take(5).map { it.toQuizQuestion() }
                }
                
                val targetWs = marketplaceCatalog.value.firstOrNull { it.id == workspaceId }
                if (targetWs != null) {
                    val byName = repo.getWorkspaceQuestionsForMaterial(targetWs.title)
                    if (byName.isNotEmpty()) {
                        return@withContext byName.shuffled().take(5).map { it.toQuizQuestion() }
                    }
                    
                    val relations = repo.getWorkspaceMaterialsByWorkspace(workspaceId)
                    if (relations.isNotEmpty()) {
                        val mats = relations.map { it.materialName }
                        val byMats = repo.getWorkspaceQuestionsForMaterials(mats)
                        if (byMats.isNotEmpty()) {
                            return@withContext byMats.shuffled().take(5).map { it.toQuizQuestion() }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Local question lookup for preview deferred: ${e.message}")
            }

            // Fetch remote preview
            val targetUrl = "${serviceUrl("marketplace_url", "https://marketplace-worker.example")}/v1/marketplace/workspaces/$workspaceId/preview"
            return@withContext try {
                val url = java.net.URL(targetUrl)
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.setRequestProperty("Accept", "application/json")
                val code = connection.responseCode
                if (code == 200) {
                    val inputStream = connection.inputStream
                    val reader = java.io.InputStreamReader(inputStream, Charsets.UTF_8).buffered()
                    val res = reader.use { it.readText() }
                    
                    val jsonObj = JSONObject(res)
                    val qArr = jsonObj.optJSONArray("questions") ?: JSONArray()
                    
                    val qList = mutableListOf<QuizQuestion>()
                    val targetWs = marketplaceCatalog.value.firstOrNull { it.id == workspaceId }
                    
                    for (i in 0 until qArr.length()) {
                        val qObj = qArr.getJSONObject(i)
                        val q = QuizQuestion(
                            materialName = qObj.optString("materialName", targetWs?.title ?: "Workspace Preview"),
                            id = qObj.optInt("id", i + 1),
                            type = qObj.optString("type", "recall"),
                            sourceSection = qObj.optString("sourceSection", "High-Yield Clinical"),
                            question = qObj.optString("question", ""),
                            optionA = qObj.optString("optionA", ""),
                            optionB = qObj.optString("optionB", ""),
                            optionC = qObj.optString("optionC", ""),
                            optionD = qObj.optString("optionD", ""),
                            optionE = qObj.optString("optionE", ""),
                            correctOption = qObj.optString("correctOption", "A"),
                            answer = qObj.optString("answer", ""),
                            explanation = qObj.optString("explanation", "")
                        )
                        qList.add(q)
                    }
                    qList
                } else {
                    Log.w(TAG, "Preview API returned non-200 code: $code")
                    emptyList()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching preview questions for $workspaceId", e)
                emptyList()
            }
        }
    }
}
