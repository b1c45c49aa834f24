/*
 * Records one answer to a question. It compares the selection with the correct option and builds
 * an updated copy with the new status and counters. It saves that copy and the material stats in
 * one Room transaction. Only after that commits does it update the coordinator's in-memory session
 * counters and answer activity.
 */
package com.example.ui.coordinator

import androidx.room.withTransaction
import com.example.data.QuizQuestion

internal class SubmitMultipleTfAction(
    private val selection: String,
    private val question: QuizQuestion,
    private val coordinator: QuizExecutionCoordinator
) {
    suspend operator fun invoke() {
        // The match ignores case, so "true" equals "TRUE". The stored selection gets an "S:"
        // prefix, so "True" is saved as "S:True".
        val isCorrect = selection.equals(question.correctOption, ignoreCase = true)
        val selectedValue = "S:${selection}"
        val newStatus = if (isCorrect) "got_it" else "missed"

        // Attempts always rise by one, but the correct count rises only on a correct answer. For
        // example, 4 attempts with 3 correct becomes 5/4 or 5/3.
        val newAttempted = question.timesAttempted + 1
        val newCorrect = if (isCorrect) question.timesCorrect + 1 else question.timesCorrect

        val updatedQuestion = question.copy(
            lastSelectedOption = selectedValue,
            studyStatus = newStatus,
            timesAttempted = newAttempted,
            timesCorrect = newCorrect
        )

        // withTransaction makes the question write and the material stats update commit together
        // or not at all.
        coordinator.database.withTransaction {
            SubmitMultipleTfTransaction(coordinator, updatedQuestion, question, isCorrect).invoke()
        }

        // Session counters only change the first time a question is answered
        if (!coordinator.sessionAnsweredIds.value.contains(question.materialName to question.id)) {
            // The key pairs the material name with the id, so the same id in two materials counts
            // as two separate answers.
            coordinator.sessionAnsweredIds.value = coordinator.sessionAnsweredIds.value + (question.materialName to question.id)
            if (isCorrect) {
                coordinator.sessionCorrectCount.value++
            }
        }

        coordinator.recordAnswerActivity()
    }
}
