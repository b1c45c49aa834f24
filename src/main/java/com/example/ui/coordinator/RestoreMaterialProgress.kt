/*
 * Writes questions back to the quiz and workspace stores, then sets the current question index to
 * targetIndex.
 */
package com.example.ui.coordinator

import com.example.data.QuizQuestion
import com.example.data.toWorkspaceQuestion

internal suspend fun restoreMaterialProgress(coordinator: QuizExecutionCoordinator, name: String?, questions: List<QuizQuestion>, targetIndex: Int) {
        if (name != null) {
            val coreQuestions = coordinator.database.quizDao().getQuestionsForMaterial(name)
            // Re-inserts into the quiz table only when that material already has questions there;
            // an empty result skips this store.
            if (coreQuestions.isNotEmpty()) {
                coordinator.database.quizDao().insertQuestions(questions)
            }
            val wsQuestions = coordinator.repository.getWorkspaceQuestionsForMaterial(name)
            if (wsQuestions.isNotEmpty()) {
                // They stay in the workspace that holds the material
                coordinator.repository.insertWorkspaceQuestions(questions.map { it.toWorkspaceQuestion().copy(workspaceId = wsQuestions.first().workspaceId) })
            }
        } else {
            // With no name, both stores receive every question unconditionally.
            coordinator.database.quizDao().insertQuestions(questions)
            coordinator.repository.insertWorkspaceQuestions(questions.map { it.toWorkspaceQuestion() })
        }
        // Set only after the awaited writes return, so the index moves once storage is updated.
        coordinator.currentQuestionIndex.value = targetIndex
    }
