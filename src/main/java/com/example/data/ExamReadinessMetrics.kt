/*
 * Bundles exam-readiness figures and a list of weak subjects into one immutable value. As a data
 * class, two snapshots with equal fields compare equal.
 */
package com.example.data

data class ExamReadinessMetrics(
    val overallReadinessScore: Int,
    val questionCompletionRate: Float,
    val overallAccuracy: Float,
    val oscePassRate: Float,
    val totalQuestionsAttempted: Int,
    val unseenQuestionCount: Int,
    val dailyQuestionsGoal: Int,
    val todayQuestionsAnswered: Int,
    val streakDays: Int,
    val highYieldWeakSpots: List<SubjectPerformance>
)
