/*
 * Maps an exam result between the domain ExamResult and a Room row in class_exam_results. The row
 * is keyed by the pair of examId and userId, so one student and one exam identify a single row.
 * toModel and fromModel copy every field one-to-one, including answers and source. A field added
 * to either class must be added to both mappers.
 */
package com.example.classexam

import androidx.room.Entity

/**
 * Entidad de un resultado de examen, con las respuestas y el origen.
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
    val completedAt: Long,
    val answers: String,
    val source: String
) {
    /** answers and source are stored too, so a result saved as PENDING still reads as ungraded. */
    fun toModel(): ExamResult = ExamResult(
        examId = examId,
        userId = userId,
        displayName = displayName,
        deviceId = deviceId,
        totalQuestions = totalQuestions,
        correctAnswers = correctAnswers,
        scorePercentage = scorePercentage,
        focusLossInfractions = focusLossInfractions,
        completedAt = completedAt,
        answers = answers,
        source = source
    )

    companion object {
        // source is copied verbatim. isGraded only tests for the exact string "PENDING", so any
        // other stored value, including the model's default, reads back as graded.
        fun fromModel(model: ExamResult): ExamResultEntity = ExamResultEntity(
            examId = model.examId,
            userId = model.userId,
            displayName = model.displayName,
            deviceId = model.deviceId,
            totalQuestions = model.totalQuestions,
            correctAnswers = model.correctAnswers,
            scorePercentage = model.scorePercentage,
            focusLossInfractions = model.focusLossInfractions,
            completedAt = model.completedAt,
            answers = model.answers,
            source = model.source
        )
    }
}
