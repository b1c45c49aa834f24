package com.example.classexam

/**
 * Representa el resultado de un student al completar un examen.
 *
 * source="PENDING" identifica un resultado que aún no está calificado.
 */
data class ExamResult(
    val examId: String = "",
    val userId: String = "",
    val displayName: String = "",
    val deviceId: String = "",
    val totalQuestions: Int = 0,
    val correctAnswers: Int = 0,
    val scorePercentage: Double = 0.0,
    val focusLossInfractions: Int = 0,
    val completedAt: Long = System.currentTimeMillis(),
    val answers: String = "",
    val source: String = ""
) {
    /** True si este resultado ya está calificado (source distinto de "PENDING"). */
    val isGraded: Boolean get() = source != "PENDING"
}
