package com.example.classexam

import androidx.room.Entity

/**
 * Entidad de un resultado de examen, sin las respuestas ni el origen.
 */
@Entity(tableName = "class_exam_results", primaryKeys = ["examId", "userId"])
data class ExamResultEntity(
    val examId: String,
    val userId: String,
    val displayName: String,
    val deviceId: String,
    val totalQuestions: Int,
    val correctAnswers: Int,
    val scorePercentage: Double,
    val focusLossInfractions: Int,
    val completedAt: Long
) {
    /**
     * answers and source are not stored, so they come back as empty strings; isGraded is then
     * true even for a result saved as PENDING.
     */
    fun toModel(): ExamResult = ExamResult(
        examId = examId,
        userId = userId,
        displayName = displayName,
        deviceId = deviceId,
        totalQuestions = totalQuestions,
        correctAnswers = correctAnswers,
        scorePercentage = scorePercentage,
        focusLossInfractions = focusLossInfractions,
        completedAt = completedAt
    )

    companion object {
        // Drops answers and source; toModel cannot restore them.
        fun fromModel(model: ExamResult): ExamResultEntity = ExamResultEntity(
            examId = model.examId,
            userId = model.userId,
            displayName = model.displayName,
            deviceId = model.deviceId,
            totalQuestions = model.totalQuestions,
            correctAnswers = model.correctAnswers,
            scorePercentage = model.scorePercentage,
            focusLossInfractions = model.focusLossInfractions,
            completedAt = model.completedAt
        )
    }
}
