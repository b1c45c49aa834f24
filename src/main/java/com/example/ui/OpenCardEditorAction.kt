/*
 * Opens the card editor for one card. It records which card is being edited, copies the card's
 * front and back text into the input states, and sets the dialog flag to true.
 */
package com.example.ui

import androidx.compose.runtime.MutableState

import com.example.data.Flashcard

class OpenCardEditorAction(
    private val card: Flashcard,
    private val editingCardId: MutableState<String?>,
    private val frontTextInput: MutableState<String>,
    private val backTextInput: MutableState<String>,
    private val showCardEditorDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editingCardId.value = card.id
        frontTextInput.value = card.frontText
        backTextInput.value = card.backText
        showCardEditorDialog.value = true
    }
}
