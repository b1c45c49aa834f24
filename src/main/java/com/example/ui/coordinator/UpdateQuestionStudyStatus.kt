/*
 * Saves a new study status for a quiz question through the coordinator's repository.
 */
package com.example.ui.coordinator

import com.example.data.QuizQuestion

internal suspend fun QuizExecutionCoordinator.updateQuestionStudyStatus(
    question: QuizQuestion,
    newStatus: String
) {
    // Saves a copy with only studyStatus replaced, leaving the passed question itself unchanged.
    repository.updateQuestion(question.copy(studyStatus = newStatus))
}
