/*
 * Bundles the total and maximum scores, the stored percentage, overall feedback and per-item
 * scores.
 */
package com.example.data

data class OsceEvaluationResult(
    val totalScore: Int,
    val maxPossibleScore: Int,
    val percentage: Float,
    val overallFeedback: String,
    val itemScores: List<OsceItemScore>
)
