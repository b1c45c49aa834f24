package com.example.data

import android.content.res.AssetManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class QuizRepository(private val quizDao: QuizDao) {

    val distinctWorkspaceSubjects: Flow<List<String>> = quizDao.getDistinctWorkspaceSubjectsFlow()

    suspend fun getAllCoreQuestions(): List<QuizQuestion> = withContext(Dispatchers.IO) {
        quizDao.getAllQuestions()
    }

    suspend fun getAllPastQuestionsForSubject(subject: String): List<WorkspaceQuestion> = withContext(Dispatchers.IO) {
        val wsPasts = getWorkspacePastQuestionsForSubject(subject)
        val corePasts = getCorePastQuestionsForSubject(subject)
        // Workspace past questions come first, then core ones converted to the workspace type;
        // duplicates are not removed, so a question stored in both tables appears twice.
        wsPasts + corePasts.map { it.toWorkspaceQuestion() }
    }

    suspend fun clearAllWorkspaceData() = withContext(Dispatchers.IO) {
        quizDao.clearAllWorkspaceData()
    }

    suspend fun seedBundledMaterials(assetManager: AssetManager) = withContext(Dispatchers.IO) {
        seedBundledMaterialsStep(assetManager, this@QuizRepository)
    }

    fun getQuestionsForMaterialFlow(materialName: String): Flow<List<QuizQuestion>> {
        return quizDao.getQuestionsForMaterialFlow(materialName)
    }

    suspend fun getMaterialByName(materialName: String): QuizMaterial? {
        return quizDao.getMaterialByName(materialName)
    }

    fun getMaterialByNameFlow(materialName: String): Flow<QuizMaterial?> {
        return quizDao.getMaterialByNameFlow(materialName)
    }

    /**
     * The core row is written first, then the same question converted for the workspace table, so
     * both copies carry the edit.
     */
    suspend fun updateQuestion(question: QuizQuestion) = withContext(Dispatchers.IO) {
        quizDao.updateQuestion(question)
        // Also update in workspace table
        quizDao.updateWorkspaceQuestion(question.toWorkspaceQuestion())
    }

    suspend fun updateMaterial(material: QuizMaterial) {
        quizDao.updateMaterial(material)
    }

    suspend fun deleteMaterial(materialName: String) {
        quizDao.deleteMaterialAndQuestions(materialName)
    }

    suspend fun deleteSubjectCategory(subject: String, isPastQuestion: Boolean) {
        quizDao.deleteSubjectCategoryData(subject, isPastQuestion)
    }

    suspend fun clearAllQuizData() {
        quizDao.clearAllQuizData()
    }

    suspend fun normalizeAllExistingSubjects() = withContext(Dispatchers.IO) {
        // Any exception is printed and not rethrown, so callers see normal completion even if
        // renaming stopped partway.
        try {
            // First fix subject names in the DB
            quizDao.fixAllSubjectNames()

            // Standardize core subjects
            val coreSubs = quizDao.getDistinctCoreSubjects()
            for (sub in coreSubs) {
                val norm = normalizeSubjectName(sub)
                // Only subjects whose canonical form differs are renamed, so already normalized
                // names cause no writes.
                if (norm != sub) {
                    quizDao.updateCoreSubjectName(sub, norm)
                }
            }
            // Standardize workspace subjects
            val wsSubs = quizDao.getDistinctWorkspaceSubjects()
            for (sub in wsSubs) {
                val norm = normalizeSubjectName(sub)
                if (norm != sub) {
                    quizDao.updateWorkspaceSubjectName(sub, norm)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getDistinctCoreSubjectsFlow(): Flow<List<String>> {
        return quizDao.getDistinctCoreSubjectsFlow()
    }

    suspend fun getDistinctCoreSubjects(): List<String> {
        return quizDao.getDistinctCoreSubjects()
    }

    /**
     * Both core and workspace subjects go through this one mapping, so the two tables end up with
     * matching names.
     */
    fun normalizeSubjectName(subject: String): String = SubjectNames.canonical(subject)
}
