/*
 * Builds one vertically scrolled form where a signed-in author links a payout bank account,
 * publishes a workspace listing and manages their own listings, with an appeal dialog drawn
 * outside the scaffold. Form inputs are local remembered state, while auth, the marketplace
 * catalogue, the author's custom subjects, the declaration flag and payout details come from
 * view-model flows. The bank steps are suspend calls run in the composition's coroutine scope and
 * return a Result. Publishing, unpublishing and appeals report through the shared report callback.
 * All of these outcomes feed the one message line at the top, and the catalogue is fetched when
 * the screen enters composition.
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
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.workspace.model.UnifiedWorkspace
import com.example.workspace.model.WorkspaceTier
import kotlinx.coroutines.launch

/**
 * For authors: the payout bank account, the copyright declaration, publishing a workspace made of
 * their subjects, and their listings (unpublish, or appeal a listing under review).
 */
@Composable
fun CreatorStudioScreen(viewModel: QuizViewModel) {
    val auth by viewModel.userAuthState.collectAsStateWithLifecycle()
    val catalog by viewModel.marketplaceCatalog.collectAsStateWithLifecycle()
    val subjects by viewModel.customSubjects.collectAsStateWithLifecycle()
    val dmcaAccepted by viewModel.creatorDmcaAccepted.collectAsStateWithLifecycle()
    val subaccount by viewModel.creatorSubaccountCode.collectAsStateWithLifecycle()
    val payoutName by viewModel.creatorAccountName.collectAsStateWithLifecycle()
    // Tied to this composition, so leaving the screen cancels any bank call still running.
    val scope = rememberCoroutineScope()
    var bankName by remember { mutableStateOf("") }
    var bankCode by remember { mutableStateOf("") }
    var accountNumber by remember { mutableStateOf("") }
    var accountName by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var tier by remember { mutableStateOf(WorkspaceTier.STARTER) }
    // Holds an immutable set that is replaced on each toggle, so the state change is observed.
    var chosenSubjects by remember { mutableStateOf(setOf<String>()) }
    // A non-null value opens the appeal dialog for that listing.
    var appealing by remember { mutableStateOf<UnifiedWorkspace?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    val uid = auth.user?.uid
    // When signed out, uid is null and the list is always empty; the filter reruns on every
    // recomposition.
    val mine = catalog.filter { uid != null && it.authorId == uid }
    // The success flag is ignored, so successes and failures both just show their message.
    val report: (Boolean, String) -> Unit = { _, msg -> message = msg }
    // Keyed on Unit, so it runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { viewModel.fetchMarketplaceCatalogFromBackend() }

    Scaffold(topBar = { BackTopBar("Creator Studio", viewModel) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (uid == null) Text("Sign in (Cloud Sync) to publish under your account.", color = MaterialTheme.colorScheme.error)
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

            Text("Payout Account", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // A blank subaccount code means no payout account is shown as linked.
            if (subaccount.isNotBlank()) Text("Payouts go to $payoutName ($subaccount)")
            OutlinedTextField(bankName, { bankName = it }, Modifier.fillMaxWidth(), label = { Text("Bank name") }, singleLine = true)
            OutlinedTextField(bankCode, { bankCode = it }, Modifier.fillMaxWidth(), label = { Text("Bank code") }, singleLine = true)
            // Non-digits are dropped as typed; for example, "01-23 4" becomes "01234".
            OutlinedTextField(accountNumber, { accountNumber = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Account number") }, singleLine = true)
            // accountName is set only by a successful verification below.
            if (accountName.isNotBlank()) Text("Account name: $accountName")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    scope.launch {
                        // On success the resolved name fills accountName, which enables Link
                        // Account; on failure the exception message is shown, and a null message
                        // clears the line.
                        viewModel.resolveNigerianBankAccount(bankCode, accountNumber)
                            .onSuccess { accountName = it }.onFailure { message = it.message }
                    }
                }, enabled = bankCode.isNotBlank() && accountNumber.isNotBlank()) { Text("Verify Account") }
                // Enabled only once a name is present and passes the current bank fields together
                // with that name.
                Button(onClick = {
                    scope.launch {
                        viewModel.createAndLinkPaystackSubaccount(bankName, bankCode, accountNumber, accountName)
                            .onSuccess { message = "Payout account linked." }.onFailure { message = it.message }
                    }
                }, enabled = accountName.isNotBlank()) { Text("Link Account") }
            }

            Text("Publish a Workspace", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
            OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
            Text("Price")
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // A priceNgn of 0 is labelled Free; any other value is shown with the naira sign.
                WorkspaceTier.entries.forEach { t -> FilterChip(tier == t, { tier = t }, { Text(if (t.priceNgn == 0L) "Free" else "₦${t.priceNgn}") }) }
            }
            Text("Subjects")
            subjects.forEach { s ->
                FilterChip(s in chosenSubjects, { chosenSubjects = if (s in chosenSubjects) chosenSubjects - s else chosenSubjects + s }, { Text(s) })
            }
            // The declaration is stored through the view model rather than locally, and Publish is
            // enabled by title and subjects alone.
            FilterChip(dmcaAccepted, { viewModel.setCreatorDmcaAccepted(!dmcaAccepted) }, {
                Text("I own or may share this content (DMCA & medical copyright declaration)")
            })
            // The id joins uid, or "anonymous", with the current milliseconds; for example, uid
            // "u1" at 123 ms gives "ws_u1_123". Title and description are trimmed, and subjects
            // follow the set's order.
            Button(onClick = {
                val ws = UnifiedWorkspace(
                    id = "ws_${uid ?: "anonymous"}_${System.currentTimeMillis()}",
                    title = title.trim(),
                    description = description.trim(),
                    authorId = uid ?: "",
                    authorName = viewModel.getEffectiveDisplayName(),
                    tier = tier,
                    subjects = chosenSubjects.toList()
                )
                viewModel.publishWorkspaceListing(ws, report)
            }, enabled = title.isNotBlank() && chosenSubjects.isNotEmpty()) { Text("Publish") }

            Text("My Listings", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            if (mine.isEmpty()) Text("Nothing published yet.")
            mine.forEach { ws ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        WorkspaceSummary(ws)
                        // flagCount is shown as-is, with no threshold applied here.
                        Text("${ws.flagCount} report(s)", style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { viewModel.unpublishWorkspaceListing(ws.id, report) }) { Text("Unpublish") }
                            // Appeal is offered only for listings under review and opens the
                            // dialog by setting appealing.
                            if (ws.isUnderReview) OutlinedButton(onClick = { appealing = ws }) { Text("Appeal") }
                        }
                    }
                }
            }
        }
    }

    // Composed after the Scaffold so it overlays the screen; its remembered fields leave
    // composition when appealing is null, so they start empty on each opening.
    appealing?.let { ws ->
        var citations by remember { mutableStateOf("") }
        var rationale by remember { mutableStateOf("") }
        // Dismissing or cancelling clears appealing, which closes the dialog without submitting.
        AlertDialog(
            onDismissRequest = { appealing = null },
            title = { Text("Appeal: ${ws.title}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Submit requires both fields to be non-blank, closes the dialog first, then
                    // sends the untrimmed text.
                    OutlinedTextField(citations, { citations = it }, label = { Text("Citations") })
                    OutlinedTextField(rationale, { rationale = it }, label = { Text("Clinical rationale") })
                }
            },
            confirmButton = {
                TextButton(enabled = citations.isNotBlank() && rationale.isNotBlank(), onClick = {
                    appealing = null
                    viewModel.submitCreatorAppeal(ws.id, citations, rationale, report)
                }) { Text("Submit") }
            },
            dismissButton = { TextButton(onClick = { appealing = null }) { Text("Cancel") } }
        )
    }
}
