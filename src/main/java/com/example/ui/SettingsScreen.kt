/*
 * Draws the settings page as one scrolling column whose sections read the view model's state flows
 * and write changes back through its setters. Text fields edit local copies seeded from those
 * flows, and only their buttons save them. The timer field is the exception and saves each valid
 * edit, while switches and chips save at once. Activation, transfer and the storage buttons report
 * through one shared message line, so the latest result replaces the earlier one. Clearing all
 * data first needs a confirmation dialog drawn over the Scaffold.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.common.GeminiApiKeyInstructionCard

/**
 * Settings: how the student is named, quiz behaviour, the licence (device ID, activation key,
 * transfer), the AI key and mode, the PDF cache, and clearing all data.
 */
@Composable
fun SettingsScreen(viewModel: QuizViewModel) {
    // Each flow is collected with the lifecycle, so these values follow the view model while the
    // screen is active, and every change triggers a recomposition.
    val displayName by viewModel.userDisplayName.collectAsStateWithLifecycle()
    val studentId by viewModel.userStudentId.collectAsStateWithLifecycle()
    val identityPref by viewModel.userIdentityPreference.collectAsStateWithLifecycle()
    val autoExplain by viewModel.autoShowExplanations.collectAsStateWithLifecycle()
    val shuffleOptions by viewModel.shuffleOptionsEnabled.collectAsStateWithLifecycle()
    val haptics by viewModel.hapticFeedbackEnabled.collectAsStateWithLifecycle()
    val timerSeconds by viewModel.defaultExamTimerSeconds.collectAsStateWithLifecycle()
    val isActivated by viewModel.isCloudSyncActivated.collectAsStateWithLifecycle()
    val apiKey by viewModel.aiUserApiKey.collectAsStateWithLifecycle()
    val onDevice by viewModel.forceOnDeviceMode.collectAsStateWithLifecycle()
    val cache by viewModel.lruCacheStats.collectAsStateWithLifecycle()
    // These edit buffers are keyed on the collected values: when displayName, studentId,
    // timerSeconds or apiKey emits something new, remember drops the typed text and reseeds the
    // field from the saved value.
    var name by remember(displayName) { mutableStateOf(displayName) }
    var sid by remember(studentId) { mutableStateOf(studentId) }
    var timer by remember(timerSeconds) { mutableStateOf(timerSeconds.toString()) }
    // The activation key has no saved source, so it starts empty and lasts only while the screen
    // stays composed.
    var key by remember { mutableStateOf("") }
    var aiKey by remember(apiKey) { mutableStateOf(apiKey) }
    // One message line for activation, transfer and both storage buttons; null hides it.
    var message by remember { mutableStateOf<String?>(null) }
    // True while the clear-all confirmation dialog is shown.
    var confirmClear by remember { mutableStateOf(false) }

    Scaffold(topBar = { BackTopBar("Settings", viewModel) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Identity", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Display name") }, singleLine = true)
            OutlinedTextField(sid, { sid = it }, Modifier.fillMaxWidth(), label = { Text("Student ID") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip pairs a stored preference code with its label. The selected chip is
                // the one equal to the saved preference, and a tap saves at once without the Save
                // Identity button.
                listOf("NAME" to "Name", "STUDENT_ID" to "Student ID", "BOTH" to "Both").forEach { (pref, label) ->
                    FilterChip(identityPref == pref, { viewModel.saveUserIdentityPreference(pref) }, { Text(label) })
                }
            }
            // Saves the name and student ID together from the local buffers; until this is
            // pressed, typed text exists only on screen.
            Button(onClick = { viewModel.saveUserDisplayName(name); viewModel.saveUserStudentId(sid) }) { Text("Save Identity") }
            // Recomputed on every recomposition from the collected preference, so it changes as
            // soon as a chip's choice comes back.
            Text("Shown as: ${viewModel.getEffectiveDisplayName(identityPref)}", style = MaterialTheme.typography.bodySmall)

            Text("Quiz", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            SettingSwitch("Show explanations after answering", autoExplain) { viewModel.setAutoShowExplanations(it) }
            SettingSwitch("Shuffle options", shuffleOptions) { viewModel.setShuffleOptionsEnabled(it) }
            SettingSwitch("Haptic feedback", haptics) { viewModel.setHapticFeedbackEnabled(it) }
            OutlinedTextField(timer, {
                // Non-digits are dropped, so typing "3a0" leaves "30" and saves 30. An empty
                // field, or digits beyond the Int range, make toIntOrNull return null, and that
                // edit saves nothing.
                timer = it.filter(Char::isDigit)
                timer.toIntOrNull()?.let(viewModel::setDefaultExamTimerSeconds)
            }, label = { Text("Exam timer per question (seconds)") }, singleLine = true)

            Text("Licence", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("Device ID: ${viewModel.getFormattedDeviceId()}")
            // The activation key field and its button appear only while the device is not
            // activated; once it is, only Deactivate shows.
            if (isActivated) {
                Text("This device is activated.")
                OutlinedButton(onClick = { viewModel.deactivateCloudSync() }) { Text("Deactivate") }
            } else {
                OutlinedTextField(key, { key = it }, Modifier.fillMaxWidth(), label = { Text("Activation key") }, singleLine = true)
                // attemptActivateCloudSync returns a Boolean that picks the message directly; the
                // button stays disabled while the key is blank.
                Button(onClick = {
                    message = if (viewModel.attemptActivateCloudSync(key)) "Device activated." else "Invalid activation key for this device."
                }, enabled = key.isNotBlank()) { Text("Activate") }
            }
            // Offered whether or not the device is activated. The callback passes a success flag
            // and an error text, and on failure that text becomes the message as given.
            OutlinedButton(onClick = { viewModel.transferLicenseToThisDevice { ok, err -> message = if (ok) "Licence moved to this device." else err } }) {
                Text("Transfer Licence to This Device")
            }

            Text("AI Assistant", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            GeminiApiKeyInstructionCard()
            OutlinedTextField(aiKey, { aiKey = it }, Modifier.fillMaxWidth(), label = { Text("Gemini API key") }, singleLine = true)
            // The key is trimmed only when saved, so spaces pasted around it are not stored but
            // stay visible in the field.
            Button(onClick = { viewModel.saveCustomApiKey(aiKey.trim()) }) { Text("Save Key") }
            SettingSwitch("On-device mode (no network)", onDevice) { viewModel.setForceOnDeviceMode(it) }

            Text("Storage", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // File count, limit and the preformatted size all come from the collected cache stats.
            Text("PDF cache: ${cache.fileCount} of ${cache.maxLimitCount} files, ${cache.formattedSize}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The freed amount from the callback is divided by 1024 to show it in KB.
                OutlinedButton(onClick = { viewModel.clearLocalPdfCache { freed -> message = "Freed ${freed / 1024} KB." } }) { Text("Clear PDF Cache") }
                OutlinedButton(onClick = { viewModel.clearDecryptedTempFiles { ok -> message = if (ok) "Temporary files cleared." else "Could not clear temporary files." } }) {
                    Text("Clear Temp Files")
                }
            }
            // Only opens the confirmation; nothing is deleted here.
            Button(onClick = { confirmClear = true }) { Text("Clear All Data") }
            message?.let { Text(it) }
        }
    }

    // Placed after the Scaffold so it overlays the whole screen. Confirm hides the dialog before
    // starting the clear, and dismissing or Cancel only hides it.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("Clear all data?") },
            text = { Text("Every quiz and downloaded file on this device is deleted; workspace materials and flashcards stay.") },
            confirmButton = { TextButton(onClick = { confirmClear = false; viewModel.clearAllQuizDataAndFiles() }) { Text("Clear") } },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancel") } }
        )
    }
}

/** A labelled on/off setting. */
@Composable
internal fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weighted label takes the leftover width, which pushes the switch to the row's end.
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
