/*
 * Stores a new selection on a question through the repository, leaving its status and attempt
 * counts unchanged.
 */
package com.example.ui.coordinator

import com.example.data.QuizQuestion

internal suspend fun selectMultipleTfOption(coordinator: QuizExecutionCoordinator, question: QuizQuestion, newSelection: String) {
        val updated = question.copy(lastSelectedOption = newSelection)
        coordinator.repository.updateQuestion(updated)
    }
