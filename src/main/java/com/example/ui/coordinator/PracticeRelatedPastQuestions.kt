/*
 * Builds a quiz from the past questions the user selected and starts it under examTitle, taking
 * the subject from mat. The questions are copied and renumbered, saved under a new workspace
 * material, the related-questions sheet is closed, and the view switches to the workspace before
 * the quiz starts.
 */
package com.example.ui.coordinator

import com.example.data.LibrarySource
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion

internal suspend fun practiceRelatedPastQuestions(
    selected: List<WorkspaceQuestion>,
    coordinator: RagQuizGenCoordinator,
    examTitle: String,
    mat: WorkspaceMaterial,
) {
    val wsQuestions =
        selected.mapIndexed { index, wsq ->
            WorkspaceQuestion(
                materialName = examTitle,
                id = index + 1,
                sourceSection = "Past Exam Focus: " + wsq.materialName.ifBlank { mat.subject },
                question = wsq.question,
                optionA = wsq.optionA,
                optionB = wsq.optionB,
                optionC = wsq.optionC,
                optionD = wsq.optionD,
                optionE = wsq.optionE,
                optionF = wsq.optionF,
                correctOption = wsq.correctOption,
                answer = wsq.answer.ifBlank { wsq.explanation },
                explanation = wsq.explanation,
            )
        }

    coordinator.repository.createWorkspaceMaterial(examTitle, mat.subject, true, "")
    wsQuestions.forEach { coordinator.repository.addWorkspaceQuestion(it) }
    coordinator.closeRelatedPastQuestionsSheet()
    coordinator.getWorkspaceCoordinator().selectedLibrarySource.value = LibrarySource.WORKSPACE
    coordinator.startQuiz(examTitle, null)
}
