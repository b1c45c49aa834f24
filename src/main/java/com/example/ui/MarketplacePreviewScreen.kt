package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.QuizQuestion
import com.example.workspace.marketplace.PreviewQuestionInterceptor

/**
 * A marketplace workspace before buying: its listing and the sample questions its author chose
 * (all of them once owned), to answer with the answer and explanation shown; then unlock it.
 */
@Composable
fun MarketplacePreviewScreen(viewModel: QuizViewModel, workspaceId: String) {
    val catalog by viewModel.marketplaceCatalog.collectAsStateWithLifecycle()
    val purchased by viewModel.purchasedWorkspaceIds.collectAsStateWithLifecycle()
    val workspace = catalog.find { it.id == workspaceId }
    val questions by produceState<List<QuizQuestion>?>(null, workspaceId) { value = viewModel.fetchRemoteWorkspacePreview(workspaceId) }
    val owned = workspaceId in purchased || viewModel.isWorkspacePurchased(workspaceId)
    val authorized = remember(questions, workspace, owned) {
        PreviewQuestionInterceptor.create(workspace?.samplePreviewQuestionIds.orEmpty(), owned).filterAuthorizedQuestions(questions.orEmpty())
    }
    // Question id -> chosen option index, and the questions whose result is shown.
    val selectedAnswers = remember(workspaceId) { mutableStateOf(mapOf<Int, Int>()) }
    val revealedExplanations = remember(workspaceId) { mutableStateOf(setOf<Int>()) }

    Scaffold(topBar = { BackTopBar(workspace?.title ?: "Preview", viewModel) }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            workspace?.let { ws ->
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        WorkspaceSummary(ws)
                        WorkspaceGetButton(viewModel, ws, owned)
                    }
                }
            }
            item {
                Text(
                    when {
                        questions == null -> "Loading sample questions…"
                        authorized.isEmpty() -> "No sample questions for this workspace."
                        else -> "Sample questions"
                    }
                )
            }
            itemsIndexed(authorized) { index, question ->
                Card(Modifier.fillMaxWidth()) {
                    with(MarketplacePreviewCardContent(question, index, authorized, selectedAnswers, revealedExplanations)) { invoke() }
                }
            }
        }
    }
}
