/*
 * Saves one image link and caption for a workspace question, identified by material name and
 * question id.
 */
package com.example.ui.coordinator

import com.example.data.WorkspaceQuestionImage

internal suspend fun AiAssistantCoordinator.addWorkspaceQuestionImage(
    materialName: String,
    questionId: Int,
    imageUrl: String,
    caption: String
) {
    // A one-item list is passed because the DAO insert takes a batch.
    database.quizDao().insertWorkspaceQuestionImages(
        listOf(
            WorkspaceQuestionImage(
                materialName = materialName,
                questionId = questionId,
                imageUrl = imageUrl,
                caption = caption
            )
        )
    )
}
