package com.example.ui.coordinator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Image URLs come from the core or the workspace tables, depending on where the question lives.
suspend fun com.example.ui.coordinator.AiAssistantCoordinator.getQuestionImages(materialName: String, questionId: Int, isCore: Boolean): List<String> {
    // DAO reads run on the IO dispatcher, so main-thread callers are not blocked.
    return withContext(Dispatchers.IO) {
        if (isCore) {
            // Keeps only each row's URL, in DAO order.
            database.quizDao().getCoreQuestionImages(materialName, questionId).map { it.imageUrl }
        } else {
            database.quizDao().getWorkspaceQuestionImages(materialName, questionId).map { it.imageUrl }
        }
    }
}
