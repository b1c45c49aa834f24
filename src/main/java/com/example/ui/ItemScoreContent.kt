/*
 * Draws one scored checklist item as a single row: a status icon and tint picked from the obtained
 * score, the item text over its feedback in a flexible column, and a trailing "obtained/max"
 * label. As a ColumnScope extension it can only be called inside a Column.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Help
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.OsceItemScore

@Composable
internal fun ColumnScope.ItemScoreContent(itemScore: OsceItemScore) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Item Score Point Indicator
        val indicatorIcon = when (itemScore.scoreObtained) {
            // Only the exact values 2 and 1 get their own icons; 0, negatives and anything above 2
            // fall to Cancel, and maxScore is never consulted, so a 2/3 still shows the check.
            2 -> Icons.Default.CheckCircle
            1 -> Icons.Default.Help
            else -> Icons.Default.Cancel
        }
        // Uses the same score cases as the icon, so each icon keeps its colour; change both when
        // blocks together.
        val indicatorTint = when (itemScore.scoreObtained) {
            2 -> MaterialTheme.colorScheme.primary
            1 -> MaterialTheme.colorScheme.tertiary
            else -> MaterialTheme.colorScheme.error
        }

        // With a null description, screen readers skip the icon, and the score is read from the
        // trailing label instead.
        Icon(
            imageVector = indicatorIcon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = indicatorTint
        )

        // weight(1f) gives this column all width left after the icon and score label, so long text
        // wraps instead of pushing the label out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top
        ) {
            // Inline Bolded title/Subject item
            Text(
                text = itemScore.item,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            
            Spacer(modifier = Modifier.height(4.dp))
            
            // Contextual Evaluator feedback
            Text(
                text = itemScore.feedback,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // Summary numeric score label
        Text(
            text = "${itemScore.scoreObtained}/${itemScore.maxScore}",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
