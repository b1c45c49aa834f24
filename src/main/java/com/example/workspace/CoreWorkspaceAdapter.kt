package com.example.workspace

import com.example.data.LibraryMaterialWithStats
import com.example.data.LibrarySource
import com.example.data.QuizDao
import com.example.data.QuizQuestion
import com.example.data.QuizRepository
import com.example.workspace.model.UnifiedWorkspace
import com.example.workspace.model.WorkspaceTier
import kotlinx.coroutines.flow.Flow

/**
 * Content source for the core workspace. Materials come from LibrarySource.CORE, and questions
 * come from the DAO without conversion.
 */
class CoreWorkspaceAdapter(
    private val quizRepository: QuizRepository,
    private val quizDao: QuizDao
) : IWorkspaceContentSource {

    /**
     * Builds a new workspace on every call with the default counts: 15000 questions, 0 flashcards
     * and 150 documents. These are fixed values, not counted from stored data.
     */
    override fun getWorkspace(): UnifiedWorkspace {
        return createCoreWorkspace()
    }

    override fun getMaterialsWithStatsFlow(includeHidden: Boolean): Flow<List<LibraryMaterialWithStats>> {
        return quizRepository.getUnifiedMaterialsWithStatsFlow(LibrarySource.CORE, includeHidden)
    }

    /**
     * A null materialName is passed to the DAO unchanged, so that query decides what null matches.
     */
    override suspend fun getQuestionsForMaterial(materialName: String?): List<QuizQuestion> {
        return quizDao.getQuestionsForMaterial(materialName)
    }

    companion object {
        /**
         * The factories below always use one of these IDs, so every workspace of a kind shares the
         * same id.
         */
        const val WORKSPACE_ZERO_ID = "core_meridian"
        const val USER_PERSONAL_WORKSPACE_ID = "user_vault_personal"

        fun createCoreWorkspace(
            questionCount: Int = 15000,
            flashcardCount: Int = 0,
            documentCount: Int = 150
        ): UnifiedWorkspace {
            return UnifiedWorkspace(
                id = WORKSPACE_ZERO_ID,
                name = "Meridian Official Workspace",
                description = "For Northfield College Medical Students — Comprehensive MBBS Medical Board Question Bank and Clinical Guideline Suite",
                organizerId = "official_meridian",
                organizerName = "Meridian Medical Education",
                audienceDescription = "For Northfield College Medical Students (NFC MBBS)",
                tier = WorkspaceTier.MASTERY_VAULT,
                isFeatured = true,
                questionCount = questionCount,
                flashcardCount = flashcardCount,
                documentCount = documentCount,
                subjects = listOf("Internal Medicine", "Surgery", "Pediatrics", "Obstetrics & Gynaecology", "Community Medicine"),
                paystackLink = "https://pay.example/pay/meridian-workspace",
                createdAt = 0L,
                updatedAt = 0L
            )
        }

        /**
         * The defaults give an empty workspace: zero counts, no subjects, tier FREE and not
         * featured. It has no audience text or payment link.
         */
        fun createPersonalWorkspace(
            questionCount: Int = 0,
            flashcardCount: Int = 0,
            documentCount: Int = 0,
            subjects: List<String> = emptyList()
        ): UnifiedWorkspace {
            return UnifiedWorkspace(
                id = USER_PERSONAL_WORKSPACE_ID,
                name = "My Clinical Vault",
                description = "Personal medical notes, transcribed past questions, and AI RAG study decks",
                organizerId = "current_user",
                organizerName = "My Account",
                tier = WorkspaceTier.FREE,
                isFeatured = false,
                questionCount = questionCount,
                flashcardCount = flashcardCount,
                documentCount = documentCount,
                subjects = subjects,
                createdAt = 0L,
                updatedAt = 0L
            )
        }
    }
}
