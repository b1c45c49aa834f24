package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Every suspend call runs its DAO work on Dispatchers.IO, so callers may invoke it from the main
 * thread.
 */
class QuizRepository(private val quizDao: QuizDao) {
    suspend fun deleteWorkspaceMaterial(materialName: String): Unit = withContext(Dispatchers.IO) {
        quizDao.deleteWorkspaceMaterialAndQuestions(materialName)
    }

    /**
     * Subject names are trimmed before matching, so " Math " and "Math" reach the same rows.
     */
    suspend fun deleteWorkspaceSubject(subject: String): Unit = withContext(Dispatchers.IO) {
        quizDao.deleteWorkspaceSubjectData(subject.trim())
    }

    suspend fun renameWorkspaceSubject(oldSubject: String, newSubject: String): Unit = withContext(Dispatchers.IO) {
        quizDao.renameWorkspaceSubject(oldSubject.trim(), newSubject.trim())
    }

    suspend fun addWorkspaceQuestion(question: WorkspaceQuestion): Unit = withContext(Dispatchers.IO) {
        val existingQuestions = quizDao.getWorkspaceQuestionsForMaterial(question.materialName)
        // Keep a given id; otherwise take the next one after the highest id of the material
        val nextId = if (question.id > 0) {
            question.id
        } else {
            (existingQuestions.maxOfOrNull { it.id } ?: 0) + 1
        }
        quizDao.insertWorkspaceQuestions(
            listOf(question.copy(id = nextId, updatedAt = System.currentTimeMillis()))
        )
        // The material's updatedAt is bumped after the question is written; when no material has
        // this name, only the question is stored.
        val mat = quizDao.getWorkspaceMaterialByName(question.materialName)
        if (mat != null) {
            quizDao.updateWorkspaceMaterial(mat.copy(updatedAt = System.currentTimeMillis()))
        }
    }

    suspend fun getAllWorkspaceQuestions(): List<WorkspaceQuestion> = withContext(Dispatchers.IO) {
        quizDao.getAllWorkspaceQuestions()
    }

    suspend fun getAllWorkspaceMaterials(): List<WorkspaceMaterial> = withContext(Dispatchers.IO) {
        quizDao.getAllWorkspaceMaterials()
    }

    fun getAllWorkspaceMaterialsFlow(): Flow<List<WorkspaceMaterial>> =
        quizDao.getAllWorkspaceMaterialsFlow()

    suspend fun updateWorkspaceQuestion(question: WorkspaceQuestion): Unit = withContext(Dispatchers.IO) {
        quizDao.updateWorkspaceQuestion(question.copy(updatedAt = System.currentTimeMillis()))
        val mat = quizDao.getWorkspaceMaterialByName(question.materialName)
        mat?.let {
            quizDao.updateWorkspaceMaterial(it.copy(updatedAt = System.currentTimeMillis()))
        }
    }
}
