package com.example.data

import kotlinx.coroutines.flow.Flow

/**
 * Suspend methods move DAO calls onto Dispatchers.IO, so callers may use them from the main
 * thread. Flow-returning methods pass the DAO flow through unchanged.
 */
class QuizRepository(private val quizDao: QuizDao) {

    /**
     * The subject name is passed to the DAO as the deck name.
     */
    suspend fun deleteFlashcardsForSubject(subjectName: String) {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            quizDao.deleteFlashcardsForDeck(subjectName)
        }
    }

    fun getWorkspaceMaterialsWithStatsByWorkspaceFlow(workspaceId: String): Flow<List<MaterialWithStats>> =
        quizDao.getWorkspaceMaterialsWithStatsByWorkspaceFlow(workspaceId)

    suspend fun getWorkspaceMaterialsByWorkspace(workspaceId: String): List<WorkspaceMaterial> =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            quizDao.getWorkspaceMaterialsByWorkspace(workspaceId)
        }

    suspend fun getWorkspaceQuestionsByWorkspace(workspaceId: String): List<WorkspaceQuestion> =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            quizDao.getWorkspaceQuestionsByWorkspace(workspaceId)
        }

    suspend fun getWorkspaceQuestionsForMaterials(materialNames: List<String>): List<WorkspaceQuestion> =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            loadWorkspaceQuestionsForMaterials(materialNames, this@QuizRepository)
        }

    fun getFlashcardsForWorkspaceAndDeckFlow(workspaceId: String, deckName: String): Flow<List<Flashcard>> =
        quizDao.getFlashcardsForWorkspaceAndDeckFlow(workspaceId, deckName)

    fun getFlashcardsForWorkspaceFlow(workspaceId: String): Flow<List<Flashcard>> =
        quizDao.getFlashcardsForWorkspaceFlow(workspaceId)

    /**
     * The three deletions run as separate calls in this order. If one throws, the later ones are
     * skipped and rows already deleted stay deleted.
     */
    suspend fun deleteWorkspaceData(workspaceId: String) {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            quizDao.deleteMaterialsForWorkspace(workspaceId)
            quizDao.deleteQuestionsForWorkspace(workspaceId)
            quizDao.deleteFlashcardsForWorkspace(workspaceId)
        }
    }
}
