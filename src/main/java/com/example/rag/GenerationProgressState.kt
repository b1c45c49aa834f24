/*
 * Models the stages a question-generation run reports as a sealed hierarchy, so a `when` over it
 * can cover every case; each stage's default message is built from its own fields.
 */
package com.example.rag

sealed class GenerationProgressState {
    object Idle : GenerationProgressState()
    data class RateLimiting(val retryAfterSeconds: Int, val message: String = "Rate limited, retrying in ${retryAfterSeconds}s...") : GenerationProgressState()
    data class GeneratingInitial(val step: Int = 1, val totalSteps: Int = 4, val message: String = "Retrieving Workspace style references & drafting initial MCQs...") : GenerationProgressState()
    /**
     * The default message is built from coveredItems and totalItems when the object is created, so
     * 7 and 10 give "7/10 facts verified..."; coveragePercentage and missingPoints do not appear
     * in it.
     */
    data class AuditingCoverage(
        val step: Int = 2,
        val totalSteps: Int = 4,
        val coveredItems: Int,
        val totalItems: Int,
        val coveragePercentage: Int,
        val missingPoints: List<String>,
        val message: String = "Auditing source coverage: $coveredItems/$totalItems facts verified..."
    ) : GenerationProgressState()
    data class GeneratingGapQuestions(
        val step: Int = 3,
        val totalSteps: Int = 4,
        val targetedCount: Int,
        val message: String = "Synthesizing targeted questions for remaining clinical gaps..."
    ) : GenerationProgressState()
    data class Completed(
        val totalQuestions: Int,
        val coverageAchievedPercent: Int = 100,
        val roundsTaken: Int,
        val message: String = "100% Coverage verified across all material sections!"
    ) : GenerationProgressState()
    data class Error(val errorMessage: String) : GenerationProgressState()
}
