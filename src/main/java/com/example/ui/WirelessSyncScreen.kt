/*
 * Builds the Wi-Fi sharing screen from eight view-model flows plus local selection and error
 * state. The selection holds material names and feeds both share buttons. One button hands the
 * view model BundleItem records and the other a plain name list. While isSharing is true, the send
 * section is replaced by a stop control. The receive section starts a scan and lists the
 * discovered senders keyed by IP. Each sender's card offers a .meddeck download that reports
 * errors into meddeckError, which is shown with the other status lines at the top.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.example.data.MaterialWithStats
import com.example.sync.BundleItem
import com.example.sync.DiscoveredSender

/**
 * Wi-Fi sharing: pick quizzes and share them from this device (as a quiz bundle or a .meddeck
 * package), or scan the network for devices that share and import from one of them.
 */
@Composable
fun WirelessSyncScreen(viewModel: QuizViewModel, shareMaterialName: String?) {
    val materials by viewModel.allMaterials.collectAsStateWithLifecycle()
    val localIp by viewModel.localIp.collectAsStateWithLifecycle()
    val isSharing by viewModel.isSharing.collectAsStateWithLifecycle()
    val sharingName by viewModel.sharingMaterialName.collectAsStateWithLifecycle()
    val senders by viewModel.discoveredSenders.collectAsStateWithLifecycle()
    val isScanning by viewModel.isScanning.collectAsStateWithLifecycle()
    val progress by viewModel.syncProgress.collectAsStateWithLifecycle()
    val meddeckStatus by viewModel.meddeckOperationStatus.collectAsStateWithLifecycle()
    // A screen opened for one material starts with it chosen.
    var selected by remember(shareMaterialName) { mutableStateOf(setOfNotNull(shareMaterialName)) }
    // Only the .meddeck receive callback assigns this value. Each download replaces it, so a later
    // callback with a null error removes the red line.
    var meddeckError by remember { mutableStateOf<String?>(null) }
    // LaunchedEffect(Unit) runs once when the screen enters composition, so the address is
    // refreshed on each visit and not on every recomposition.
    LaunchedEffect(Unit) { viewModel.refreshLocalIp() }

    Scaffold(topBar = { BackTopBar("Wi-Fi Sharing", viewModel) }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                // A null address shows the fallback text instead of an empty line.
                Text("This device: ${localIp ?: "no Wi-Fi address"}")
                // Each status line is composed only while its value is non-null.
                progress?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                meddeckStatus?.let { Text(it) }
                meddeckError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            // While sharing, the material list and share buttons are not composed. The selection
            // stays in state but cannot be changed until sharing stops.
            if (isSharing) {
                item {
                    // A null name leaves just the "Sharing: " prefix.
                    Text("Sharing: ${sharingName ?: ""}", fontWeight = FontWeight.Bold)
                    Button(onClick = { viewModel.stopSharing() }) { Text("Stop Sharing") }
                }
            } else {
                item { Text("Send", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
                // Rows are keyed by material name, and the selection holds names too, so a checked
                // row stays checked when the list reorders.
                items(
                    count = materials.size,
                    key = ItemKeyLambda({ _, item -> (item as MaterialWithStats).materialName }, materials),
                    contentType = ItemTypeLambda(materials)
                ) { index ->
                    val m = materials[index]
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each toggle builds a new immutable set with the name added or removed.
                        // Assigning that new set is what triggers recomposition.
                        Checkbox(checked = m.materialName in selected, onCheckedChange = {
                            selected = if (it) selected + m.materialName else selected - m.materialName
                        })
                        // The row shows a formatted name, but selection and sharing use the raw
                        // materialName.
                        Text(viewModel.formatDisplayName(m.materialName))
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The bundle holds only the selected names found in the current materials,
                        // each with its subject and past-question flag. The .meddeck button sends
                        // the whole selection set as it stands.
                        Button(enabled = selected.isNotEmpty(), onClick = {
                            viewModel.startSharingBundle(materials.filter { it.materialName in selected }
                                .map { BundleItem(it.materialName, it.subject, it.isPastQuestion) })
                        }) { Text("Share Wirelessly") }
                        OutlinedButton(enabled = selected.isNotEmpty(), onClick = { viewModel.startMeddeckP2pServer(selected.toList()) }) {
                            Text("Share as .meddeck")
                        }
                    }
                }
            }
            item {
                Text("Receive", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // The button is disabled while scanning, so a second scan cannot be started from
                // here.
                Button(onClick = { viewModel.startScanning() }, enabled = !isScanning) {
                    Text(if (isScanning) "Scanning…" else "Scan for Senders")
                }
            }
            // Senders are keyed by IP address, the same value later passed to the .meddeck
            // download.
            items(
                count = senders.size,
                key = WirelessSyncScreenItemKey({ (it as DiscoveredSender).ip }, senders),
                contentType = WirelessSyncScreenItemContentType(WirelessSyncScreenDefaultContentType, senders)
            ) { index ->
                val sender = senders[index]
                Card(Modifier.fillMaxWidth()) {
                    WirelessSyncScreenCardContent(viewModel, sender)
                    // The callback's first argument is ignored; only the error value is stored.
                    TextButton(onClick = { viewModel.downloadAndImportP2pMeddeck(sender.ip) { _, err -> meddeckError = err } }) {
                        Text("Receive as .meddeck")
                    }
                }
            }
        }
    }
}
