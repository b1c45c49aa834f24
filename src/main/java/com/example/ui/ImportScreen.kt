/*
 * Gathers the screen's import and export actions behind system document pickers and turns each
 * result into a QuizViewModel call. Every ActivityResult launcher is registered during
 * composition; buttons only launch them, and the callbacks use the current subject target and
 * past-question flag. Results come back two ways: quiz imports through the collected importState,
 * shown by ImportStateText, and the rest through callbacks that set the local message. Exports
 * that return bytes park them in pendingExport and then open a save picker, whose callback writes
 * the bytes and clears them.
 */
package com.example.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.WorkspaceDocConverter
import com.example.importexport.ImportPreviewResult

/**
 * Import and export: quiz JSON files and folders into a subject; workspace CSV, JSON and Anki
 * files (preview, then commit); workspace export; the encrypted vault; .meddeck packages; and,
 * for publisher admins, batch JSON into the active workspace. Files come from the system picker.
 */
@Composable
fun ImportScreen(viewModel: QuizViewModel) {
    val context = LocalContext.current
    val subjects by viewModel.allSubjects.collectAsStateWithLifecycle()
    val importState by viewModel.importState.collectAsStateWithLifecycle()
    val isAdmin by viewModel.isPublisherAdminUnlocked.collectAsStateWithLifecycle()
    val activeWorkspace by viewModel.activeWorkspace.collectAsStateWithLifecycle()
    val meddeckStatus by viewModel.meddeckOperationStatus.collectAsStateWithLifecycle()
    // remember keeps one flow across recompositions; the list stays empty until the flow's first
    // emission.
    val workspaceMaterials by remember { viewModel.getPersonalWorkspaceAdapter().getMaterialsWithStatsFlow() }
        .collectAsStateWithLifecycle(emptyList())
    // An empty subject means nothing has been picked yet, and target then falls back.
    var subject by remember { mutableStateOf("") }
    var isPastQuestion by remember { mutableStateOf(false) }
    // Holds the parsed file until Commit Import; the workspace picker sets it, and committing
    // clears it.
    var preview by remember { mutableStateOf<ImportPreviewResult?>(null) }
    // The bytes waiting for the user to choose where they are saved, and their suggested name.
    var pendingExport by remember { mutableStateOf<ByteArray?>(null) }
    // The last status line; each report replaces the previous one, and null hides it.
    var message by remember { mutableStateOf<String?>(null) }
    // With no pick and subjects ["Anatomy", "Physiology"], target is "Anatomy"; with no subjects
    // at all, it is "General".
    val target = subject.ifBlank { subjects.firstOrNull() ?: "General" }
    // Used only for .meddeck import errors.
    val report: (String?) -> Unit = { message = it }

    // Leaving the screen clears the import state, so the next visit starts without a stale result.
    DisposableEffect(Unit) { ImportStateDisposableEffect(viewModel) }

    // The picked URIs, possibly none if the user cancels, go to importMultipleMaterials with the
    // target and past-question flag.
    val quizFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        viewModel.importMultipleMaterials(uris, context, target, isPastQuestion)
    }
    // The tree picker returns null on cancel, and only a chosen folder is imported.
    val quizFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { viewModel.importFolder(it, context, target, isPastQuestion) }
    }
    // A picked file is read and previewed at once. A null result, such as from an unreadable
    // stream, also replaces any earlier preview.
    val workspaceFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { preview = previewWorkspaceFile(viewModel, context, it) }
    }
    // pendingExport is cleared before the uri is checked, so cancelling the save drops the waiting
    // bytes.
    val saveExport = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val bytes = pendingExport
        pendingExport = null
        if (uri != null && bytes != null) {
            // The whole array is written in one call, and use closes the stream afterwards. The
            // message then gives the count, for example "Saved 2048 bytes."
            context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            message = "Saved ${bytes.size} bytes."
        }
    }
    // The view model writes the vault to the chosen uri itself; only the callback's message is
    // kept, and its first value is ignored.
    val vaultExport = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        uri?.let { viewModel.exportEncryptedWorkspaceVault(context, it) { _, msg -> message = msg } }
    }
    // Same callback shape as the vault export: only the message is shown.
    val vaultImport = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.importEncryptedWorkspaceVault(context, it) { _, msg -> message = msg } }
    }
    // The whole file is read into memory here and handed over as bytes. Only a non-null error
    // reaches report; success sets no message.
    val meddeckImport = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val bytes = uri?.let { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }
        if (bytes != null) viewModel.importWorkspaceMeddeck(bytes) { _, err -> err?.let(report) }
    }
    // An empty selection is ignored. Admin imports also take the active workspace along with the
    // target and the past-question flag.
    val adminFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) viewModel.importAdminBatchJson(uris, context, activeWorkspace, target, isPastQuestion)
    }
    // Cancelling the folder picker gives null, which is ignored.
    val adminFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { viewModel.importAdminFolderJson(it, context, activeWorkspace, target, isPastQuestion) }
    }
    // Export results arrive as bytes; the user then picks where to save them.
    val exportTo: (String) -> (ByteArray?, String?) -> Unit = { fileName ->
        { bytes, err ->
            if (bytes != null) {
                // The bytes must be stored before the launch, because the save callback reads
                // pendingExport when the user returns from the picker.
                pendingExport = bytes
                saveExport.launch(fileName)
            } else {
                // The error, which may be null, replaces the message; null clears it.
                message = err
            }
        }
    }

    // A scrolling Column rather than a lazy list, so every section is composed at once.
    Scaffold(topBar = { BackTopBar("Import & Export", viewModel) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Quizzes", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The picker shows target, so a blank choice displays the fallback subject; picking a
            // subject sets subject.
            SubjectPicker(subjects, target) { subject = it }
            SettingSwitch("Past questions", isPastQuestion) { isPastQuestion = it }
            // The file filter allows JSON, PDF and plain text, and all picked files go through the
            // same quiz import.
            Button(onClick = { quizFiles.launch(arrayOf("application/json", "application/pdf", "text/plain")) }, Modifier.fillMaxWidth()) {
                Text("Import Quiz Files (JSON / PDF)")
            }
            // launch(null) opens the tree picker at its default location.
            OutlinedButton(onClick = { quizFolder.launch(null) }, Modifier.fillMaxWidth()) { Text("Import Folder") }
            // Shows the latest quiz import state; nothing is drawn while it is null.
            ImportStateText(importState)

            Text("Workspace", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // Any file type is allowed here, because previewWorkspaceFile picks the format from
            // the file name's extension.
            Button(onClick = { workspaceFile.launch(arrayOf("*/*")) }, Modifier.fillMaxWidth()) {
                Text("Import CSV / JSON / Anki (.apkg)")
            }
            preview?.let { p ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // For example "CSV: 18 of 20 valid, 2 skipped".
                        Text("${p.formatName}: ${p.validCount} of ${p.totalFound} valid, ${p.skippedCount} skipped")
                        Text("${p.materialsPreview.size} materials, ${p.questionsPreview.size} questions, ${p.flashcardsPreview.size} flashcards")
                        p.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        // The preview is cleared before committing, so the card disappears and
                        // cannot be committed twice. The message becomes the error if there is
                        // one, otherwise the imported counts. The button is enabled only when
                        // validCount is above zero.
                        Button(onClick = {
                            preview = null
                            viewModel.commitWorkspaceImport(p) { result, err ->
                                message = err ?: result?.let {
                                    "Imported ${it.importedMaterialsCount} materials, ${it.importedQuestionsCount} questions and ${it.importedFlashcardsCount} flashcards."
                                }
                            }
                        }, enabled = p.validCount > 0) { Text("Commit Import") }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The format is passed as "CSV" or "JSON", and the file name is only the
                // suggestion shown by the save picker.
                OutlinedButton(onClick = { viewModel.exportWorkspaceData("CSV", exportTo("workspace_export.csv")) }) { Text("Export CSV") }
                OutlinedButton(onClick = { viewModel.exportWorkspaceData("JSON", exportTo("workspace_export.json")) }) { Text("Export JSON") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The suggested name for the vault file.
                OutlinedButton(onClick = { vaultExport.launch("workspace_vault.vault") }) { Text("Export Vault") }
                OutlinedButton(onClick = { vaultImport.launch(arrayOf("*/*")) }) { Text("Import Vault") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The material names come from workspaceMaterials, which is empty until its flow
                // first emits.
                OutlinedButton(onClick = {
                    // The package holds every material of the personal workspace.
                    viewModel.exportWorkspaceMeddeck(workspaceMaterials.map { it.materialName }, exportTo("workspace.meddeck"))
                }) { Text("Export .meddeck") }
                OutlinedButton(onClick = { meddeckImport.launch(arrayOf("*/*")) }) { Text("Import .meddeck") }
            }
            // Shown whenever the view model's .meddeck status is non-null.
            meddeckStatus?.let { Text(it) }
            // Admin batch imports are shown only while publisher admin is unlocked, and they
            // target the active workspace named in the title.
            if (isAdmin) {
                Text("Admin: batch JSON into ${activeWorkspace.title}", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { adminFiles.launch(arrayOf("application/json")) }) { Text("Files") }
                    OutlinedButton(onClick = { adminFolder.launch(null) }) { Text("Folder") }
                }
            }
            // The shared status line sits at the bottom of the screen.
            message?.let { Text(it) }
        }
    }
}

/** Reads a picked workspace file and previews it in the format its extension names. */
internal fun previewWorkspaceFile(viewModel: QuizViewModel, context: Context, uri: Uri): ImportPreviewResult? {
    // Only the name is used; the size in the returned pair is ignored.
    val name = WorkspaceDocConverter.getFileNameAndSize(context, uri).first
    // If the stream cannot be opened, there is no preview, and null is returned.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    // The extension is matched in lowercase, so "Deck.APKG" gives ANKI. A name without a dot is
    // matched whole, so "notes" becomes JSON, as does any unknown extension.
    val format = when (name.substringAfterLast('.').lowercase()) {
        "csv" -> "CSV"
        "apkg" -> "ANKI"
        else -> "JSON"
    }
    // The view model builds the preview from the bytes, the name and the chosen format string.
    return viewModel.previewWorkspaceImport(bytes, name, format)
}

/** What the last quiz import is doing or did, as the import code reports it. */
@Composable
internal fun ImportStateText(state: ImportResult?) {
    // A null state draws nothing, so a cleared import shows no line.
    when (state) {
        null -> {}
        // For example "Importing 3 of 10: cardio.json" while a batch runs.
        ImportResult.Loading -> Text("Importing…")
        is ImportResult.BatchProgress -> Text("Importing ${state.current} of ${state.total}: ${state.currentName}")
        is ImportResult.Success -> Text("Imported ${state.materialName}", color = MaterialTheme.colorScheme.primary)
        is ImportResult.BatchSuccess -> Text("Imported ${state.count} file(s)", color = MaterialTheme.colorScheme.primary)
        is ImportResult.Error -> Text("Import failed: ${state.message}", color = MaterialTheme.colorScheme.error)
    }
}

/** A dropdown of subjects, showing the chosen one. */
@Composable
internal fun SubjectPicker(subjects: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Only the menu's open flag lives here; the chosen subject is owned by the caller.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }) { Text("Subject: $selected") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Choosing closes the menu and reports the subject. The button label changes only when
            // the caller passes a new selected value.
            subjects.forEach { s -> DropdownMenuItem(text = { Text(s) }, onClick = { open = false; onSelect(s) }) }
        }
    }
}
