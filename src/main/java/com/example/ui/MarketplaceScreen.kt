package com.example.ui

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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.workspace.model.UnifiedWorkspace

/** The marketplace: every listed workspace, to preview, buy or claim, or open when owned. */
@Composable
fun MarketplaceScreen(viewModel: QuizViewModel) {
    val catalog by viewModel.marketplaceCatalog.collectAsStateWithLifecycle()
    // Read so that a purchase redraws the listings' buttons.
    val purchased by viewModel.purchasedWorkspaceIds.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { viewModel.fetchMarketplaceCatalogFromBackend() }

    Scaffold(topBar = {
        BackTopBar("Marketplace", viewModel) {
            TextButton(onClick = { viewModel.navigateTo(Screen.CreatorStudio) }) { Text("Creator Studio") }
        }
    }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(catalog, key = { it.id }) { ws ->
                val owned = ws.id in purchased || viewModel.isWorkspacePurchased(ws.id)
                Card(onClick = { viewModel.navigateTo(Screen.MarketplacePreview(ws.id)) }, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        WorkspaceSummary(ws)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { viewModel.navigateTo(Screen.MarketplacePreview(ws.id)) }) { Text("Preview") }
                            WorkspaceGetButton(viewModel, ws, owned)
                        }
                    }
                }
            }
        }
    }
}

/** A listing's title, author, description, tier and price, contents and moderation state. */
@Composable
internal fun WorkspaceSummary(ws: UnifiedWorkspace) {
    Text(ws.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Text("By ${ws.authorName}", style = MaterialTheme.typography.bodySmall)
    if (ws.description.isNotBlank()) Text(ws.description, style = MaterialTheme.typography.bodySmall)
    Text("${ws.tier.displayName} • ${if (ws.tier.priceNgn == 0L) "FREE" else "₦${ws.tier.priceNgn}"}", color = MaterialTheme.colorScheme.primary)
    Text("${ws.questionCount} questions • ${ws.flashcardCount} cards • ${ws.documentCount} documents", style = MaterialTheme.typography.bodySmall)
    if (ws.isUnderReview || ws.isPaused) Text("Not available: under review", color = MaterialTheme.colorScheme.error)
}

/** Opens an owned workspace; otherwise starts its purchase (or claim, when free). */
@Composable
internal fun WorkspaceGetButton(viewModel: QuizViewModel, ws: UnifiedWorkspace, owned: Boolean) {
    Button(
        onClick = { if (owned) viewModel.openWorkspace(ws) else viewModel.initiateWorkspacePurchase(ws) },
        enabled = owned || ws.canBePurchased
    ) {
        Text(if (owned) "Open" else if (ws.tier.priceNgn == 0L) "Get Free" else "Unlock ₦${ws.tier.priceNgn}")
    }
}

/**
 * The dialog the workspace code raises from any screen beside those the root already shows
 * (purchase, sign-in before a purchase, the restriction notice): a purchased deck's installation
 * progress.
 */
@Composable
fun WorkspaceDialogs(viewModel: QuizViewModel) {
    val ingestion by viewModel.streamIngestionProgress.collectAsStateWithLifecycle()
    ingestion?.let { p ->
        AlertDialog(
            onDismissRequest = { if (p.isComplete || p.errorMessage != null) viewModel.dismissIngestionProgress() },
            title = { Text("Installing ${p.workspaceTitle}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(p.errorMessage ?: p.stage, color = if (p.errorMessage != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                    LinearProgressIndicator(progress = { p.progress }, modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton(onClick = { viewModel.dismissIngestionProgress() }, enabled = p.isComplete || p.errorMessage != null) { Text("Close") }
            }
        )
    }
}
