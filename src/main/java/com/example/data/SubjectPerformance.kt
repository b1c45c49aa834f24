/*
 * Per-subject answer counts, accuracy and mastery level as one immutable value.
 */
package com.example.data

data class SubjectPerformance(
    val subject: String,
    val totalQuestions: Int,
    val answeredCount: Int,
    val correctCount: Int,
    val missedCount: Int,
    val accuracyPercentage: Float,
    val masteryLevel: MasteryLevel
)
