/*
 * Renders the body of one sender card as a single row: a phone icon, a text column with the
 * sender's device name, formatted quiz name and subject, and a Connect button. The sender supplies
 * the text to show. The view model formats the quiz name and is passed, together with the sender,
 * to the button's click handler.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.sync.DiscoveredSender

// Card body for one discovered sender: device info on the left, action button on the right.
@Composable
internal fun ColumnScope.WirelessSyncScreenCardContent(
    viewModel: QuizViewModel,
    sender: DiscoveredSender
) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // contentDescription is null, so accessibility services treat the icon as decorative and
        // the device name below gives the spoken label.
        Icon(
            imageVector = Icons.Default.PhoneAndroid,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.width(16.dp))
        // weight(1f) gives this column all the width left after the icon, spacer and button, which
        // keeps the button at the right edge whatever the text length.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = sender.deviceName,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = "Quiz: " + viewModel.formatDisplayName(sender.quizName),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = "Subject: " + sender.subject,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // remember is keyed on viewModel and sender, so the handler is built once per pair and
        // reused across recompositions, and a new one is built only when either input changes.
        Button(
            onClick = remember(viewModel, sender) { WirelessSyncScreenOnClick(viewModel, sender) },
            shape = RoundedCornerShape(8.dp)
        ) {
            Text("Connect")
        }
    }
}
