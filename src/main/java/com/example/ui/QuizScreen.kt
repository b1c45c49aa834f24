package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.LibrarySource
import com.example.data.QuizQuestion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.example.ui.ComposableSingletons.PaywallComponentsKt as Paywall

// A question's options as (letter, text), blank ones left out
private fun QuizQuestion.optionList(): List<Pair<String, String>> = listOf(
    "A" to getCleanOptionA(), "B" to getCleanOptionB(), "C" to getCleanOptionC(), "D" to getCleanOptionD(),
    "E" to (getCleanOptionE() ?: ""), "F" to (getCleanOptionF() ?: "")
).filter { it.second.isNotBlank() }

/**
 * The running quiz: one question at a time, answered by tapping an option (or True/False per
 * statement and Submit for multiple true/false), with previous/next, the exam timer, resume,
 * restart with undo, and the question filter.
 */
@Composable
fun QuizScreen(viewModel: QuizViewModel, materialName: String) {
    val questions by viewModel.displayedQuestions.collectAsStateWithLifecycle()
    val index by viewModel.currentQuestionIndex.collectAsStateWithLifecycle()
    val question by viewModel.currentQuestion.collectAsStateWithLifecycle()
    val timerOn by viewModel.isTimerActive.collectAsStateWithLifecycle()
    val timeLeft by viewModel.timeLeft.collectAsStateWithLifecycle()
    val filter by viewModel.quizFilter.collectAsStateWithLifecycle()
    val source by viewModel.selectedLibrarySource.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }
    val open = previewOpenKeys(viewModel, materialName)

    Scaffold(
        topBar = {
            BackTopBar(viewModel.formatDisplayName(materialName), viewModel) {
                if (timerOn) Text("${timeLeft}s")
                if (open != null) TextButton(onClick = { viewModel.openPaywall() }, content = Paywall.unlockAllContent)
                Box {
                    IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Quiz options") }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(text = { Text("Resume") }, onClick = { menuOpen = false; viewModel.resumeFromLastQuestion() })
                        DropdownMenuItem(text = { Text("Restart") }, onClick = {
                            menuOpen = false
                            val before = questions
                            val at = index
                            viewModel.restartMaterial()
                            scope.launch(block = QuizScreenResetAction(snackbar, viewModel, before, at, context))
                        })
                        QuizFilter.entries.forEach { f ->
                            DropdownMenuItem(text = { Text((if (f == filter) "✓ " else "") + f.displayName) }, onClick = {
                                menuOpen = false
                                viewModel.quizFilter.value = f
                                viewModel.currentQuestionIndex.value = 0
                            })
                        }
                        DropdownMenuItem(text = { Text("Reset filter and shuffle") }, onClick = { menuOpen = false; viewModel.resetFilterAndShuffle() })
                        // Workspace questions only, as Add Question on the material's page
                        val q = question
                        if (source == LibrarySource.WORKSPACE && q != null) {
                            // Deleting the last question shows the one before it
                            DropdownMenuItem(text = { Text("Delete Question") }, onClick = { menuOpen = false; viewModel.deleteWorkspaceQuestion(q.materialName, q.id) { if (index >= questions.lastIndex) viewModel.currentQuestionIndex.value = maxOf(0, index - 1) } })
                        }
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val q = question
            if (q == null) {
                Text("No questions to show.")
            } else {
                Text("Question ${index + 1} of ${questions.size}", style = MaterialTheme.typography.labelMedium)
                if (open != null && (q.materialName to q.id) !in open) PreviewLockCard(viewModel) else QuestionBody(viewModel, q)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { viewModel.prevQuestion() }, enabled = index > 0) { Text("Previous") }
                    Button(onClick = { viewModel.nextQuestion() }) { Text(if (index >= questions.size - 1) "Finish" else "Next") }
                }
            }
        }
    }
}

/**
 * In core preview mode, the (material, id) keys of the open questions: the first
 * getFreeTrialLimit() in the material's own order, whatever filter or shuffle the screen shows;
 * null when every question is open.
 */
@Composable
private fun previewOpenKeys(viewModel: QuizViewModel, materialName: String): Set<Pair<String, Int>>? {
    val raw by viewModel.rawQuestions.collectAsStateWithLifecycle()
    // Read here so that an activation or another library source recomposes the lock
    val activated by viewModel.isCloudSyncActivated.collectAsStateWithLifecycle()
    val source by viewModel.selectedLibrarySource.collectAsStateWithLifecycle()
    // Under Core a material without core questions runs on its workspace ones, which the core preview leaves open
    val names = remember(raw) { raw.map { it.materialName }.distinct() }
    val core by remember(names) { viewModel.repository.quizDao.getQuestionsForMaterialsFlow(names) }.collectAsStateWithLifecycle(null)
    return remember(raw, activated, source, core) {
        if (viewModel.isCorePreviewMode(materialName) && core?.isEmpty() != true) raw.take(viewModel.getFreeTrialLimit()).map { it.materialName to it.id }.toSet() else null
    }
}

/**
 * Shown in place of a question that core preview mode keeps locked: subscribe (the paywall), buy
 * the core deck, the licence status, or back to the library.
 */
@Composable
private fun PreviewLockCard(viewModel: QuizViewModel) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Preview: the first ${viewModel.getFreeTrialLimit()} questions of each core material are free.", style = MaterialTheme.typography.titleSmall)
            Button(onClick = { viewModel.openPaywall() }, modifier = Modifier.fillMaxWidth(), content = Paywall.unlockSubjectsContent)
            OutlinedButton(onClick = { viewModel.initiateWorkspacePurchase(viewModel.getCoreWorkspaceAdapter().workspace) }, content = Paywall.unlockDeckContent)
            Row {
                TextButton(onClick = { viewModel.navigateBack() }, content = Paywall.returnLibraryContent)
                TextButton(onClick = { viewModel.navigateTo(Screen.CloudSync) }, content = Paywall.statusContent)
            }
        }
    }
}

@Composable
private fun QuestionBody(viewModel: QuizViewModel, q: QuizQuestion) {
    val autoShow by viewModel.autoShowExplanations.collectAsStateWithLifecycle()
    val source by viewModel.selectedLibrarySource.collectAsStateWithLifecycle()
    var showExplanation by remember(q.materialName, q.id) { mutableStateOf(false) }
    Text(q.displayStem, style = MaterialTheme.typography.titleMedium)
    val shuffleOptions by viewModel.isShuffleOptions.collectAsStateWithLifecycle()
    val haptics by viewModel.hapticFeedbackEnabled.collectAsStateWithLifecycle()
    val feedback = LocalHapticFeedback.current
    // An answer given is felt, unless haptic feedback is off in Settings
    val felt = { if (haptics) feedback.performHapticFeedback(HapticFeedbackType.LongPress) }
    // Answers keep their letters; with answer shuffle on, a single-answer question lists them in an order drawn once.
    val options = remember(q.materialName, q.id, shuffleOptions) { if (shuffleOptions && q.type != "multiple_tf") q.optionList().shuffled() else q.optionList() }
    val answered: Boolean
    if (q.type == "multiple_tf") {
        val raw = q.lastSelectedOption
        answered = raw?.startsWith("S:") == true
        val picks = raw?.removePrefix("S:") ?: ""
        options.forEachIndexed { i, (letter, text) ->
            Column {
                Text("$letter. $text")
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf('T', 'F').forEach { v ->
                        FilterChip(picks.getOrNull(i) == v, { viewModel.selectMultipleTfOption(q, i, v) }, { Text(if (v == 'T') "True" else "False") }, enabled = !answered)
                    }
                    if (answered) Text("Answer: " + if (q.correctOption.getOrNull(i) == 'T') "True" else "False")
                }
            }
        }
        if (!answered) Button(onClick = { felt(); viewModel.submitMultipleTf(q) }, enabled = picks.length == options.size && '?' !in picks) { Text("Submit") }
    } else {
        answered = q.lastSelectedOption != null
        options.forEach { (letter, text) ->
            val mark = when {
                !answered -> ""
                letter.equals(q.correctOption, ignoreCase = true) -> "✓ "
                letter.equals(q.lastSelectedOption, ignoreCase = true) -> "✗ "
                else -> ""
            }
            OutlinedButton(onClick = { if (!answered) felt(); viewModel.selectOption(q, letter) }, modifier = Modifier.fillMaxWidth()) { Text("$mark$letter. $text") }
        }
    }
    if (answered) {
        if (q.type != "multiple_tf") {
            Text(if (q.lastSelectedOption.equals(q.correctOption, ignoreCase = true)) "Correct" else "Incorrect: the answer is ${q.correctOption}",
                style = MaterialTheme.typography.titleSmall)
        }
        if (autoShow || showExplanation) {
            if (q.answer.isNotBlank()) Text("Answer: ${q.answer}")
            if (q.explanation.isNotBlank()) Text(q.explanation, style = MaterialTheme.typography.bodyMedium)
        } else {
            TextButton(onClick = { showExplanation = true }) { Text("Show Explanation") }
        }
        MnemonicSection(q) { loading, error, text, expanded ->
            MnemonicDdxRequestFirst(viewModel, q, source == LibrarySource.CORE, loading, error, text, expanded)
        }
    }
}

/**
 * Button asking the AI for a mnemonic and differentials for the question; the request (built by
 * the caller from the loading, error, text and expanded states) fills the states it is given.
 */
@Composable
private fun MnemonicSection(
    q: QuizQuestion,
    request: (MutableState<Boolean>, MutableState<String?>, MutableState<String>, MutableState<Boolean>) -> (suspend CoroutineScope.() -> Unit)
) {
    val scope = rememberCoroutineScope()
    val loading = remember(q.materialName, q.id) { mutableStateOf(false) }
    val error = remember(q.materialName, q.id) { mutableStateOf<String?>(null) }
    val text = remember(q.materialName, q.id) { mutableStateOf("") }
    val expanded = remember(q.materialName, q.id) { mutableStateOf(false) }
    TextButton(onClick = { scope.launch(block = request(loading, error, text, expanded)) }, enabled = !loading.value) {
        Text(if (loading.value) "Generating…" else "Mnemonic & DDx")
    }
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (expanded.value) Text(text.value)
}

/**
 * Cram mode: every question of the material with its answer and explanation, to read through.
 */
@Composable
fun CramScreen(viewModel: QuizViewModel, materialName: String) {
    val questions by viewModel.displayedQuestions.collectAsStateWithLifecycle()
    val source by viewModel.selectedLibrarySource.collectAsStateWithLifecycle()
    val open = previewOpenKeys(viewModel, materialName)
    val shown = if (open == null) questions else questions.filter { (it.materialName to it.id) in open }
    Scaffold(topBar = { BackTopBar("Cram: " + viewModel.formatDisplayName(materialName), viewModel) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(shown, key = { it.materialName to it.id }) { q ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(q.displayStem, style = MaterialTheme.typography.titleSmall)
                        val options = q.optionList()
                        if (q.type == "multiple_tf") {
                            options.forEachIndexed { i, (_, text) -> Text("${if (q.correctOption.getOrNull(i) == 'T') "True" else "False"}: $text") }
                        } else {
                            options.firstOrNull { it.first.equals(q.correctOption, ignoreCase = true) }?.let { Text("Answer: ${it.second}") }
                        }
                        if (q.explanation.isNotBlank()) Text(q.explanation, style = MaterialTheme.typography.bodySmall)
                        MnemonicSection(q) { loading, error, text, expanded ->
                            MnemonicDdxRequestSecond(viewModel, q, source == LibrarySource.CORE, loading, error, text, expanded)
                        }
                    }
                }
            }
            if (shown.size < questions.size) item { PreviewLockCard(viewModel) }
        }
    }
}
