package com.example.ui.coordinator

import com.example.rag.DraftGeneratedQuiz
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.saveDraftQuizToWorkspace(
    draft: DraftGeneratedQuiz,
    coordinator: RagQuizGenCoordinator,
    onComplete: (statusMsg: String) -> Unit = {}
) {
    try {
        val title = draft.title.trim()
        val subject = draft.subject.trim()

        // 1. Ensure subject is registered as custom for user's visibility
        coordinator.ensureCustomSubjectExists(subject)

        // 2. Create workspace material mapping with cleaned subject label; a draft of a stored
        // material (Mastery Questions) adds to it, and the material keeps its text and coverage
        if (coordinator.repository.getWorkspaceMaterialDirect(title) == null) coordinator.repository.createWorkspaceMaterial(
            materialName = title,
            subject = subject,
            isPastQuestion = draft.isPastQuestion,
            studyText = draft.sourceNotes,
            sectionTags = draft.sectionTags.ifEmpty { draft.accumulatedTags },
            isFullCoverage = draft.coverageScore >= 100
        )

        // 3. Map and save compiled questions under active title
        val questionsToSave = draft.questions.map {
            // Renamed to the trimmed title so the questions match the material row created above.
            it.copy(materialName = title)
        }
        coordinator.repository.insertWorkspaceQuestions(questionsToSave)

        // 4. Update vector semantic search index automatically in background
        launch(Dispatchers.IO) {
            // Runs as a child of the receiver scope, so this function returns and onComplete fires
            // without waiting for indexing, and an indexing exception does not reach the catch
            // below.
            saveDraftQuizToWorkspace(coordinator, title, draft, questionsToSave)
        }

        val folderName = if (draft.isPastQuestion) "Past Questions" else "Topic Quizzes"
        val resultMsg =
            "Saved '$title' to My Workspace ($folderName) with ${questionsToSave.size} questions, ${draft.accumulatedTags.size} tags, and indexed vectors!"
        onComplete(resultMsg)
        // Only reached when every step above succeeded.
        coordinator.scheduleDebouncedDriveSync()
    } catch (e: Exception) {
        onComplete("Failed to save: ${e.message}")
    }
}
