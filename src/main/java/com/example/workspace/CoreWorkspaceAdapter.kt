/*
 * Supplies the official core workspace's record and content by wrapping the quiz repository and
 * DAO, and its companion builds the fixed records for both the core and the personal workspace.
 * The workspace property calls the factory on every read, so each access builds a new record
 * rather than returning a cached one. Materials come as a live Flow from the repository filtered
 * to the CORE source, while questions are a one-shot suspend lookup by material name.
 */
package com.example.workspace

import com.example.data.LibraryMaterialWithStats
import com.example.data.LibrarySource
import com.example.data.QuizDao
import com.example.data.QuizQuestion
import com.example.data.QuizRepository
import com.example.workspace.model.UnifiedWorkspace
import com.example.workspace.model.WorkspaceTier
import kotlinx.coroutines.flow.Flow

class CoreWorkspaceAdapter(
    private val quizRepository: QuizRepository,
    private val quizDao: QuizDao
) : IWorkspaceContentSource {

    /**
     * Uses the factory defaults, so the counts reported here are fixed values (15000 questions, 0
     * flashcards, 150 documents), not counts taken from stored data.
     */
    override val workspace: UnifiedWorkspace get() {
        return createCoreWorkspace()
    }

    /**
     * includeHidden is passed through unchanged, and the CORE source keeps these materials apart
     * from the personal adapter's WORKSPACE ones.
     */
    override fun getMaterialsWithStatsFlow(includeHidden: Boolean): Flow<List<LibraryMaterialWithStats>> {
        return quizRepository.getUnifiedMaterialsWithStatsFlow(LibrarySource.CORE, includeHidden)
    }

    /**
     * A null materialName matches no material, so it gives an empty list.
     */
    override suspend fun getQuestionsForMaterial(materialName: String?): List<QuizQuestion> {
        return quizDao.getQuestionsForMaterial(materialName ?: return emptyList())
    }

    /**
     * The factories live in the companion so other adapters can build these records without an
     * instance, as PersonalWorkspaceAdapter does.
     */
    companion object {
        /**
         * Each factory always uses one of these ids, so records from repeated calls share the same
         * id.
         */
        const val WORKSPACE_ZERO_ID = "core_precious"
        const val USER_PERSONAL_WORKSPACE_ID = "user_vault_personal"

        /**
         * Callers can change only the three counts; id, title, tier, subjects and the other fields
         * are fixed, and both timestamps are zero.
         */
        fun createCoreWorkspace(
            questionCount: Int = 15000,
            flashcardCount: Int = 0,
            documentCount: Int = 150
        ): UnifiedWorkspace {
            return UnifiedWorkspace(
                id = WORKSPACE_ZERO_ID,
                title = "Meridian Official Workspace",
                description = "For Northfield College Medical Students — Comprehensive MBBS Medical Board Question Bank and Clinical Guideline Suite",
                authorId = "official_meridian",
                authorName = "Meridian Medical Education",
                tier = WorkspaceTier.MASTERY_VAULT,
                isOfficial = true,
                questionCount = questionCount,
                flashcardCount = flashcardCount,
                documentCount = documentCount,
                subjects = listOf("Internal Medicine", "Surgery", "Pediatrics", "Obstetrics & Gynaecology", "Community Medicine"),
                paymentLink = "https://pay.example/pay/meridian-workspace",
                createdAtEpoch = 0L,
                updatedAtEpoch = 0L
            )
        }

        /**
         * The defaults give an empty workspace: zero counts, no subjects, tier FREE and not
         * official. It has no payment link.
         */
        fun createPersonalWorkspace(
            questionCount: Int = 0,
            flashcardCount: Int = 0,
            documentCount: Int = 0,
            subjects: List<String> = emptyList()
        ): UnifiedWorkspace {
            // Here subjects comes from the caller, while the core record uses a fixed list.
            return UnifiedWorkspace(
                id = USER_PERSONAL_WORKSPACE_ID,
                title = "My Clinical Vault",
                description = "Personal medical notes, transcribed past questions, and AI RAG study decks",
                authorId = "current_user",
                authorName = "My Account",
                tier = WorkspaceTier.FREE,
                isOfficial = false,
                questionCount = questionCount,
                flashcardCount = flashcardCount,
                documentCount = documentCount,
                subjects = subjects,
                createdAtEpoch = 0L,
                updatedAtEpoch = 0L
            )
        }
    }
}
