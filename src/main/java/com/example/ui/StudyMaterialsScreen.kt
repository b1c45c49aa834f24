/*
 * Shows one subject's document workspace as a single LazyColumn: header controls for upload and
 * folder import, one card per uploaded document, then the subject's catalogue entries. Uploads and
 * catalogue opens go through system pickers and view-model calls whose callbacks report by toast.
 * Upload status, batch progress and per-document download errors arrive as collected flows. A
 * folder import takes two steps: the scan fills a local list for review, and Start Import hands
 * that list to batch ingestion. Deletion and related past questions use dialogs driven by state
 * held here or in the view model.
 */
package com.example.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.batch.BatchItemDescriptor
import com.example.data.MaterialWithStats

// Documents the workspace takes: PDF, TXT, DOCX and PPTX.
private val uploadTypes = arrayOf(
    "application/pdf", "text/plain",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation"
)

/**
 * A subject's documents: upload one (an answer key is parsed into its questions), import a
 * folder's documents as a batch, the uploaded ones as cards, and the subject's study-materials
 * catalogue to open.
 */
@Composable
fun StudyMaterialsListScreen(viewModel: QuizViewModel, subjectName: String) {
    val context = LocalContext.current
    val all by viewModel.allMaterials.collectAsStateWithLifecycle()
    val uploading by viewModel.isUploadingDoc.collectAsStateWithLifecycle()
    val status by viewModel.uploadOperationStatus.collectAsStateWithLifecycle()
    val catalogs by viewModel.studyMaterialCatalogs.collectAsStateWithLifecycle()
    val batch by viewModel.batchProgress.collectAsStateWithLifecycle()
    val eligible by viewModel.isGoogleWorkspaceEligible.collectAsStateWithLifecycle()
    val downloadErrors by viewModel.pdfDownloadErrors.collectAsStateWithLifecycle()
    // Held as a MutableState object rather than a delegate so it can be passed into each card's
    // content, which sets the name to delete; a non-null value opens the dialog at the end.
    val materialToDelete = remember { mutableStateOf<String?>(null) }
    // Read when the picked document comes back, so the checkbox state at that moment decides
    // whether the document is treated as an answered exam.
    var answerKey by remember { mutableStateOf(false) }
    // The documents found in the picked folder, until their import starts
    var found by remember { mutableStateOf<List<BatchItemDescriptor>?>(null) }
    // Whether the found documents are imported as past questions; passed along when the import
    // starts.
    var foundArePast by remember { mutableStateOf(false) }
    // Uploaded documents are the subject's materials that carry a file.
    val documents = all.filter { it.subject.equals(subjectName, ignoreCase = true) && it.quizFileName != null }
    // Used as the success message and also passed directly as the onError callback.
    val toast = ShowMessageToast(context)
    // OpenDocument limits the picker to the MIME types above; a cancelled pick gives a null uri
    // and does nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.uploadWorkspaceDocument(context, uri, subjectName, isAnsweredExam = answerKey, onSuccess = { toast("Document added") }, onError = toast)
    }
    // A picked folder is scanned and the result kept in found for review; nothing is imported yet.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) viewModel.scanFolderForMaterials(uri) { found = it }
    }
    // Fetches the catalogue again whenever the subject changes; the result arrives through
    // studyMaterialCatalogs.
    LaunchedEffect(subjectName) { viewModel.fetchStudyMaterialsCatalog(subjectName) }

    Scaffold(topBar = { BackTopBar("$subjectName: Study Materials", viewModel) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Disabled while an upload runs, so this button starts no second upload
                    // meanwhile.
                    Button(onClick = { picker.launch(uploadTypes) }, enabled = !uploading) { Text("Upload Document") }
                    Checkbox(answerKey, { answerKey = it })
                    Text("Answer key")
                }
                status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // A batch adds workspace materials as an upload does, so it asks for the same access.
                Button(onClick = { if (eligible) folderPicker.launch(null) else viewModel.showWorkspaceRestrictedNotice() }, enabled = !batch.isRunning) { Text("Import Folder") }
                // found is null before a scan and after Start Import, which hides this block. An
                // empty list shows the no-documents line and keeps Start Import disabled.
                found?.let { items ->
                    if (items.isEmpty()) Text("No PDF, DOCX, PPTX or TXT documents in this folder.")
                    items.forEach { Text(it.displayName, style = MaterialTheme.typography.bodySmall) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(foundArePast, { foundArePast = it })
                        Text("Past questions")
                    }
                    // found is cleared before starting, so the review list disappears at once. The
                    // callback's value is shown against the found count, for example "4 of 5
                    // imported".
                    Button(onClick = {
                        found = null
                        viewModel.startBatchIngestion(items, subjectName, foundArePast) { toast("$it of ${items.size} imported") }
                    }, enabled = items.isNotEmpty()) { Text("Start Import") }
                }
                batch.statusMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            // Documents and catalogue share one LazyColumn, so this note refers only to uploaded
            // documents.
            if (documents.isEmpty()) item { Text("No documents uploaded yet.") }
            // Keyed by material name so each row keeps its state as the list changes.
            items(documents, key = { it.materialName }) { item ->
                val coverage = if (item.questionCount > 0) item.answeredCount * 100 / item.questionCount else 0
                // Coverage is an integer percentage: 7 answered of 9 gives 700 / 9 = 77, and a
                // document with no questions shows 0 instead of dividing by zero. The card content
                // comes back as a lambda and is invoked in the Card's column scope.
                Card(Modifier.fillMaxWidth()) { StudyMaterialItemColumnContent(item, viewModel, context, subjectName, materialToDelete, coverage).invoke(this) }
                // Download errors are looked up by name, the same map the catalogue entries use
                // below.
                downloadErrors[item.materialName]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            // The catalogue is found by subject id, and the whole section is skipped when it is
            // missing or has no materials.
            catalogs[viewModel.getSubjectId(subjectName)]?.materials?.takeIf { it.isNotEmpty() }?.let { catalogue ->
                item { Text("Catalogue", style = MaterialTheme.typography.titleMedium) }
                // Keys carry a cat_ prefix so they stay distinct from the material-name keys above
                // in the same list.
                items(catalogue, key = { "cat_" + it.slug }) { entry ->
                    val name = entry.sourceFilename.ifBlank { entry.slug }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The name falls back to the slug when the file name is blank; the same
                        // name keys the download, the open and the error lookup.
                        Text(name, Modifier.weight(1f))
                        // Fetched from the entry's own url (once), then opened from the local copy
                        TextButton(onClick = { viewModel.downloadPdfMaterial(name, subjectName, entry.slug, entry.url) { viewModel.openPdfMaterial(context, name, subjectName, entry.slug, toast) } }) { Text("Open") }
                    }
                    downloadErrors[name]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }

    // Drawn after the Scaffold, so it overlays the list; Delete and Cancel both reset the state,
    // which closes it.
    materialToDelete.value?.let { name ->
        AlertDialog(
            onDismissRequest = { materialToDelete.value = null },
            title = { Text("Delete $name?") },
            confirmButton = { TextButton(onClick = { viewModel.deleteWorkspaceMaterial(name); materialToDelete.value = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { materialToDelete.value = null }) { Text("Cancel") } }
        )
    }
}

// Kind label of a document card
@Composable
internal fun PastQuestionContent(item: MaterialWithStats) {
    Text(if (item.isPastQuestion) "Past Questions" else "Study Notes", Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
}

// Share of a document's questions answered
@Composable
internal fun CoverageContent(coveragePercent: Int) {
    Text("$coveragePercent% covered", Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
}

/**
 * The past questions related to a material, found by meaning; practice turns them into a quiz.
 */
@Composable
fun RelatedPastQuestionsDialog(viewModel: QuizViewModel) {
    val material by viewModel.relatedPastQuestionsMaterial.collectAsStateWithLifecycle()
    val results by viewModel.relatedPastQuestionsResults.collectAsStateWithLifecycle()
    val loading by viewModel.isRelatedPastQuestionsLoading.collectAsStateWithLifecycle()
    val limit by viewModel.relatedPastQuestionsDisplayLimit.collectAsStateWithLifecycle()
    // With no material set the dialog draws nothing, so setting the material is what opens it.
    val mat = material ?: return
    AlertDialog(
        onDismissRequest = { viewModel.closeRelatedPastQuestionsSheet() },
        title = { Text("Related Past Questions") },
        text = {
            Column {
                // While loading, only the searching line shows; the empty note appears only once
                // loading has finished with no results.
                if (loading) Text("Searching…") else if (results.isEmpty()) Text("No related past questions found.")
                // Bounded to 400 dp so the list scrolls inside the dialog.
                LazyColumn(Modifier.heightIn(max = 400.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the first limit results are drawn; each card gets its index and the
                    // material.
                    itemsIndexed(results.take(limit)) { idx, q -> Card { PastQuestionCardContent(q, idx, mat) } }
                    // Show more appears only while results remain beyond the limit, and raising
                    // the limit is left to the view model.
                    if (results.size > limit) item { TextButton(onClick = { viewModel.loadMoreRelatedPastQuestions() }) { Text("Show more") } }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = results.isNotEmpty(), onClick = { viewModel.practiceRelatedPastQuestions() }) { Text("Practice These") }
        },
        dismissButton = { TextButton(onClick = { viewModel.closeRelatedPastQuestionsSheet() }) { Text("Close") } }
    )
}
