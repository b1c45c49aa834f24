package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class QuizRepository(
    private val quizDao: QuizDao
) {

    suspend fun deleteWorkspaceQuestion(materialName: String, questionId: Int) {
        withContext(Dispatchers.IO) {
            // Get all other questions
            val allQuestions = quizDao.getWorkspaceQuestionsForMaterial(materialName)
                .filter { it.id != questionId }
                
            // All rows for the material are cleared, then the survivors are reinserted with their
            // ids, so the delete must come first. If questionId matches nothing, the same set is
            // written back and the timestamp still changes.
            quizDao.deleteWorkspaceQuestionsForMaterial(materialName)
            quizDao.insertWorkspaceQuestions(allQuestions)
            
            // Update timestamp
            val mat = quizDao.getWorkspaceMaterialByName(materialName)
            // With no matching material the questions are still removed, but no timestamp is
            // touched.
            if (mat != null) {
                quizDao.updateWorkspaceMaterial(mat.copy(
                    updatedAt = System.currentTimeMillis()
                ))
            }
        }
    }

    suspend fun getWorkspaceMaterialByName(materialName: String): WorkspaceMaterial? = withContext(Dispatchers.IO) {
        quizDao.getWorkspaceMaterialByName(materialName)
    }

    fun getWorkspaceMaterialByNameFlow(materialName: String): Flow<WorkspaceMaterial?> {
        return quizDao.getWorkspaceMaterialByNameFlow(materialName)
    }

    fun getWorkspaceQuestionsForMaterialFlow(materialName: String): Flow<List<QuizQuestion>> {
        // Only the question content and answer fields are carried over, so callers get no row id.
        return quizDao.getWorkspaceQuestionsForMaterialFlow(materialName).map { list ->
            list.map { ws ->
                QuizQuestion(
                    question = ws.question,
                    optionA = ws.optionA,
                    optionB = ws.optionB,
                    optionC = ws.optionC,
                    optionD = ws.optionD,
                    correctIndex = ws.correctIndex,
                    explanation = ws.explanation
                )
            }
        }
    }

    suspend fun getWorkspaceQuestionsForMaterial(materialName: String): List<WorkspaceQuestion> = withContext(Dispatchers.IO) {
        quizDao.getWorkspaceQuestionsForMaterial(materialName)
    }

    suspend fun getWorkspacePastQuestionsForSubject(subject: String): List<WorkspaceQuestion> = withContext(Dispatchers.IO) {
        val normSubject = normalizeSubjectName(subject)
        
        // Query ALL materials from library
        val allWorkspaceMaterials = quizDao.getAllWorkspaceMaterials()
        // A material matches when its subject equals the input ignoring case, or when both
        // normalized names match.
        val pastMaterials = allWorkspaceMaterials.filter {
            it.subject.equals(subject, ignoreCase = true) ||
                normalizeSubjectName(it.subject).equals(normSubject, ignoreCase = true)
        }.filter { it.isPastQuestion }

        val pastNames = pastMaterials.map { it.materialName }
        // An empty name list skips the batch query and gives an empty result.
        if (pastNames.isEmpty()) return@withContext emptyList()

        quizDao.getWorkspaceQuestionsForMaterials(pastNames)
    }

    suspend fun getCorePastQuestionsForSubject(subject: String): List<QuizQuestion> = withContext(Dispatchers.IO) {
        val normSubject = normalizeSubjectName(subject)
        
        // Query ALL core materials
        val allMaterials = quizDao.getAllMaterials()
        // Same matching rules as the workspace lookup, applied to core materials.
        val pastMaterials = allMaterials.filter {
            it.subject.equals(subject, ignoreCase = true) ||
                normalizeSubjectName(it.subject).equals(normSubject, ignoreCase = true)
        }.filter { it.isPastQuestion }

        val pastNames = pastMaterials.map { it.materialName }
        if (pastNames.isEmpty()) return@withContext emptyList()

        quizDao.getQuestionsForMaterials(pastNames)
    }

}
