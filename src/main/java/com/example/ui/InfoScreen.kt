/*
 * Renders the detail page for one quiz material: question-type counts, shuffle toggles, a
 * session-size choice, start actions, reference notes, coverage sections and skipped content, plus
 * links onward. InfoScreen reads its data from QuizViewModel flows and keeps three pieces of local
 * UI state: the chosen limit and two dialog flags. Each user action goes back through the view
 * model, either by writing a shuffle flow's value directly or by calling one of its methods, and
 * the page redraws when those flows emit. Body content appears only while the active material is
 * non-null, and the two dialogs are driven by their own flags outside the scrolling column.
 * DetailMetricRow lays out one label/value pair for the metrics card.
 */
package com.example.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.LibrarySource

/**
 * Shows whatever the view model reports as its active material, while the materialName argument is
 * what the actions forward; titles, counts, notes and sections all come from the flows, not from
 * that argument. The opt-in covers the experimental Material 3 components used here, such as
 * TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InfoScreen(viewModel: QuizViewModel, materialName: String) {
    // Lifecycle-aware collection stops reading these flows while the screen is below STARTED, and
    // each emission recomposes only the parts that read the changed value.
    val material by viewModel.activeMaterial.collectAsStateWithLifecycle()
    // The question list feeds only the metrics card: its size is the total shown, and the type
    // counts are taken from it again on each recomposition.
    val rawQuestions by viewModel.displayedQuestions.collectAsStateWithLifecycle()
    val isShuffleOptions by viewModel.isShuffleOptions.collectAsStateWithLifecycle()
    val isShuffleQuestions by viewModel.isShuffleMode.collectAsStateWithLifecycle()
    val isAdminEnabled by viewModel.isRemoteAdminEnabled.collectAsStateWithLifecycle()
    // Decides whether the add-question button appears; only LibrarySource.WORKSPACE shows it.
    val selectedLibrarySource by viewModel.selectedLibrarySource.collectAsStateWithLifecycle()

    // null means no limit and matches the All chip, so that chip is the selected one when the
    // screen first appears. Held with remember, this choice and the two dialog flags below last
    // while InfoScreen stays in composition and start over when it leaves and comes back.
    var selectedLimit by remember { mutableStateOf<Int?>(null) }
    var showStudyReferenceDialog by remember { mutableStateOf(false) }
    var showAddQuestionDialog by remember { mutableStateOf(false) }

    // The back arrow hands navigation to the view model's navigateBack; this screen keeps no back
    // stack of its own.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { MaterialInfoTitle() },
                navigationIcon = {
                    IconButton(onClick = { viewModel.navigateBack() }) { BackIcon() }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Everything in the column depends on a loaded material; while activeMaterial is null
            // the column stays empty but the scaffold and top bar still draw.
            material?.let { activeCard ->
                // Title display
                Text(
                    text = viewModel.formatDisplayName(activeCard.materialName),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.ExtraBold
                )

                Spacer(Modifier.height(16.dp))

                // Composition Profile Metrics
                val recallCount = rawQuestions.count { it.type.lowercase().contains("recall") }
                // Both counts lower-case the question type and test for a substring, so a type
                // containing both words counts in both and a type containing neither counts in
                // neither. For types Recall, Clinical Vignette and Essay the card shows total 3,
                // recall 1, vignette 1.
                val vignetteCount = rawQuestions.count { it.type.lowercase().contains("vignette") }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
                    )
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = "COMPOSITION METRICS",
                            color = MaterialTheme.colorScheme.secondary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(12.dp))
                        // None of these calls pass overrideValue, so each row shows the value
                        // computed just above.
                        DetailMetricRow("Total Questions", rawQuestions.size.toString())
                        Spacer(Modifier.height(6.dp))
                        DetailMetricRow("Recall Questions", recallCount.toString())
                        Spacer(Modifier.height(6.dp))
                        DetailMetricRow("Vignette Questions", vignetteCount.toString())
                    }
                }

                Spacer(Modifier.height(24.dp))

                // Study configuration
                Text(
                    text = "STUDY CONFIGURATION",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(Modifier.height(12.dp))

                // Question Shuffle Checkbox
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { viewModel.isShuffleMode.value = !isShuffleQuestions }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both the whole row and the checkbox write the flow: the row's clickable
                    // flips the collected value, and the checkbox writes the value it is handed,
                    // so a tap on either gives the same result. The box shows the new state only
                    // after the flow emits and this screen recomposes.
                    Checkbox(
                        checked = isShuffleQuestions,
                        onCheckedChange = { viewModel.isShuffleMode.value = it }
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Shuffle Questions", style = MaterialTheme.typography.bodyMedium)
                }

                // Answer Shuffle Checkbox
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { viewModel.isShuffleOptions.value = !isShuffleOptions }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Same pattern for answer order, bound to isShuffleOptions instead of
                    // isShuffleMode.
                    Checkbox(
                        checked = isShuffleOptions,
                        onCheckedChange = { viewModel.isShuffleOptions.value = it }
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Shuffle Answers", style = MaterialTheme.typography.bodyMedium)
                }

                Spacer(Modifier.height(12.dp))

                Text(
                    text = "Select question limit for this session:",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Four chips carry the fixed limits 10, 25, 50 and null. Tapping one stores
                    // its value, and the chip whose value equals selectedLimit draws as selected,
                    // so exactly one is highlighted at a time; tapping the selected chip again
                    // keeps it selected rather than clearing it.
                    listOf(10, 25, 50, null).forEach { limit ->
                        FilterChip(
                            selected = selectedLimit == limit,
                            onClick = { selectedLimit = limit },
                            label = { Text(limit?.toString() ?: "All") }
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Starts a session with the current limit, or null when All is chosen; the shuffle
                // choices are not passed here, only written to the view model's flows above.
                Button(
                    onClick = { viewModel.startQuiz(materialName, selectedLimit) },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    StartLabel()
                }

                Spacer(Modifier.height(12.dp))

                // Cram mode takes only the material name; the chosen limit is not forwarded to it.
                OutlinedButton(
                    onClick = { viewModel.startCram(materialName) },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    CramLabel()
                }

                // For any source other than WORKSPACE this whole block, spacer included, is
                // skipped, so the layout closes up with no gap.
                if (selectedLibrarySource == LibrarySource.WORKSPACE) {
                    Spacer(Modifier.height(12.dp))
                    // Only raises the flag; the dialog itself is composed after the Scaffold.
                    Button(
                        onClick = { showAddQuestionDialog = true },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.tertiary
                        )
                    ) {
                        AddQuestionLabel()
                    }
                }

                Spacer(Modifier.height(32.dp))

                // --- UNIFIED REFERENCE STUDY MATERIAL CARD ---
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "REFERENCE STUDY MATERIAL",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    // The header's icon and label test studyText with isEmpty, without trimming,
                    // while the card body below trims first, so whitespace-only notes show Edit
                    // Notes here together with the empty-state prompt in the card.
                    TextButton(onClick = { showStudyReferenceDialog = true }) {
                        Icon(
                            imageVector = if (activeCard.studyText.isEmpty()) Icons.Default.Add else Icons.Default.Description,
                            contentDescription = "Edit Study Material",
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = if (activeCard.studyText.isEmpty()) "Add Notes" else "Edit Notes",
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(1.dp)
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // Trimming makes text of only spaces or newlines count as no notes, so the
                        // prompt and its add button show instead of blank text.
                        if (activeCard.studyText.trim().isEmpty()) {
                            Text(
                                text = "No reference study material notes have been saved for this quiz. You can paste or type the summary text, book chapters, or guidelines used to generate this quiz to keep them here for quick reference.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Spacer(Modifier.height(12.dp))
                            OutlinedButton(
                                onClick = { showStudyReferenceDialog = true },
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                Text("Add Study Notes")
                            }
                        } else {
                            // The preview is cut at ten lines with an ellipsis; the full text is
                            // reachable through the same dialog the header button opens.
                            Text(
                                text = activeCard.studyText,
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 10,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Long notes get a shortcut to the full text
                            if (activeCard.studyText.length > 300) {
                                // The threshold is a character count tested apart from maxLines: a
                                // 301-character note gets this button even if it fits in ten
                                // lines.
                                Spacer(Modifier.height(8.dp))
                                TextButton(
                                    onClick = { showStudyReferenceDialog = true },
                                    modifier = Modifier.align(Alignment.End)
                                ) {
                                    Text("View Full Notes")
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(32.dp))

                // Coverage/Sections listing vertically
                val sections = viewModel.getCoverageSections(activeCard)
                // Sections come from getCoverageSections, called again whenever this block
                // recomposes; each returned string becomes one card, in list order.
                Text(
                    text = "COVERAGE SECTIONS",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(Modifier.height(8.dp))
                // An empty list shows one placeholder line instead of any cards.
                if (sections.isEmpty()) {
                    Text("No sections listed.", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium)
                } else {
                    sections.forEach { sec ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceColorAtElevation(1.dp)
                            )
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The icon is decorative, so contentDescription is null and screen
                                // readers skip it.
                                Icon(
                                    imageVector = Icons.Default.Bookmark,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    text = sec,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))

                // Skipped materials
                Text(
                    text = "SKIPPED MATERIALS",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(Modifier.height(8.dp))
                // Trimming means skipped text made only of whitespace counts as nothing skipped: "
                // " gives false and shows the covered state.
                val hasSkipped = activeCard.skipped.trim().isNotEmpty()
                // hasSkipped drives every visual choice in this card together: container and
                // border colors, icon, tint, heading and body text, so these branches must be
                // changed as a set.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (hasSkipped) MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceColorAtElevation(1.dp)
                    ),
                    border = BorderStroke(
                        width = 1.dp,
                        color = if (hasSkipped) MaterialTheme.colorScheme.error.copy(alpha = 0.3f) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
                    )
                ) {
                    Row(
                        modifier = Modifier.padding(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Without skipped content the tint is a fixed color literal, not a theme
                        // color, so it stays the same across color schemes.
                        Icon(
                            imageVector = if (hasSkipped) Icons.Default.Warning else Icons.Default.CheckCircle,
                            contentDescription = null,
                            tint = if (hasSkipped) MaterialTheme.colorScheme.error else Color(0xFF2E7D32)
                        )
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(
                                text = if (hasSkipped) "Skipped Content" else "No Skipped Content",
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp
                            )
                            Spacer(Modifier.height(4.dp))
                            // When content is skipped, the stored text is shown in full with no
                            // line limit.
                            Text(
                                text = if (hasSkipped) activeCard.skipped else "Everything is fully covered with no material sections skipped in this import.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }

                Spacer(Modifier.height(32.dp))

                // Review goes straight to the Quiz destination through navigateTo, not through
                // startQuiz, so the chosen limit is not passed along.
                Button(
                    onClick = { viewModel.navigateTo(Screen.Quiz(materialName)) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    ReviewLabel()
                }

                Spacer(Modifier.height(12.dp))

                // Opens the wireless sync destination for the same material name.
                OutlinedButton(
                    onClick = { viewModel.navigateTo(Screen.WirelessSync(materialName)) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    SyncLabel()
                }
            }
        }
    }

    // Dialogs
    if (showAddQuestionDialog) {
        // The dialog closes only when `addWorkspaceQuestion` invokes the trailing callback;
        // dismissing is the other way out. The nulls and the empty answer fill argument slots this
        // form does not collect.
        AddWorkspaceQuestionDialog(
            materialName = materialName,
            onDismiss = { showAddQuestionDialog = false },
            onConfirm = { q, a, b, c, d, corr, exp, type ->
                viewModel.addWorkspaceQuestion(
                    materialName, q, a, b, c, d, null, null, corr, "", exp, type
                ) {
                    // Arguments to addWorkspaceQuestion are positional: material name, question,
                    // four options, two nulls, correct answer, an empty string, explanation and
                    // type; reordering the lambda's parameters would silently shift which field
                    // gets which text.
                    showAddQuestionDialog = false
                }
            }
        )
    }

    // Because this sits outside the material block, the dialog stays composed if activeMaterial
    // turns null while it is open, and it then receives an empty string as its text.
    if (showStudyReferenceDialog) {
        // onSave only forwards the new text to updateStudyMaterialText, and the flag is cleared
        // only through onDismiss, so closing after a save depends on the dialog calling it. The
        // notes card reads studyText from activeMaterial, so it shows a saved change only when
        // that flow emits a material carrying it.
        StudyReferenceDialog(
            materialName = materialName,
            studyText = material?.studyText ?: "",
            onSave = { updatedText ->
                viewModel.updateStudyMaterialText(materialName, updatedText)
            },
            onDismiss = { showStudyReferenceDialog = false }
        )
    }
}

/**
 * Lays out a label on the left and a bold value on the right of a full-width row. When
 * overrideValue is non-null it replaces value: value "12" with override "n/a" shows "n/a", while
 * the default null shows "12".
 */
@Composable
fun DetailMetricRow(label: String, value: String, overrideValue: String? = null) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = overrideValue ?: value,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
