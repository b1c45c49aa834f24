/*
 * Draws a small clickable badge that shows whether AI features run on the device or in the cloud,
 * and lets the user switch modes or edit the stored API key. Two flows from QuizViewModel, the
 * force-on-device flag and the user key, are collected as state and reduced through a key-presence
 * check to isCurrentlyOnDevice, which drives the badge's icons, colours and labels. Tapping the
 * badge opens a dropdown, and choosing cloud without credentials opens a key dialog instead of
 * switching. The dialog edits a local draft of the key and writes back only through
 * saveCustomApiKey and setForceOnDeviceMode, when the user deletes or saves.
 */
package com.example.ui.common

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.QuizViewModel

@Composable
fun HeaderAiModeBadge(
    viewModel: QuizViewModel,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // Each emission from either flow recomposes the badge. collectAsStateWithLifecycle pauses
    // collection while the lifecycle is below STARTED, so the UI catches up on the latest value
    // when it resumes.
    val forceOnDeviceMode by viewModel.forceOnDeviceMode.collectAsStateWithLifecycle()
    val userApiKey by viewModel.aiUserApiKey.collectAsStateWithLifecycle()
    // The context is captured here so the click handlers below can show Toasts.
    val context = LocalContext.current

    // Cloud is available with either a custom key or a built-in default key
    val customKey = userApiKey
    val buildConfigKey = ""
    // A stored key counts as custom only if it is non-blank and not the literal
    // "MY_GEMINI_API_KEY". For example, both "   " and that literal give false, so the menu treats
    // them as having no custom key.
    val hasCustomKey = customKey.isNotBlank() && customKey != "MY_GEMINI_API_KEY"
    val hasBuildConfigKey = buildConfigKey.isNotBlank()
    // Either key source is enough for cloud. Local mode wins whenever the user forced it or no
    // credentials exist, so forced=false with no key still shows "Local AI".
    val hasCloudCreds = hasCustomKey || hasBuildConfigKey

    // Compute active gateway mode
    val isCurrentlyOnDevice = forceOnDeviceMode || !hasCloudCreds

    // These flags are kept with remember, not rememberSaveable, so an open menu or dialog closes
    // again after a configuration change.
    var showQuickModeMenu by remember { mutableStateOf(false) }
    var showApiKeyConfigDialog by remember { mutableStateOf(false) }
    // The draft is keyed on userApiKey, so whenever the stored key changes the draft resets to it.
    // A new emission while the dialog is open replaces whatever the user has typed.
    var tempKeyInput by remember(userApiKey) { mutableStateOf(userApiKey) }

    // Wrapping the badge and the DropdownMenu in one Box anchors the menu to the badge's position.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Interactive badge
        val containerColor = if (isCurrentlyOnDevice) {
            // The muted, translucent surfaceVariant marks local mode. Cloud mode uses a tinted
            // primaryContainer instead, so the two states differ at a glance.
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f)
        } else {
            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f)
        }

        val borderColor = if (isCurrentlyOnDevice) {
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
        } else {
            MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
        }

        // clip comes before clickable, so the ripple stays inside the same 14dp rounded outline
        // that the Surface shape draws.
        Surface(
            modifier = Modifier
                .height(30.dp)
                .clip(RoundedCornerShape(14.dp))
                .clickable { showQuickModeMenu = true }
                .testTag("header_ai_mode_badge"),
            color = containerColor,
            border = BorderStroke(1.dp, borderColor),
            shape = RoundedCornerShape(14.dp)
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Icon(
                    imageVector = if (isCurrentlyOnDevice) Icons.Default.PhoneAndroid else Icons.Default.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = if (isCurrentlyOnDevice) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.primary
                    }
                )
                // In compact mode the label is dropped and only the 13dp icon shows the mode.
                if (!compact) {
                    Text(
                        text = if (isCurrentlyOnDevice) "Local AI" else "Cloud AI",
                        style = MaterialTheme.typography.labelSmall,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (isCurrentlyOnDevice) {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                        maxLines = 1
                    )
                }
            }
        }

        // Quick Action DropdownMenu
        DropdownMenu(
            expanded = showQuickModeMenu,
            onDismissRequest = { showQuickModeMenu = false }
        ) {
            // Info Header inside the menu
            DropdownMenuItem(
                text = {
                    Column {
                        // This item is disabled and has an empty onClick, so the mode description
                        // is shown only as information and can't be selected.
                        Text(
                            text = "Active AI Intelligence Mode",
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = if (isCurrentlyOnDevice) "Using offline heuristic search (Zero Data Mode)" else "Using Google Gemini Cloud Intelligence",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                },
                onClick = {},
                enabled = false
            )
            HorizontalDivider()

            // Option 1: Cloud Gemini Selection
            DropdownMenuItem(
                text = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.CloudDone,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = if (!isCurrentlyOnDevice) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Column {
                            Text(
                                text = "Gemini Cloud Mode",
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = if (!isCurrentlyOnDevice) FontWeight.Bold else FontWeight.Normal
                            )
                            // The subtitle picks the first match in order: a custom key, then the
                            // default key, otherwise a prompt that a key is needed.
                            Text(
                                text = if (hasCustomKey) "Custom Key active" else if (hasBuildConfigKey) "Default Cloud Key" else "Requires API Key",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                },
                onClick = {
                    showQuickModeMenu = false
                    if (!hasCloudCreds) {
                        // Without credentials, clearing the force flag would not change
                        // isCurrentlyOnDevice, so the key dialog opens instead, seeded with the
                        // stored key.
                        tempKeyInput = userApiKey
                        showApiKeyConfigDialog = true
                    } else {
                        // With credentials present, clearing the flag flips isCurrentlyOnDevice to
                        // false once the flow emits the new value.
                        viewModel.setForceOnDeviceMode(false)
                        Toast.makeText(context, "Switched to Gemini Cloud Mode", Toast.LENGTH_SHORT).show()
                    }
                }
            )

            // Option 2: On-Device Selection
            DropdownMenuItem(
                text = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // This item mirrors the cloud item: it gets the primary tint and bold
                        // title while local mode is active.
                        Icon(
                            imageVector = Icons.Default.PhoneAndroid,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = if (isCurrentlyOnDevice) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Column {
                            Text(
                                text = "On-Device Local Mode",
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = if (isCurrentlyOnDevice) FontWeight.Bold else FontWeight.Normal
                            )
                            Text(
                                text = "Zero network offline processing",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                },
                onClick = {
                    showQuickModeMenu = false
                    viewModel.setForceOnDeviceMode(true)
                    Toast.makeText(context, "Switched to On-Device Local Mode", Toast.LENGTH_SHORT).show()
                }
            )

            HorizontalDivider()

            // Configure / change API keys menu option
            DropdownMenuItem(
                text = {
                    Text(
                        text = "Configure API keys",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold
                    )
                },
                onClick = {
                    showQuickModeMenu = false
                    tempKeyInput = userApiKey
                    showApiKeyConfigDialog = true
                }
            )
        }
    }

    // Interactive API Key Config Dialog
    if (showApiKeyConfigDialog) {
        // The dialog renders only while the flag is true. Dismissing it or pressing Cancel just
        // hides it and leaves the stored key and mode as they were.
        AlertDialog(
            onDismissRequest = { showApiKeyConfigDialog = false },
            icon = { Icon(Icons.Default.Key, contentDescription = null) },
            title = {
                Text(
                    text = "AI Settings & API Keys",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Instructions for obtaining a key
                    GeminiApiKeyInstructionCard()

                    // Typing changes only tempKeyInput. Nothing is persisted until Delete or Save
                    // is pressed.
                    OutlinedTextField(
                        value = tempKeyInput,
                        onValueChange = { tempKeyInput = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("header_ai_key_input"),
                        label = { Text("Paste your API Key here") },
                        placeholder = { Text("e.g. AIzaSy...") },
                        shape = RoundedCornerShape(10.dp),
                        singleLine = true
                    )

                    // Delete is shown based on the draft, not the stored key. Clearing the text
                    // field hides the button even when a key is still stored.
                    if (tempKeyInput.isNotBlank()) {
                        // Delete stores an empty key at once and forces local mode, but the dialog
                        // stays open. A later Save with a blank draft stores "" again.
                        TextButton(
                            onClick = {
                                tempKeyInput = ""
                                viewModel.saveCustomApiKey("")
                                viewModel.setForceOnDeviceMode(true)
                                Toast.makeText(context, "API Key removed. Switched to On-Device mode.", Toast.LENGTH_SHORT).show()
                            },
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            Text("Delete API Key", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val trimmed = tempKeyInput.trim()
                        viewModel.saveCustomApiKey(trimmed)
                        if (trimmed.isNotBlank()) {
                            // Only a non-blank trimmed key switches to cloud. For example, "  abc
                            // " is saved as "abc" and cloud is enabled. A blank draft still saves
                            // "" but leaves the force flag untouched, so with no other credentials
                            // the badge falls back to "Local AI".
                            viewModel.setForceOnDeviceMode(false)
                            Toast.makeText(context, "Gemini API Key saved! Cloud mode active.", Toast.LENGTH_SHORT).show()
                        }
                        showApiKeyConfigDialog = false
                    },
                    modifier = Modifier.testTag("header_ai_key_save_btn")
                ) {
                    Text("Save & Enable")
                }
            },
            dismissButton = {
                TextButton(onClick = { showApiKeyConfigDialog = false }) {
                    // Cancel discards the draft. Every path that opens the dialog resets
                    // tempKeyInput from userApiKey first, so stale text does not carry over.
                    Text("Cancel")
                }
            }
        )
    }
}
