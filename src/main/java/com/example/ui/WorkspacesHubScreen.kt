/*
 * Two screens over the view model's workspace flows. WorkspacesHubScreen refreshes the workspace
 * list when it enters composition and lists each workspace as a card that opens it. Two chips on
 * that screen set the scope that AI search reads. WorkspaceStudyScreen takes its materials from
 * the library flow for "core_precious", or otherwise from a repository flow built for the given
 * id. A local flag guards its report dialog. Both screens hand every change to the view model and
 * redraw from its flows, and both treat the ids "core_precious" and "user_vault_personal"
 * specially.
 */
package com.example.ui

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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.QuizRepositoryUnifiedMaterialsFlow
import com.example.workspace.model.RagScope
import com.example.ui.workspace.exploreMarketplaceLabel
import com.example.ui.workspace.folderSpecialIcon
import com.example.ui.workspace.storefrontIcon

/**
 * The workspaces the user has (core bank, personal workspace, bought and authored decks): open
 * one, delete a bought one, choose which workspaces AI search reads, or go to the marketplace.
 */
@Composable
fun WorkspacesHubScreen(viewModel: QuizViewModel) {
    val workspaces by viewModel.availableWorkspaces.collectAsStateWithLifecycle()
    val activeId by viewModel.activeWorkspaceId.collectAsStateWithLifecycle()
    val scope by viewModel.activeRagScope.collectAsStateWithLifecycle()
    // LaunchedEffect(Unit) refreshes the list once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refreshAvailableWorkspaces() }

    Scaffold(topBar = { BackTopBar("Workspaces", viewModel) }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                // The icon and label are composable lambdas invoked inside the button's row, with
                // a spacer between them.
                OutlinedButton(onClick = { viewModel.navigateTo(Screen.Marketplace) }) {
                    storefrontIcon()
                    Spacer(Modifier.width(8.dp))
                    exploreMarketplaceLabel()
                }
            }
            item {
                Text("AI search reads", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip's selected state comes from the scope's type, so at most one chip
                    // is highlighted. The Isolated scope is built with activeId as it is at the
                    // moment of the click.
                    FilterChip(scope is RagScope.Global, { viewModel.setRagScope(RagScope.Global) }, { Text("All workspaces") })
                    FilterChip(scope is RagScope.Isolated, { viewModel.setRagScope(RagScope.Isolated(activeId)) }, { Text("Active workspace") })
                }
            }
            // Cards are keyed by workspace id, so each card stays tied to its workspace when the
            // list changes.
            items(workspaces, key = { it.id }) { ws ->
                Card(onClick = { viewModel.openWorkspace(ws) }, modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        folderSpecialIcon()
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            // The active marker comes from comparing each card's id with activeId.
                            Text(ws.title + if (ws.id == activeId) " (active)" else "", fontWeight = FontWeight.Bold)
                            Text("${ws.questionCount} questions • ${ws.documentCount} documents", style = MaterialTheme.typography.bodySmall)
                        }
                        // The core bank and the personal vault get no Delete button; every other
                        // workspace does.
                        if (ws.id != "core_precious" && ws.id != "user_vault_personal") {
                            TextButton(onClick = { viewModel.deleteWorkspace(ws.id) }) { Text("Delete") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One workspace's materials, with a switcher in the top bar to another workspace or the
 * marketplace, and (for a bought deck) a report of an inaccuracy to its author.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkspaceStudyScreen(viewModel: QuizViewModel, workspaceId: String) {
    val workspaces by viewModel.availableWorkspaces.collectAsStateWithLifecycle()
    val active by viewModel.activeWorkspace.collectAsStateWithLifecycle()
    val library by viewModel.libraryMaterials.collectAsStateWithLifecycle()
    // The switcher menu, the report dialog and the last report reply are all local to this screen.
    var switcherOpen by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // The core bank is the whole core library; any other workspace holds the materials filed under it.
    val filed by remember(workspaceId) {
        // remember(workspaceId) builds the flow once per id, so recompositions reuse it and
        // collection restarts only when the id changes. An empty list is shown until the first
        // emission.
        QuizRepositoryUnifiedMaterialsFlow(viewModel.repository.getWorkspaceMaterialsWithStatsByWorkspaceFlow(workspaceId))
    }.collectAsStateWithLifecycle(emptyList())
    // Both flows are collected either way; only the choice of which one to show depends on the id.
    val materials = if (workspaceId == "core_precious") library else filed

    Scaffold(topBar = {
        TopAppBar(
            title = {
                Box {
                    TextButton(onClick = { switcherOpen = true }) {
                        folderSpecialIcon()
                        Spacer(Modifier.width(8.dp))
                        Text(active.title, maxLines = 1)
                    }
                    // Each menu item closes the menu before calling the view model.
                    DropdownMenu(expanded = switcherOpen, onDismissRequest = { switcherOpen = false }) {
                        workspaces.forEach { ws ->
                            DropdownMenuItem(text = { Text(ws.title) }, leadingIcon = folderSpecialIcon,
                                onClick = { switcherOpen = false; viewModel.openWorkspace(ws) })
                        }
                        DropdownMenuItem(text = exploreMarketplaceLabel, leadingIcon = storefrontIcon,
                            onClick = { switcherOpen = false; viewModel.navigateTo(Screen.Marketplace) })
                    }
                }
            },
            navigationIcon = {
                IconButton(onClick = { viewModel.navigateBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            }
        )
    }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                if (active.description.isNotBlank()) Text(active.description, style = MaterialTheme.typography.bodySmall)
                // The report button appears only for workspaces that are not official and are not
                // the personal vault.
                if (!active.isOfficial && workspaceId != "user_vault_personal") {
                    TextButton(onClick = { reporting = true }) { Text("Report an Inaccuracy") }
                }
                // The message holds the reply text passed back by reportWorkspaceInaccuracy.
                message?.let { Text(it) }
            }
            if (materials.isEmpty()) item { Text("No materials in this workspace yet.") }
            // This uses the same source-plus-name key as the subject material list.
            items(materials, key = { it.source.name + it.materialName }) { MaterialRow(viewModel, it) }
        }
    }

    // Reason and details are remembered inside this block, so closing the dialog discards them and
    // the next report starts blank.
    if (reporting) {
        var reason by remember { mutableStateOf("") }
        var details by remember { mutableStateOf("") }
        // Send is enabled only with a non-blank reason. It closes the dialog before reporting, so
        // the reply shows in message on the screen; the callback's first argument is ignored.
        AlertDialog(
            onDismissRequest = { reporting = false },
            title = { Text("Report an Inaccuracy") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(reason, { reason = it }, label = { Text("Reason") }, singleLine = true)
                    OutlinedTextField(details, { details = it }, label = { Text("Details") })
                }
            },
            confirmButton = {
                TextButton(enabled = reason.isNotBlank(), onClick = {
                    reporting = false
                    viewModel.reportWorkspaceInaccuracy(workspaceId, reason, details) { _, msg -> message = msg }
                }) { Text("Send") }
            },
            dismissButton = { TextButton(onClick = { reporting = false }) { Text("Cancel") } }
        )
    }
}
