/*
 * Holds one generated quiz draft: its questions and notes, a coverage score and audit text, plus
 * chunk progress, warning and rate-limit status.
 */
package com.example.rag

import com.example.data.WorkspaceQuestion

/**
 * Only the first eight fields are required; the rest default to empty, false, zero or null.
 */
data class DraftGeneratedQuiz(
    val title: String,
    val subject: String,
    val sourceNotes: String,
    val difficulty: MedicalDifficultyLevel,
    val questions: List<WorkspaceQuestion>,
    val coverageScore: Int,
    val auditSummary: String,
    val coverageSections: List<String> = emptyList(),
    val sectionTags: List<String> = emptyList(),
    val accumulatedTags: List<String> = emptyList(),
    val skipped: String = "",
    val isPastQuestion: Boolean = false,
    val isTagCombinationMode: Boolean = false,
    val isIncompleteChunk: Boolean = false,
    val warningMessage: String? = null,
    val processedChunkIndex: Int = 0,
    val totalChunks: Int = 0,
    val isRateLimited: Boolean = false,
    val rateLimitMessage: String? = null
)
