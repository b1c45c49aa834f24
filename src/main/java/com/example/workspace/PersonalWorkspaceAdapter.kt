/*
 * Exposes the user's personal workspace through the same contract as the core adapter. Materials
 * come from the repository filtered to the WORKSPACE source, and questions come from a separate
 * DAO query whose rows are mapped to QuizQuestion.
 */
package com.example.workspace

import com.example.data.LibraryMaterialWithStats
import com.example.data.LibrarySource
import com.example.data.QuizDao
import com.example.data.QuizQuestion
import com.example.data.QuizRepository
import com.example.data.toQuizQuestion
import com.example.workspace.model.UnifiedWorkspace
import kotlinx.coroutines.flow.Flow

class PersonalWorkspaceAdapter(
    private val quizRepository: QuizRepository,
    private val quizDao: QuizDao
) : IWorkspaceContentSource {

    /**
     * Built with every default, so it always reports zero counts and no subjects, whatever the
     * user has stored.
     */
    override val workspace: UnifiedWorkspace get() {
        return CoreWorkspaceAdapter.createPersonalWorkspace()
    }

    override fun getMaterialsWithStatsFlow(includeHidden: Boolean): Flow<List<LibraryMaterialWithStats>> {
        // Fetch materials from the WORKSPACE source via the unified repository
        return quizRepository.getUnifiedMaterialsWithStatsFlow(LibrarySource.WORKSPACE, includeHidden)
    }

    override suspend fun getQuestionsForMaterial(materialName: String?): List<QuizQuestion> {
        // A null name returns an empty list before any query, and each row is converted with
        // toQuizQuestion so callers get the same type as from the core adapter.
        return quizDao.getWorkspaceQuestionsForMaterial(materialName ?: return emptyList()).map { it.toQuizQuestion() }
    }
}
