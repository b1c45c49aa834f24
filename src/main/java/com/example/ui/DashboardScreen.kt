/*
 * Builds the home screen from QuizViewModel flows. Subjects, core subjects, library materials and
 * the library's source, search text, sort and hidden flag are each collected with
 * collectAsStateWithLifecycle, so a new value recomposes whatever reads it. User actions go back
 * in two ways: as view-model calls (navigateTo, setLibrarySource, the subject add, rename and
 * delete calls, hide and unhide), or as direct writes to searchQuery.value and sortOption.value.
 * The updated flows then redraw the screen. Remembered local flags open the menus and the add,
 * rename and delete dialogs, which are composed after the Scaffold. MaterialRow draws one library
 * entry and forwards its buttons by material name.
 */
package com.example.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.data.LibraryMaterialWithStats
import com.example.data.LibrarySource
import com.example.ui.SubjectFolderIconsAndLabels as Folder
import com.example.ui.common.HeaderAiModeBadge

// Routes the dashboard menu leads to, with their labels.
private val dashboardMenu = listOf(
    "Import" to Screen.Import, "Wi-Fi Sharing" to Screen.WirelessSync(), "Cloud Sync" to Screen.CloudSync,
    "Settings" to Screen.Settings, "Analytics" to Screen.Analytics, "RAG Studio" to Screen.RagStudio(),
    "OSCE" to Screen.OsceHub, "Class Exams" to Screen.ClassExamMode, "Workspaces" to Screen.WorkspacesHub,
    "Marketplace" to Screen.Marketplace, "Creator Studio" to Screen.CreatorStudio
)

/**
 * Home: the global exam entry, subject folders, and the library list with its source, search,
 * sort and hidden-item controls.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(viewModel: QuizViewModel) {
    // Collection pauses while the screen's lifecycle is below STARTED, and each new value
    // recomposes only the parts that read it.
    val subjects by viewModel.allSubjects.collectAsStateWithLifecycle()
    // coreSubjects only changes looks and menu options here: a subject in this list gets the
    // school icon and primary colours, and its menu has no rename entry.
    val coreSubjects by viewModel.coreSubjects.collectAsStateWithLifecycle()
    // The screen draws library exactly as it arrives and applies no filtering or sorting itself;
    // the source, search, sort and hidden controls only send the user's choices back to the view
    // model.
    val library by viewModel.libraryMaterials.collectAsStateWithLifecycle()
    val source by viewModel.selectedLibrarySource.collectAsStateWithLifecycle()
    val query by viewModel.searchQuery.collectAsStateWithLifecycle()
    val sort by viewModel.sortOption.collectAsStateWithLifecycle()
    // showHidden is acted on only while the CORE source is chosen: its chip and the Unhide All
    // button are drawn just in that case.
    val showHidden by viewModel.showHiddenCoreItems.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // These two flags are screen-wide; each subject card remembers its own options flag instead,
    // so opening one subject's menu leaves the others closed.
    var menuOpen by remember { mutableStateOf(false) }
    var sortOpen by remember { mutableStateOf(false) }
    // The subject being renamed or deleted, and a new subject's name while the add dialog shows.
    var renaming by remember { mutableStateOf<String?>(null) }
    // A non-null value is what shows the delete dialog, and every way out of that dialog sets it
    // back to null.
    var deleting by remember { mutableStateOf<String?>(null) }
    // adding and renaming share one dialog: adding is true for a new subject, renaming names the
    // subject being changed, and the dialog shows while either is set.
    var adding by remember { mutableStateOf(false) }
    // Passed as onError to the add and rename calls, so their failures appear as short toasts
    // built on the current context.
    val toast: (String) -> Unit = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }

    // The content lambda gets the top bar's padding, which the LazyColumn applies before its own
    // 16 dp side margin.
    Scaffold(topBar = {
        TopAppBar(title = { Text(stringResource(R.string.app_name)) }, actions = {
            HeaderAiModeBadge(viewModel, compact = true)
            Box {
                // The button only flips menuOpen; the DropdownMenu in the same Box anchors to it
                // and reads that flag.
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Menu") }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Each entry closes the menu first and then hands its route to navigateTo; the
                    // labels are fixed strings, not string resources.
                    dashboardMenu.forEach { (label, screen) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; viewModel.navigateTo(screen) })
                    }
                }
            }
        })
    }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first list item is the exam card; its content is
            // SubjectFolderIconsAndLabels.examModeCard (imported as Folder), and a tap goes to the
            // exam set-up route.
            item {
                Card(
                    onClick = { viewModel.navigateTo(Screen.ExamConfig) },
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary),
                    content = Folder.examModeCard
                )
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Subjects", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // This only sets adding; the dialog after the Scaffold reacts to it.
                    TextButton(onClick = { adding = true }) { Text("Add Subject") }
                }
            }
            // One card per subject, in list order. The items call has no key, so item-local state
            // such as optionsOpen is tied to the list position, not to the subject name.
            items(subjects) { subject ->
                val visuals = if (subject in coreSubjects) {
                    // A subject found in coreSubjects gets the school icon on primaryContainer,
                    // and any other subject gets the folder icon on secondaryContainer.
                    SubjectVisuals(Icons.Default.School, MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer)
                } else {
                    SubjectVisuals(Icons.Default.Folder, MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer)
                }
                // Remembered per list item, so each subject card has its own open or closed
                // options menu.
                var optionsOpen by remember { mutableStateOf(false) }
                // Tapping the card body opens the subject; the options IconButton inside takes its
                // own clicks.
                Card(onClick = { viewModel.navigateToSubject(subject) }, modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The small surface tints the icon box with the chosen container colour.
                        // The icon has a null description because the subject name follows as
                        // text.
                        Surface(color = visuals.containerColor, shape = MaterialTheme.shapes.small) {
                            Icon(visuals.icon, contentDescription = null, Modifier.padding(8.dp), tint = visuals.iconColor)
                        }
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) lets the name take the spare width, which pushes the options
                        // button to the row's end.
                        Text(subject, Modifier.weight(1f))
                        Box {
                            IconButton(onClick = { optionsOpen = true }, content = Folder.subjectOptionsIcon)
                            DropdownMenu(expanded = optionsOpen, onDismissRequest = { optionsOpen = false }) {
                                // Renaming reaches custom subjects only (renameCustomSubject); a core one keeps its name
                                if (subject !in coreSubjects) DropdownMenuItem(text = Folder.renameSubjectText, leadingIcon = Folder.editIcon,
                                    onClick = { optionsOpen = false; renaming = subject })
                                // Choosing Delete only records the subject; deleteCustomSubject
                                // runs later, from the confirm button of the delete dialog.
                                DropdownMenuItem(text = Folder.deleteSubjectText, leadingIcon = Folder.deleteIcon,
                                    onClick = { optionsOpen = false; deleting = subject })
                            }
                        }
                    }
                }
            }
            // Title, source chips, search field and sort control share one lazy item, so they
            // scroll together as one block.
            item {
                Text("Library", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The arguments are selected, onClick and label, in that order. The two source
                    // chips act as a single choice, with the selected one being whichever matches
                    // source.
                    FilterChip(source == LibrarySource.CORE, { viewModel.setLibrarySource(LibrarySource.CORE) }, { Text("Core") })
                    FilterChip(source == LibrarySource.WORKSPACE, { viewModel.setLibrarySource(LibrarySource.WORKSPACE) }, { Text("Workspace") })
                    if (source == LibrarySource.CORE) {
                        // Toggling goes through the view model; the chip's checked state is read
                        // back from the collected showHidden.
                        FilterChip(showHidden, { viewModel.toggleShowHiddenCoreItems() }, { Text("Show hidden") })
                    }
                }
                // Each keystroke writes straight into viewModel.searchQuery.value, and the field
                // shows the collected query, so the text on screen is always what the flow holds.
                OutlinedTextField(
                    value = query, onValueChange = { viewModel.searchQuery.value = it },
                    label = { Text("Search") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        // The button label shows the current option's displayName, for example
                        // "Sort: " followed by that name.
                        TextButton(onClick = { sortOpen = true }) { Text("Sort: ${sort.displayName}") }
                        DropdownMenu(expanded = sortOpen, onDismissRequest = { sortOpen = false }) {
                            // Every SortOption entry is listed in declaration order; choosing one
                            // closes the menu and sets viewModel.sortOption.value directly.
                            SortOption.entries.forEach { option ->
                                DropdownMenuItem(text = { Text(option.displayName) }, onClick = { sortOpen = false; viewModel.sortOption.value = option })
                            }
                        }
                    }
                    // Unhide All is offered only when hidden items are shown and the CORE source
                    // is selected.
                    if (showHidden && source == LibrarySource.CORE) {
                        TextButton(onClick = { viewModel.unhideAllCoreMaterials() }) { Text("Unhide All") }
                    }
                }
            }
            // The empty message is its own item, and the bottom spacer still follows it.
            if (library.isEmpty()) item { Text("No materials found.") }
            // The key joins the source's enum name and the material name, so a material named
            // Anatomy under both sources gets two keys, CORE + Anatomy and WORKSPACE + Anatomy.
            items(library, key = { it.source.name + it.materialName }) { MaterialRow(viewModel, it) }
            // Room under the floating hub
            item { Spacer(Modifier.padding(40.dp)) }
        }
    }

    // Save is enabled only for a non-blank name, and the name is trimmed before use, so "  Pharm "
    // is saved as "Pharm". A null renaming value means the add call runs; otherwise the rename
    // call runs.
    if (adding || renaming != null) {
        // This starts from the subject being renamed, or empty when adding. The block leaves
        // composition once both flags clear, so the remembered name is dropped and each opening
        // starts fresh.
        var name by remember { mutableStateOf(renaming ?: "") }
        // close clears both flags; dismiss, Cancel and Save all end with it.
        val close = { adding = false; renaming = null }
        // The title follows adding, so a rename shows "Rename Subject".
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (adding) "Add Subject" else "Rename Subject") },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Subject name") }, singleLine = true) },
            confirmButton = {
                TextButton(enabled = name.isNotBlank(), onClick = {
                    val old = renaming
                    if (old == null) viewModel.addCustomSubject(name.trim(), onError = toast)
                    else viewModel.renameCustomSubject(old, name.trim(), onError = toast)
                    close()
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } }
        )
    }
    // The confirm button deletes and then clears deleting; dismissing or Cancel only clears it.
    deleting?.let { subject ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete $subject?") },
            text = { Text("Its workspace materials and files are deleted too.") },
            confirmButton = { TextButton(onClick = { viewModel.deleteCustomSubject(subject); deleting = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } }
        )
    }
}

/**
 * One library entry: name and progress; tapping opens its info page. Practice, cram and info act
 * on it, and a core item can be hidden or shown again.
 */
@Composable
fun MaterialRow(viewModel: QuizViewModel, item: LibraryMaterialWithStats) {
    // The card tap and the info button both call showInfo. Every action in this row names the item
    // by materialName alone.
    Card(onClick = { viewModel.showInfo(item.materialName) }, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.materialName, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                // The hidden badge's content comes from Folder.hiddenBadge, drawn inside an
                // errorContainer surface.
                if (item.isHidden) {
                    Surface(color = MaterialTheme.colorScheme.errorContainer, shape = MaterialTheme.shapes.extraSmall, content = Folder.hiddenBadge)
                }
                // Only CORE items get this button. It calls the opposite of the current isHidden,
                // so each tap flips the item's state.
                if (item.source == LibrarySource.CORE) {
                    TextButton(onClick = {
                        if (item.isHidden) viewModel.unhideCoreMaterial(item.materialName) else viewModel.hideCoreMaterial(item.materialName)
                    }) { Text(if (item.isHidden) "Unhide" else "Hide") }
                }
            }
            // For subject Cardio with 12 of 40 answered, this reads "Cardio • 12/40 answered".
            Text("${item.subject} • ${item.answeredCount}/${item.questionCount} answered", style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Practice calls startQuiz and the bolt-style icon button calls startCram; their
                // contents come from SubjectFolderIconsAndLabels.
                Button(onClick = { viewModel.startQuiz(item.materialName) }, content = Folder.practiceQuizButtonContent)
                IconButton(onClick = { viewModel.startCram(item.materialName) }, content = Folder.fastCramModeIcon)
                IconButton(onClick = { viewModel.showInfo(item.materialName) }, content = Folder.infoIcon)
            }
        }
    }
}
