/*
 * Fetches a quiz question's stored mnemonic by material name and id, returning the DAO's nullable
 * result unchanged.
 */
package com.example.ui.coordinator

import com.example.data.QuestionMnemonicEntity
import com.example.data.QuizQuestion

internal suspend fun AiAssistantCoordinator.findExistingMnemonic(
    question: QuizQuestion
): QuestionMnemonicEntity? = database.quizDao().getQuestionMnemonic(
    question.materialName,
    question.id
)
