/*
 * Renders one scrolling screen with three fixed sections (account and licence, Drive backup,
 * catalogue controls), followed by one card per catalogue subject. Every displayed value is
 * collected from QuizViewModel flows with lifecycle awareness, so the screen only reads state and
 * sends actions back through view-model calls. Results return either through those flows updating
 * or through callbacks that set the local message. That single message is shared by sign-in,
 * subscription cancelling and restore, and it is shown only in the Drive section.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.sync.DriveSyncStatus

/**
 * Account and cloud: Google sign-in, the licence, Google Drive backup (status and manual sync)
 * and the cloud catalogue of question banks (fetch, download, delete).
 */
@Composable
fun CloudSyncScreen(viewModel: QuizViewModel) {
    val context = LocalContext.current
    val auth by viewModel.userAuthState.collectAsStateWithLifecycle()
    val isActivated by viewModel.isCloudSyncActivated.collectAsStateWithLifecycle()
    val isRecurring by viewModel.isRecurringSubscriptionActive.collectAsStateWithLifecycle()
    val driveStatus by viewModel.driveSyncStatus.collectAsStateWithLifecycle()
    val lastBackup by viewModel.lastDriveSyncTimestamp.collectAsStateWithLifecycle()
    val catalog by viewModel.cloudCatalog.collectAsStateWithLifecycle()
    val catalogStatus by viewModel.cloudSyncStatus.collectAsStateWithLifecycle()
    val downloads by viewModel.quizDownloadStates.collectAsStateWithLifecycle()
    // Remembered only for this composition, so it is lost when the screen leaves; whichever
    // callback fires last overwrites it.
    var message by remember { mutableStateOf<String?>(null) }

    Scaffold(topBar = { BackTopBar("Cloud Sync", viewModel) }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each item block is one lazy-list entry, so the account section composes and scrolls
            // as a single unit.
            item {
                Text("Account", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                val user = auth.user
                if (user == null) {
                    Text("Not signed in")
                    // The first callback argument is ignored, and message is set to err
                    // unconditionally, so a null error clears any earlier message.
                    Button(onClick = { viewModel.signInWithGoogle(context) { _, err -> message = err } }) { Text("Sign in with Google") }
                } else {
                    Text("Signed in as ${user.email ?: user.uid}")
                    OutlinedButton(onClick = { viewModel.signOutGoogle() }) { Text("Sign Out") }
                }
                auth.authError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The licence counts as active if any of the three flags is true; for example,
                // local activation alone shows active even when both cloud flags are false, and
                // planType still comes from the auth state.
                val licensed = auth.isPaidInCloud || auth.isActivatedInCloud || isActivated
                Text(if (licensed) "Licence: active (${auth.planType})" else "Licence: not active")
                // The cancel action is offered only while the recurring-subscription flow reports
                // true; success and failure both report through message.
                if (isRecurring) {
                    TextButton(onClick = { viewModel.cancelSubscription({ message = "Subscription cancelled." }, { message = it }) }) {
                        Text("Cancel Subscription")
                    }
                }
            }
            item {
                Text("Google Drive Backup", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(
                    when (val s = driveStatus) {
                        // lastBackup is treated as epoch milliseconds, and any value of 0 or below
                        // reads as never synced; formatting uses the default locale's date-time
                        // style.
                        DriveSyncStatus.Idle -> if (lastBackup > 0) "Last backup: ${java.text.DateFormat.getDateTimeInstance().format(java.util.Date(lastBackup))}" else "Not synced yet"
                        DriveSyncStatus.Syncing -> "Syncing…"
                        is DriveSyncStatus.Success -> s.message
                        is DriveSyncStatus.Error -> s.errorMessage
                        DriveSyncStatus.AbortedDeactivated -> "Sync stopped: this device was deactivated."
                    }
                )
                // Disabled while a sync is in progress, so this button cannot start a second one.
                Button(onClick = { viewModel.triggerManualDriveSync() }, enabled = driveStatus != DriveSyncStatus.Syncing) { Text("Back Up Now") }
                // Held by remember inside a lazy item, so the typed text lasts only while this
                // item stays composed.
                var restoreSubject by remember { mutableStateOf("") }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(restoreSubject, { restoreSubject = it }, Modifier.weight(1f), label = { Text("Subject to restore") }, singleLine = true)
                    // The button is disabled for blank input, so a whitespace-only subject is
                    // never sent, and the value is trimmed before the call.
                    OutlinedButton(onClick = { viewModel.restoreSubjectFromDrive(restoreSubject.trim()) { message = it } }, enabled = restoreSubject.isNotBlank()) { Text("Restore") }
                }
                // Shows the latest message from sign-in, cancelling or restore, not only from
                // restore.
                message?.let { Text(it) }
            }
            item {
                Text("Cloud Catalogue", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Only Loading and Error produce text; every other status shows nothing here.
                when (val s = catalogStatus) {
                    CloudSyncStatus.Loading -> Text("Loading catalogue…")
                    is CloudSyncStatus.Error -> Text(s.message, color = MaterialTheme.colorScheme.error)
                    else -> {}
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { viewModel.fetchCloudCatalog() }) { Text("Refresh Catalogue") }
                    // Bulk download appears only once a catalogue exists and receives the snapshot
                    // collected at this composition.
                    catalog?.let { c -> OutlinedButton(onClick = { viewModel.downloadAllNewCategories(c) }) { Text("Download All New") } }
                }
            }
            // Keyed by subject id so rows keep their identity across refreshes; LazyColumn rejects
            // duplicate keys, so ids must be unique.
            items(catalog?.subjects.orEmpty(), key = { it.id }) { subject ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(subject.name, fontWeight = FontWeight.Bold)
                        // Queried on the view model during composition for each subject, not
                        // collected from a flow.
                        if (viewModel.isEmbeddingsInstalled(subject.id)) Text("Search embeddings installed", style = MaterialTheme.typography.bodySmall)
                        subject.categories.forEach { category ->
                            val installed = viewModel.getInstalledVersion(subject.id, category.id)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(category.name)
                                    Text(
                                        when (val d = downloads["${subject.id}:${category.id}"]) {
                                            DownloadState.Downloading -> "Downloading…"
                                            is DownloadState.Error -> d.message
                                            else -> if (installed > 0) "Installed v$installed of v${category.version}" else "v${category.version}, not installed"
                                        },
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                // An installed version of 0 means not installed; with installed 2
                                // and catalogue version 3, both Download and Delete appear.
                                if (installed < category.version) {
                                    TextButton(onClick = { viewModel.downloadCloudCategory(subject, category) }) { Text("Download") }
                                }
                                // With installed 3 and version 3 only Delete appears; with
                                // installed 0 only Download appears.
                                if (installed > 0) {
                                    TextButton(onClick = { viewModel.deleteCloudCategory(subject.id, category.id, subject.name) }) { Text("Delete") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
