/*
 * Two screens and a dialog that browse one subject's materials from the view model's
 * libraryMaterials flow. SubjectDetailScreen matches the library to the subject name and turns the
 * matches into folder cards whose clicks hand navigation to the view model. MaterialTypeViewScreen
 * narrows the same match by the past-question flag and lists the results as rows. A local flag on
 * that screen shows NewMaterialDialog. The dialog keeps the typed name, text and answer-key choice
 * in remembered state and passes them to createWorkspaceMaterial, closing itself only on success.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * A subject's folders: its past questions, its quizzes, its study documents and its flashcards.
 */
@Composable
fun SubjectDetailScreen(viewModel: QuizViewModel, subjectName: String) {
    val library by viewModel.libraryMaterials.collectAsStateWithLifecycle()
    // The match ignores case, so a material filed under "anatomy" counts for the subject
    // "Anatomy". The filter reruns on every recomposition with the current library value.
    val mine = library.filter { it.subject.equals(subjectName, ignoreCase = true) }
    // Each pair is a label and its click action. The two counts split the subject's materials by
    // isPastQuestion, so together they make the subject's total. For example, 3 past questions and
    // 5 quizzes give the labels "Past Questions (3)" and "Quizzes (5)". The last two folders carry
    // no count.
    val folders = listOf(
        "Past Questions (${mine.count { it.isPastQuestion }})" to { viewModel.navigateToMaterialType(subjectName, true) },
        "Quizzes (${mine.count { !it.isPastQuestion }})" to { viewModel.navigateToMaterialType(subjectName, false) },
        "Study Materials" to { viewModel.navigateTo(Screen.StudyMaterialsList(subjectName)) },
        "Flashcards" to { viewModel.navigateTo(Screen.SubjectFlashcards(subjectName)) }
    )
    Scaffold(topBar = { BackTopBar(subjectName, viewModel) }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            folders.forEach { (label, open) ->
                Card(onClick = open, modifier = Modifier.fillMaxWidth()) { Text(label, Modifier.padding(16.dp)) }
            }
        }
    }
}

/**
 * The library's materials of one subject, past questions or quizzes, and a new workspace material
 * of that kind.
 */
@Composable
fun MaterialTypeViewScreen(viewModel: QuizViewModel, subjectName: String, isPastQuestion: Boolean) {
    val library by viewModel.libraryMaterials.collectAsStateWithLifecycle()
    // Both conditions must hold: the subject matches ignoring case, and the material's
    // past-question flag equals this screen's flag.
    val items = library.filter { it.subject.equals(subjectName, ignoreCase = true) && it.isPastQuestion == isPastQuestion }
    // The creating flag only controls whether the dialog is shown. The dialog's onDismiss callback
    // sets it back to false.
    var creating by remember { mutableStateOf(false) }
    Scaffold(topBar = { BackTopBar("$subjectName: " + if (isPastQuestion) "Past Questions" else "Quizzes", viewModel) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button is the list's first item, so it stays reachable when the filter finds
            // nothing.
            item { Button(onClick = { creating = true }) { Text("New Material") } }
            if (items.isEmpty()) item { Text("No materials here yet.") }
            // The key joins the source name and the material name, so materials with the same name
            // from different sources become separate rows.
            items(items, key = { it.source.name + it.materialName }) { MaterialRow(viewModel, it) }
        }
    }
    // The dialog is composed outside the Scaffold. Once its onDismiss clears creating, the next
    // recomposition removes it.
    if (creating) NewMaterialDialog(viewModel, subjectName, isPastQuestion) { creating = false }
}

/**
 * A workspace material made from typed study text; an answer key is parsed into its questions.
 * The workspace gate is the view model's: without access it opens the restricted notice.
 */
@Composable
private fun NewMaterialDialog(viewModel: QuizViewModel, subjectName: String, isPastQuestion: Boolean, onDismiss: () -> Unit) {
    // The same toast function shows the success message and is passed directly as onError, so
    // failures reach the user in the same way.
    val toast = ShowMessageToast(LocalContext.current)
    // The fields are remembered inside the dialog, so closing it discards what was typed, and
    // reopening it starts blank.
    var name by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    var answerKey by remember { mutableStateOf(false) }
    // Create is enabled only for a non-blank name. The success message uses the trimmed name. The
    // dialog closes only in onSuccess, so on an error it stays open with its input intact.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New Material") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Material name") }, singleLine = true)
                OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Study text") }, minLines = 4)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(answerKey, { answerKey = it })
                    Text("Answer key")
                }
            }
        },
        confirmButton = {
            TextButton(enabled = name.isNotBlank(), onClick = {
                viewModel.createWorkspaceMaterial(name, subjectName, isPastQuestion, text, answerKey, onSuccess = { toast("${name.trim()} added to your workspace"); onDismiss() }, onError = toast)
            }) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
