package com.example.rag

import com.example.data.QuizQuestion
import com.example.data.WorkspaceQuestion
import com.example.rag.semantic.RelatedQuestionRanker

/**
 * One hit of a past-question search. [question] is set for a core bank question and
 * [workspaceQuestion] for a workspace one; when neither row still exists, callers parse [snippet].
 */
data class RagSearchResult(
    val snippet: String,
    val questionId: Int?,
    val materialName: String,
    val question: QuizQuestion? = null,
    val workspaceQuestion: WorkspaceQuestion? = null,
    val relevanceTier: RelatedQuestionRanker.Tier? = null,
)
