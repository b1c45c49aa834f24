/*
 * Performs the writes for one submitted answer. It saves the already updated question, then
 * updates the stats of the original question's material using the correctness flag.
 */
package com.example.ui.coordinator

import com.example.data.QuizQuestion

internal class SubmitMultipleTfTransaction(
    private val coordinator: QuizExecutionCoordinator,
    private val updatedQuestion: QuizQuestion,
    private val question: QuizQuestion,
    private val isCorrect: Boolean
) {
    suspend operator fun invoke() {
        coordinator.repository.updateQuestion(updatedQuestion)
        coordinator.updateMaterialStatsOnAnswer(question.materialName, isCorrect)
    }
}
