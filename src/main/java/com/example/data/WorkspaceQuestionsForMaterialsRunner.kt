/*
 * Loads workspace questions for the given material names through the repository's DAO.
 */
package com.example.data

import kotlin.collections.emptyList

internal class WorkspaceQuestionsForMaterialsRunner(
    private val materialNames: List<String>,
    private val repository: QuizRepository
) {
    /**
     * No names means no query and an empty result.
     */
    suspend operator fun invoke(): List<WorkspaceQuestion> = if (materialNames.isEmpty()) {
        emptyList()
    } else {
        repository.quizDao.getWorkspaceQuestionsForMaterials(materialNames)
    }
}
