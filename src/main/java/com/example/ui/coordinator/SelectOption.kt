/*
 * Grades an answer and saves the updated question and material stats in one database transaction,
 * then updates the session tallies and records activity.
 */
package com.example.ui.coordinator

import androidx.room.withTransaction

import com.example.data.QuizQuestion

internal suspend fun selectOption(coordinator: QuizExecutionCoordinator, question: QuizQuestion, optionLetter: String) {
        // The check ignores case, so "b" matches a correct option of "B".
        val isCorrect = question.correctOption.equals(optionLetter, ignoreCase = true)
        val newStatus = if (isCorrect) "got_it" else "missed"
        
        val updated = question.copy(
            studyStatus = newStatus,
            lastSelectedOption = optionLetter,
            timesAttempted = question.timesAttempted + 1,
            timesCorrect = if (isCorrect) question.timesCorrect + 1 else question.timesCorrect
        )
        // The question update and the material stats commit or roll back together.
        coordinator.database.withTransaction {
            coordinator.repository.updateQuestion(updated)
            coordinator.updateMaterialStatsOnAnswer(question.materialName, isCorrect)
        }

        // Keyed by material name plus id, so a repeat answer in the same session leaves both
        // tallies unchanged.
        if (!coordinator.sessionAnsweredIds.value.contains(question.materialName to question.id)) {
            coordinator.sessionAnsweredIds.value = coordinator.sessionAnsweredIds.value + (question.materialName to question.id)
            if (isCorrect) {
                coordinator.sessionCorrectCount.value = coordinator.sessionCorrectCount.value + 1
            }
        }

        coordinator.recordAnswerActivity()
    }
