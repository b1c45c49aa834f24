/*
 * Lists one subject's flashcards from a flow and edits them through a single dialog. The editor's
 * fields, target card id and visibility live in MutableState holders that are passed into each
 * card's content, so a card's edit action can fill them and open the dialog. Add resets them for a
 * new card. Save passes the trimmed texts and the target id to the view model, and Sync reports
 * its result in a message at the top of the list.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.Flashcard

/**
 * A subject's flashcards: add, edit (the editor opens filled from the card) and delete them, and
 * back them up to Google Drive.
 */
@Composable
fun SubjectFlashcardsScreen(viewModel: QuizViewModel, subjectName: String) {
    val context = LocalContext.current
    // Remembered per subject so the flow is created once rather than on every recomposition; until
    // it first emits, cards is the empty initial list.
    val cards by remember(subjectName) { viewModel.getFlashcardsForSubjectFlow(subjectName) }
        .collectAsStateWithLifecycle(emptyList<Flashcard>())
    // The editor's state, shared with each card's edit action.
    val editingCardId = remember { mutableStateOf<String?>(null) }
    val frontTextInput = remember { mutableStateOf("") }
    val backTextInput = remember { mutableStateOf("") }
    // While this is true, a null editingCardId means the dialog creates a new card.
    val showCardEditorDialog = remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    Scaffold(topBar = {
        BackTopBar("$subjectName Flashcards", viewModel) {
            // Add clears the id and both fields before opening, so nothing from an earlier edit
            // carries over.
            TextButton(onClick = {
                editingCardId.value = null
                frontTextInput.value = ""
                backTextInput.value = ""
                showCardEditorDialog.value = true
            }) { Text("Add") }
            // Only the message text from the callback is kept, and it shows at the top of the
            // list.
            TextButton(onClick = { viewModel.syncSubjectFlashcardsToDrive(subjectName) { _, msg -> message = msg } }) { Text("Sync") }
        }
    }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            message?.let { item { Text(it) } }
            // Also shows before the flow's first value, since the initial list is empty.
            if (cards.isEmpty()) item { Text("No flashcards yet.") }
            items(cards, key = { it.id }) { card ->
                Card(Modifier.fillMaxWidth()) {
                    // Receives the editor's state holders so its edit action can preload the
                    // fields and open the dialog.
                    FlashcardCardContent(card, viewModel, subjectName, context, editingCardId, frontTextInput, backTextInput, showCardEditorDialog)
                }
            }
        }
    }

    if (showCardEditorDialog.value) {
        // Closing only hides the dialog; the fields and id stay as they are until Add or an edit
        // sets them again.
        val close = { showCardEditorDialog.value = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (editingCardId.value == null) "New Flashcard" else "Edit Flashcard") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(frontTextInput.value, { frontTextInput.value = it }, label = { Text("Front (question)") })
                    OutlinedTextField(backTextInput.value, { backTextInput.value = it }, label = { Text("Back (answer)") })
                }
            },
            confirmButton = {
                TextButton(enabled = frontTextInput.value.isNotBlank() && backTextInput.value.isNotBlank(), onClick = {
                    viewModel.saveFlashcard(subjectName, frontTextInput.value.trim(), backTextInput.value.trim(), cardId = editingCardId.value)
                    close()
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } }
        )
    }
}
