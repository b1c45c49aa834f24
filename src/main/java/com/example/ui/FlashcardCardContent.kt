/*
 * Draws one flashcard's question and answer and wires its two icon buttons to handler objects. The
 * edit handler copies the card's id and texts into editor states that the caller passes in, then
 * raises the dialog flag, so the caller owns and shows the editor. The delete handler passes the
 * card id and subject name to the view model, along with a toast callback. Both handlers are
 * remembered, so recomposition reuses the same instance until one of its keys changes.
 */
package com.example.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.Flashcard

// Card body for one flashcard: the question with edit/delete buttons, a divider, then the answer.
@Composable
fun ColumnScope.FlashcardCardContent(
    card: Flashcard,
    viewModel: QuizViewModel,
    subjectName: String,
    context: Context,
    editingCardId: MutableState<String?>,
    frontTextInput: MutableState<String>,
    backTextInput: MutableState<String>,
    showCardEditorDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Q: " + card.frontText,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge
            )
            Row {
                IconButton(
                    onClick = remember(card) {
                        OpenCardEditorAction(
                            card,
                            editingCardId,
                            frontTextInput,
                            backTextInput,
                            showCardEditorDialog
                        )
                    },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(Icons.Default.Edit, contentDescription = "Edit")
                }
                IconButton(
                    onClick = remember(viewModel, card, subjectName, context) {
                        DeleteCardAction(viewModel, card, subjectName, context)
                    },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete")
                }
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        Text(
            text = "A: " + card.backText,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
