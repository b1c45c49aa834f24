package com.example.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.OsceParserUtils
import com.example.data.WorkspaceDocConverter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * OSCE stations: the built-in and uploaded cases, the station time, starting a case, and uploading
 * a custom checklist (PDF, DOCX or text), whose subject is confirmed before it is saved.
 */
@Composable
fun OsceHubScreen(viewModel: QuizViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cases by viewModel.allOsceCases.collectAsStateWithLifecycle()
    val minutes by viewModel.osceSelectedTimerMinutes.collectAsStateWithLifecycle()
    val pending by viewModel.pendingOsceUpload.collectAsStateWithLifecycle()
    val pickChecklist = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            val name = WorkspaceDocConverter.getFileNameAndSize(context, uri).first
            val text = withContext(Dispatchers.IO) { OsceParserUtils.extractTextFromUri(context, uri, name) }
            if (text.isBlank()) ShowMessageToast(context)("No text could be read from $name")
            else viewModel.addUploadedOsceChecklist(name, text)
        }
    }

    Scaffold(topBar = { BackTopBar("OSCE Stations", viewModel) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Text("Station time", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf(5, 8, 10, 15).forEach { m -> FilterChip(minutes == m, { viewModel.setOsceTimerMinutes(m) }, { Text("$m min") }) }
                }
                Button(onClick = { pickChecklist.launch(arrayOf("*/*")) }) { Text("Upload Checklist") }
            }
            items(cases, key = { it.id }) { case ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(case.title, fontWeight = FontWeight.Bold)
                        Text("${case.subject} · ${case.chiefComplaint}", style = MaterialTheme.typography.bodySmall)
                        Row {
                            Button(onClick = {
                                viewModel.startOsceSession(case.id, minutes)
                                viewModel.navigateTo(Screen.OsceSession(case.id, minutes))
                            }) { Text("Start") }
                            if (case.isCustom) TextButton(onClick = { viewModel.deleteCustomOsceChecklist(case.id) }) { Text("Delete") }
                        }
                    }
                }
            }
        }
    }

    pending?.let { upload ->
        var title by remember(upload.fileName) { mutableStateOf(upload.title) }
        var subject by remember(upload.suggestedSubject) { mutableStateOf(upload.suggestedSubject) }
        AlertDialog(
            onDismissRequest = { viewModel.dismissPendingOsceUpload() },
            title = { Text("Save Checklist") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true)
                    OutlinedTextField(subject, { subject = it }, label = { Text("Subject") }, singleLine = true)
                    if (upload.isDetectingSubject) Text("Detecting subject…")
                }
            },
            confirmButton = {
                Button(enabled = !upload.isDetectingSubject, onClick = { viewModel.commitUploadedOsceChecklist(title, subject, upload.extractedText) }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { viewModel.dismissPendingOsceUpload() }) { Text("Cancel") } }
        )
    }
}

/**
 * A running station: the patient's affect and voice, the remaining time, and the interview; it
 * goes to the result once the station is finished or its time runs out.
 */
@Composable
fun OsceSessionScreen(viewModel: QuizViewModel, caseId: String) {
    val case by viewModel.activeOsceCase.collectAsStateWithLifecycle()
    val affect by viewModel.oscePatientAffect.collectAsStateWithLifecycle()
    val messages by viewModel.osceMessages.collectAsStateWithLifecycle()
    val secondsLeft by viewModel.osceTimerSecondsLeft.collectAsStateWithLifecycle()
    val active by viewModel.osceIsActive.collectAsStateWithLifecycle()
    val thinking by viewModel.osceIsPatientThinking.collectAsStateWithLifecycle()
    val evaluating by viewModel.osceIsEvaluating.collectAsStateWithLifecycle()
    val result by viewModel.osceEvaluationResult.collectAsStateWithLifecycle()
    val audio by viewModel.osceAudioEnabled.collectAsStateWithLifecycle()
    val speaking by viewModel.osceIsSpeaking.collectAsStateWithLifecycle()
    var input by remember { mutableStateOf("") }
    LaunchedEffect(active, evaluating, result) {
        if (!active && (evaluating || result != null)) viewModel.navigateTo(Screen.OsceResult(caseId), addToBackStack = false)
    }

    Scaffold(topBar = {
        BackTopBar(case?.title ?: "OSCE Station", viewModel) {
            TextButton(onClick = { viewModel.toggleOsceAudio() }) { Text(if (audio) "Audio On" else "Audio Off") }
        }
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            case?.let { Text("Chief complaint: ${it.chiefComplaint}") }
            OsceAudioWaveformVisualizer(speaking, affect, Modifier.fillMaxWidth())
            Text("Time left: %d:%02d".format(secondsLeft / 60, secondsLeft % 60), fontWeight = FontWeight.Bold)
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                items(messages) { m ->
                    Column(Modifier.padding(vertical = 4.dp)) {
                        Text(m.sender, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                        Text(m.text)
                    }
                }
            }
            if (thinking) LinearProgressIndicator(Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(input, { input = it }, Modifier.weight(1f), label = { Text("Ask the patient") })
                TextButton(enabled = active && input.isNotBlank(), onClick = { viewModel.sendStudentSpeechToPatient(input) {}; input = "" }) { Text("Send") }
            }
            Button(enabled = active, onClick = { viewModel.finishAndEvaluateOsceSession() }, modifier = Modifier.fillMaxWidth()) { Text("Finish Station") }
        }
    }
}

/** The station's evaluation: the score, the overall feedback and each checklist item's marks. */
@Composable
fun OsceResultScreen(viewModel: QuizViewModel) {
    val case by viewModel.activeOsceCase.collectAsStateWithLifecycle()
    val evaluating by viewModel.osceIsEvaluating.collectAsStateWithLifecycle()
    val result by viewModel.osceEvaluationResult.collectAsStateWithLifecycle()

    Scaffold(topBar = { BackTopBar("OSCE Result", viewModel) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val r = result
            if (evaluating || r == null) {
                item { Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(); Text("  Evaluating…") } }
            } else {
                item {
                    case?.let { Text(it.title, style = MaterialTheme.typography.titleMedium) }
                    Text("Score: ${r.totalScore}/${r.maxPossibleScore} (%.0f%%)".format(r.percentage), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text(r.overallFeedback)
                }
                items(r.itemScores) { Card(Modifier.fillMaxWidth()) { ItemScoreContent(it) } }
            }
        }
    }
}
