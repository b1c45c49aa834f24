/*
 * Small composables for the material info screen: fixed labels and the back icon, plus two
 * dialogs. AddWorkspaceQuestionDialog keeps the question's text fields, correct letter and type in
 * remembered state and passes them, trimmed, to onConfirm. StudyReferenceDialog edits a notes
 * string and passes it to onSave. Neither dialog stores anything itself.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Labels and icons of the info screen's bar and buttons.
@Composable fun MaterialInfoTitle() = Text("Material Info")
/**
 * The AutoMirrored icon flips the arrow in right-to-left layouts.
 */
@Composable fun BackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
@Composable fun StartLabel() = Text("Start Quiz")
@Composable fun CramLabel() = Text("Cram Mode")
@Composable fun AddQuestionLabel() = Text("Add Question")
@Composable fun ReviewLabel() = Text("Review Questions")
@Composable fun SyncLabel() = Text("Share via Wi-Fi")

/**
 * Form for one workspace question: stem, options A to D, the correct letter, explanation and type.
 * Confirm hands the fields on; the caller closes the dialog.
 */
@Composable
fun AddWorkspaceQuestionDialog(
    materialName: String,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String, String, String, String, String, String) -> Unit
) {
    // Six text states in the same order as labels: 0 is the question, 1 to 4 are options A to D,
    // and 5 is the explanation.
    val fields = remember { List(6) { mutableStateOf("") } }
    val labels = listOf("Question", "Option A", "Option B", "Option C", "Option D", "Explanation")
    // Defaults are option A and type recall until a chip is chosen.
    var correct by remember { mutableStateOf("A") }
    var type by remember { mutableStateOf("recall") }
    // Add trims every field and is enabled only when the question and options A and B are
    // non-empty, so C, D and the explanation may be blank. onConfirm gets question, A, B, C, D,
    // correct letter, explanation and type, in that order.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add Question to $materialName") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The shared index ties each field to its label.
                labels.forEachIndexed { i, label ->
                    OutlinedTextField(value = fields[i].value, onValueChange = { fields[i].value = it }, label = { Text(label) })
                }
                Text("Correct option")
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Only one letter is selected, because each chip compares its own letter with
                    // correct.
                    listOf("A", "B", "C", "D").forEach { FilterChip(correct == it, { correct = it }, { Text(it) }) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The type chips work the same way, with one of recall or vignette selected.
                    listOf("recall", "vignette").forEach { FilterChip(type == it, { type = it }, { Text(it) }) }
                }
            }
        },
        confirmButton = {
            val v = fields.map { it.value.trim() }
            TextButton(
                onClick = { onConfirm(v[0], v[1], v[2], v[3], v[4], correct, v[5], type) },
                enabled = v[0].isNotEmpty() && v[1].isNotEmpty() && v[2].isNotEmpty()
            ) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/**
 * Editor for a material's reference notes. Save hands the text on and closes.
 */
@Composable
fun StudyReferenceDialog(materialName: String, studyText: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // remember is keyed on studyText, so if the caller passes new text the field resets to it and
    // unsaved edits are lost.
    var text by remember(studyText) { mutableStateOf(studyText) }
    // Save calls onSave and then onDismiss, so the caller's dismiss handler also runs after
    // saving; Close drops the edits.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Study Notes: $materialName") },
        text = { OutlinedTextField(value = text, onValueChange = { text = it }, minLines = 5, maxLines = 12) },
        confirmButton = { TextButton(onClick = { onSave(text); onDismiss() }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}
