/*
 * Renders the body of one past-question card: a header row with the question number and a material
 * badge, then the question text, its lettered options, an answer box and an optional explanation.
 * It reads only its parameters and holds no state. As a ColumnScope extension it can only be
 * called inside a Column's content.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion

// Card body for one related past question
@Composable
internal fun ColumnScope.PastQuestionCardContent(
    question: WorkspaceQuestion,
    idx: Int,
    material: WorkspaceMaterial
) {
    Column(modifier = Modifier.padding(14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // idx is zero-based, so an idx of 0 is shown as "Past Q #1".
            Text("Past Q #${idx + 1}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            // The question's own material name gets the secondary badge only when it is non-blank
            // and differs from the card's material, ignoring case. For example, "Biology" against
            // "biology" falls to the else branch, which shows "Material: " followed by the card's
            // material name.
            if (question.materialName.isNotBlank() && !question.materialName.equals(material.materialName, ignoreCase = true)) {
                Surface(shape = RoundedCornerShape(4.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
                    Text(question.materialName, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
                }
            } else {
                Surface(shape = RoundedCornerShape(4.dp), color = MaterialTheme.colorScheme.tertiaryContainer) {
                    Text("Material: ${material.materialName}", modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(question.question, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        Text("A) ${question.optionA}", style = MaterialTheme.typography.bodySmall)
        Text("B) ${question.optionB}", style = MaterialTheme.typography.bodySmall)
        // C and D are plain strings and are skipped when blank, so two-option questions show only
        // A and B.
        if (question.optionC.isNotBlank()) Text("C) ${question.optionC}", style = MaterialTheme.typography.bodySmall)
        if (question.optionD.isNotBlank()) Text("D) ${question.optionD}", style = MaterialTheme.typography.bodySmall)
        // E and F are nullable, so they are skipped when null as well as when blank.
        if (!question.optionE.isNullOrBlank()) Text("E) ${question.optionE}", style = MaterialTheme.typography.bodySmall)
        if (!question.optionF.isNullOrBlank()) Text("F) ${question.optionF}", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        Surface(shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.primaryContainer) {
            // The answer box is always drawn, even when the answer is empty.
            Text("Primary Answer / Memory: ${question.answer}", modifier = Modifier.padding(8.dp), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodySmall)
        }
        // The spacer sits inside the check, so a blank explanation leaves no trailing gap.
        if (question.explanation.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text("Explanation: ${question.explanation}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
