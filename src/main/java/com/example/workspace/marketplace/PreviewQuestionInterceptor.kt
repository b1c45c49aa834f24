package com.example.workspace.marketplace

import com.example.data.QuizQuestion

/**
 * Handles guest access state matching and limits access to a maximum of 5 authored sample questions
 * until active entitlement is confirmed.
 */
class PreviewQuestionInterceptor(
    val previewQuestionIds: Set<String>,
    private val isEntitled: Boolean
) {
    /**
     * Returns whether the user holds an active entitlement.
     */
    fun isEntitled(): Boolean {
        return isEntitled
    }
    companion object {
        const val MAX_PREVIEW_LIMIT = 5

        fun create(authorizedSampleIds: List<String>, isEntitled: Boolean): PreviewQuestionInterceptor {
            // Only the first five ids in list order are kept. Duplicates among them leave fewer
            // than five.
            val cleanedIds = authorizedSampleIds.take(MAX_PREVIEW_LIMIT).toHashSet()
            return PreviewQuestionInterceptor(
                previewQuestionIds = cleanedIds,
                isEntitled = isEntitled
            )
        }
    }

    /**
     * Filters the full question list based on entitlement state and access boundaries.
     * If not entitled, only returns preview questions (up to the limit of 5).
     */
    fun filterAuthorizedQuestions(questions: List<QuizQuestion>): List<QuizQuestion> {
        if (isEntitled) {
            return questions
        }

        // A question matches by its bare id or by a "materialName_id" key. The result keeps input
        // order and never exceeds five items.
        return questions.filter { q ->
            previewQuestionIds.contains(q.id.toString()) ||
                    previewQuestionIds.contains("${q.materialName}_${q.id}")
        }.take(MAX_PREVIEW_LIMIT)
    }

    /**
     * Individually checks question access during test rendering or solution viewing.
     */
    fun isQuestionAccessible(materialName: String, questionId: Int): Boolean {
        if (isEntitled) return true
        // Unlike the list filter, no count limit is applied here. Only set membership decides.
        return previewQuestionIds.contains(questionId.toString()) ||
                previewQuestionIds.contains("${materialName}_${questionId}")
    }
}
