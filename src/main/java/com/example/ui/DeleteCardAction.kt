/*
 * Click handler object that asks the view model to delete this card by id and subject name,
 * passing a deletion toast callback.
 */
package com.example.ui

import android.content.Context

import com.example.data.Flashcard

class DeleteCardAction(
    private val viewModel: QuizViewModel,
    private val card: Flashcard,
    private val subjectName: String,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteFlashcard(card.id, subjectName, FlashcardDeletedToast(context))
    }
}
