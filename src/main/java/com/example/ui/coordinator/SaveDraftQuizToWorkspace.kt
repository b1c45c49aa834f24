/*
 * Indexes a draft quiz's source notes and questions in the RAG engine under the cleaned title,
 * using the effective API key and the draft's past-question flag.
 */
package com.example.ui.coordinator

import com.example.data.WorkspaceQuestion
import com.example.rag.DraftGeneratedQuiz

internal suspend fun saveDraftQuizToWorkspace(
    coordinator: RagQuizGenCoordinator,
    cleanTitle: String,
    draft: DraftGeneratedQuiz,
    safeQuestions: List<WorkspaceQuestion>,
) {
    coordinator.ragEngine.indexWorkspaceMaterial(
        materialName = cleanTitle,
        studyText = draft.sourceNotes,
        questions = safeQuestions,
        apiKey = coordinator.getEffectiveApiKey(),
        isPastQuestion = draft.isPastQuestion,
    )
}
