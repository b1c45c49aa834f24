/*
 * Turns RAG search hits and their matched questions into a new workspace quiz, then opens it. The
 * subject comes from the top hit's material, looked up first among workspace materials and then in
 * the library. The questions are copied under the query title, the material is created and filled,
 * a debounced Drive sync is scheduled, the library view is switched to the workspace, and the quiz
 * is started by that title.
 */
package com.example.ui.coordinator

import com.example.data.LibrarySource
import com.example.data.WorkspaceQuestion
import com.example.rag.RagSearchResult

internal suspend fun launchQuizFromRagSearchResults(
    results: List<RagSearchResult>,
    coordinator: RagQuizGenCoordinator,
    matchedQuestions: List<WorkspaceQuestion>,
    queryTitle: String,
) {
    val topMatch = results.firstOrNull()
    val sampleMaterialName = topMatch?.materialName ?: ""
    val sampleMat =
        coordinator.repository.getWorkspaceMaterialByName(sampleMaterialName)
            ?: coordinator.repository.getMaterialByName(sampleMaterialName)
    // A missing material or a blank subject both fall back to "Past Questions".
    val resolvedSubject = sampleMat?.subject?.ifBlank { "Past Questions" } ?: "Past Questions"

    // Ids restart at 1 in list order, so the third matched question gets id 3. Every copy carries
    // queryTitle as its material name, which ties it to the material created below.
    val wsQuestions =
        matchedQuestions.mapIndexed { index, wsq ->
            WorkspaceQuestion(
                materialName = queryTitle,
                id = index + 1,
                type = wsq.type,
                sourceSection = "Clinical Search Match",
                question = wsq.question,
                optionA = wsq.optionA,
                optionB = wsq.optionB,
                optionC = wsq.optionC,
                optionD = wsq.optionD,
                optionE = wsq.optionE,
                optionF = wsq.optionF,
                correctOption = wsq.correctOption,
                answer = wsq.answer,
                explanation = wsq.explanation,
            )
        }

    // The material is created before its questions are added, and startQuiz is later called with
    // the same title.
    coordinator.repository.createWorkspaceMaterial(queryTitle, resolvedSubject, true, "")
    wsQuestions.forEach { coordinator.repository.addWorkspaceQuestion(it) }
    coordinator.scheduleDebouncedDriveSync()
    coordinator.getWorkspaceCoordinator().selectedLibrarySource.value = LibrarySource.WORKSPACE
    coordinator.startQuiz(queryTitle, null)
}
