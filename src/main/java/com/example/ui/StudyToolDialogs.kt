/*
 * Hosts the study tools that can overlay any screen, each composed while its flag or target in the
 * view model is set. The AI sheet and the calculator read and write view-model state. The support
 * chat keeps its whole conversation in local state, which starts afresh each time the dialog
 * enters composition. Each tool is closed through a view-model call rather than local state, and
 * both chats draw their lines with one shared card layout.
 */
package com.example.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import com.example.ui.calculator.CalculationResult
import com.example.ui.calculator.ScientificExpressionEvaluator
import com.example.ui.common.HeaderAiModeBadge
import kotlinx.coroutines.launch

/**
 * The overlays the view model's flags open over any screen: the AI assistant sheet, the support
 * chat, the scientific calculator and the quiz generation dialog.
 */
@Composable
fun StudyToolDialogs(viewModel: QuizViewModel) {
    // The four checks are independent, so more than one overlay can be composed at the same time.
    val showAi by viewModel.showAiSheet.collectAsStateWithLifecycle()
    val showSupport by viewModel.showCustomerSupportDialog.collectAsStateWithLifecycle()
    val showCalculator by viewModel.showScientificCalculator.collectAsStateWithLifecycle()
    val genMaterial by viewModel.targetGenMaterial.collectAsStateWithLifecycle()
    if (showAi) AiAssistantSheet(viewModel)
    if (showSupport) SupportChatDialog(viewModel)
    if (showCalculator) ScientificCalculatorDialog(viewModel)
    // A non-null target material opens the generation dialog for that material.
    genMaterial?.let { QuizGenerationDialog(viewModel, it) }
}

/** One chat line: who said it, then the text. */
@Composable
private fun ChatLine(isUser: Boolean, text: String) {
    // User lines use the primary container colour; assistant lines keep the default card colours.
    Card(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        colors = if (isUser) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer) else CardDefaults.cardColors()
    ) {
        Column(Modifier.padding(8.dp)) {
            Text(if (isUser) "You" else "Assistant", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            Text(text)
        }
    }
}

/**
 * The AI assistant: the chat (mnemonics opened from a question land here too), a question about
 * what is being studied, the AI mode badge, and quiz questions made from a picked image.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AiAssistantSheet(viewModel: QuizViewModel) {
    val context = LocalContext.current
    val messages by viewModel.aiMessages.collectAsStateWithLifecycle()
    val loading by viewModel.aiIsLoading.collectAsStateWithLifecycle()
    var prompt by remember { mutableStateOf("") }
    var imageSubject by remember { mutableStateOf("General Medicine") }
    var imageStatus by remember { mutableStateOf<String?>(null) }
    // Remembered without a key, so the study context is read once when the sheet is composed and
    // is not refreshed while it stays open.
    val studyContext = remember { viewModel.getActiveStudyContext() }
    // The picked image is read fully into memory. A cancelled pick or a null stream returns early
    // and leaves the status unchanged.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } } ?: return@rememberLauncherForActivityResult
        imageStatus = "Reading image…"
        // The MIME type comes from the content resolver, or image/jpeg when it has none. The
        // callback's first argument is ignored, and its message replaces the status line.
        viewModel.generateQuestionsFromMultimodalImage(context, bytes, context.contentResolver.getType(uri) ?: "image/jpeg", imageSubject.trim()) { _, msg ->
            imageStatus = msg
        }
    }

    // Dismissing hands false to the view model; the sheet goes away only once showAiSheet changes.
    ModalBottomSheet(onDismissRequest = { viewModel.toggleAiSheet(false) }) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The title has its own line: beside the badge and buttons a narrow screen split it
            Text("AI Assistant", style = MaterialTheme.typography.titleLarge)
            Row(verticalAlignment = Alignment.CenterVertically) {
                HeaderAiModeBadge(viewModel)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { viewModel.clearAiMessages() }) { Text("Clear") }
                TextButton(onClick = { viewModel.openCustomerSupport() }) { Text("Support") }
            }
            val listState = rememberLazyListState()
            // Scrolls to the newest message whenever the count changes. An empty list has
            // lastIndex -1, so the index is clamped to 0.
            LaunchedEffect(messages.size) { listState.animateScrollToItem(messages.lastIndex.coerceAtLeast(0)) }
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp), listState) {
                items(messages, key = { it.id }) { ChatLine(it.isUser, it.text) }
            }
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The shortcut appears only when a study context exists, and it sends that context's
            // prepared prompt as an ordinary question.
            studyContext?.let { ctx ->
                OutlinedButton(onClick = { viewModel.askAiQuestion(ctx.prompt) }, enabled = !loading) { Text("Ask about ${ctx.title}") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(prompt, { prompt = it }, Modifier.weight(1f), label = { Text("Ask a question") })
                // Sending clears the field right after the request. The button stays disabled
                // while the field is blank or an answer is loading.
                TextButton(enabled = prompt.isNotBlank() && !loading, onClick = { viewModel.askAiQuestion(prompt); prompt = "" }) { Text("Send") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(imageSubject, { imageSubject = it }, Modifier.weight(1f), label = { Text("Subject") }, singleLine = true)
                // Disabled for a blank subject, because the trimmed subject is sent along with the
                // image.
                TextButton(enabled = imageSubject.isNotBlank(), onClick = { pickImage.launch("image/*") }) { Text("Questions from Image") }
            }
            imageStatus?.let { Text(it) }
        }
    }
}

/**
 * Customer support chat: answered by Gemini with the user's key, or by the built-in answers.
 */
@Composable
private fun SupportChatDialog(viewModel: QuizViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The conversation lives only in this composable, so it opens with the local greeting from
    // getSmartLocalAnswer("") each time the dialog is shown.
    var messages by remember { mutableStateOf(listOf(SupportChatMessage(text = SupportAiEngine.getSmartLocalAnswer(""), isUser = false))) }
    var input by remember { mutableStateOf("") }
    var waiting by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { viewModel.dismissCustomerSupport() },
        title = { Text("Support") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val listState = rememberLazyListState()
                // The list always holds at least the greeting, so lastIndex is never negative
                // here.
                LaunchedEffect(messages.size) { listState.animateScrollToItem(messages.lastIndex) }
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp), listState) {
                    items(messages, key = { it.id }) { ChatLine(it.isUser, it.text) }
                }
                if (waiting) LinearProgressIndicator(Modifier.fillMaxWidth())
                OutlinedTextField(input, { input = it }, Modifier.fillMaxWidth(), label = { Text("Your question") })
            }
        },
        confirmButton = {
            Button(enabled = input.isNotBlank() && !waiting, onClick = {
                val text = input.trim()
                val history = messages
                messages = messages + SupportChatMessage(text = text, isUser = true)
                input = ""
                waiting = true
                scope.launch {
                    // history was captured before the question was appended, so the engine gets
                    // the earlier turns and the new text separately. The coroutine runs in the
                    // dialog's scope, which Compose cancels when the dialog leaves composition,
                    // and a pending reply is then dropped.
                    val reply = SupportAiEngine.getResponse(text, history, context)
                    // Appends to the messages as they are when the reply arrives, not to the list
                    // captured at the click.
                    messages = messages + SupportChatMessage(text = reply, isUser = false)
                    waiting = false
                }
            }) { Text("Send") }
        },
        dismissButton = { TextButton(onClick = { viewModel.dismissCustomerSupport() }) { Text("Close") } }
    )
}

/** The scientific calculator: the expression's value, or why it has none, as it is typed. */
@Composable
private fun ScientificCalculatorDialog(viewModel: QuizViewModel) {
    // The evaluator is kept across recompositions. The expression is evaluated again on every
    // recomposition, so the result follows each keystroke.
    val evaluator = remember { ScientificExpressionEvaluator() }
    var expression by remember { mutableStateOf("") }
    val result = evaluator.evaluate(expression)

    AlertDialog(
        onDismissRequest = { viewModel.dismissScientificCalculator() },
        title = { Text("Calculator") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(expression, { expression = it }, Modifier.fillMaxWidth(), label = { Text("Expression") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Symbol buttons append to the end of the expression, not at the cursor.
                    listOf("√", "π", "^", "(", ")").forEach { symbol ->
                        TextButton(onClick = { expression += symbol }) { Text(symbol) }
                    }
                }
                // Empty draws no result line; Success shows the formatted value, and Error shows
                // its message in the error colour.
                when (result) {
                    is CalculationResult.Success -> Text("= ${result.formatted}", style = MaterialTheme.typography.headlineSmall)
                    is CalculationResult.Error -> Text(result.message, color = MaterialTheme.colorScheme.error)
                    CalculationResult.Empty -> {}
                }
            }
        },
        confirmButton = { TextButton(onClick = { expression = "" }) { Text("Clear") } },
        dismissButton = { TextButton(onClick = { viewModel.dismissScientificCalculator() }) { Text("Close") } }
    )
}
