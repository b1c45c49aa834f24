/*
 * Renders the body of one study-material card as a Compose content lambda. It draws a header with
 * the document name and a delete button, then a row with a kind badge and a coverage badge, a
 * question-count line, an embedded MaterialCardContent section and action buttons. Click handling
 * is passed to separate action classes (DeleteMaterialAction, OpenMaterialAction,
 * FindPastQuestionsAction) built from the captured constructor values, not written as inline
 * lambdas. Past-question items get a different badge color and no related-past-questions button.
 */
package com.example.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.MaterialWithStats

/**
 * The class implements a composable function type over ColumnScope, so an instance can be passed
 * directly where card content is expected. Item, coveragePercent and the other values are fixed at
 * construction, so showing new values needs a new instance. materialToDelete is shared state
 * handed to the delete action, so its owner decides what a deletion request leads to.
 */
class StudyMaterialItemColumnContent(private val item: MaterialWithStats, private val viewModel: QuizViewModel, private val context: Context, private val subjectName: String, private val materialToDelete: MutableState<String?>, private val coveragePercent: Int) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // The incoming cardScope is never used; all content sits in a new full-width Column with
        // 16 dp padding.
        Column(Modifier.fillMaxWidth().padding(16f.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Giving the name block weight(1f) lets it take the width left over after the
                // delete button, so the button keeps its place at the end even when the name is
                // long.
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    androidx.compose.material3.Icon(imageVector = Icons.Filled.PictureAsPdf, contentDescription = "PDF Icon", modifier = Modifier.size(28f.dp), tint = MaterialTheme.colorScheme.tertiary)
                    androidx.compose.foundation.layout.Spacer(Modifier.width(12f.dp))
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        androidx.compose.material3.Text(text = item.materialName, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Row(Modifier.padding(top = 2f.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            androidx.compose.material3.Icon(imageVector = Icons.Filled.CheckCircle, contentDescription = "Workspace item", modifier = Modifier.size(14f.dp), tint = Color(4283215696L))
                            androidx.compose.foundation.layout.Spacer(Modifier.width(4f.dp))
                            androidx.compose.material3.Text(text = "Workspace Document \u2022 Ready", color = Color(4283215696L), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                // The test tag appends materialName, so the tags are unique per card only when
                // material names are unique.
                IconButton(onClick = DeleteMaterialAction(item, materialToDelete), modifier = Modifier.testTag("delete_workspace_doc_" + item.materialName)) {
                    ComposableSingletons.StudyMaterialCardButtonContent.deleteDocumentIcon()
                }
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(10f.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                val kindBadgeShape = RoundedCornerShape(6f.dp)
                // Past-question items use secondaryContainer and all others use tertiaryContainer;
                // PastQuestionContent draws the badge's inner content from the same item.
                val kindBadgeColor = if (item.isPastQuestion) {
                    MaterialTheme.colorScheme.secondaryContainer
                } else {
                    MaterialTheme.colorScheme.tertiaryContainer
                }
                Surface(shape = kindBadgeShape, color = kindBadgeColor) {
                    PastQuestionContent(item)
                }
                val shape = RoundedCornerShape(6f.dp)
                // The first matching branch wins. 100 or more gives the fixed status color at 15%
                // alpha, 1 to 99 gives primary at 12% alpha, and 0 or below gives surfaceVariant.
                // For example, 45 falls into the primary branch and 100 takes the first branch.
                val color = when {
                    coveragePercent >= 100 -> Color(4283215696L).copy(alpha = 0.15f)
                    coveragePercent > 0 -> MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                    else -> MaterialTheme.colorScheme.surfaceVariant
                }
                Surface(shape = shape, color = color) {
                    CoverageContent(coveragePercent)
                }
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(6f.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The same questionCount > 0 test picks the icon, tint, text and text color, so
                // all four always agree. For example, a count of 12 shows a check icon with "12
                // Questions Generated", and 0 shows an outlined circle with "No quiz generated
                // yet".
                val imageVector = if (item.questionCount > 0) {
                    Icons.Filled.CheckCircle
                } else {
                    Icons.Filled.RadioButtonUnchecked
                }
                val tint = if (item.questionCount > 0) {
                    Color(4283215696L)
                } else {
                    MaterialTheme.colorScheme.outline
                }
                androidx.compose.material3.Icon(imageVector = imageVector, contentDescription = null, modifier = Modifier.size(15f.dp), tint = tint)
                androidx.compose.foundation.layout.Spacer(Modifier.width(6f.dp))
                val text = if (item.questionCount > 0) {
                    "${item.questionCount} Questions Generated"
                } else {
                    "No quiz generated yet"
                }
                val questionCountColor = if (item.questionCount > 0) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                androidx.compose.material3.Text(text = text, color = questionCountColor, style = MaterialTheme.typography.bodySmall)
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(12f.dp))
            // MaterialCardContent is given the same coveragePercent as the badge above, so both
            // always reflect one value, along with the view model and subject name.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                MaterialCardContent(coveragePercent, item, viewModel, subjectName)
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(8f.dp))
            val readButtonShape = RoundedCornerShape(8f.dp)
            // The read action is the only one given the Android context, alongside the item, view
            // model and subject name.
            androidx.compose.material3.OutlinedButton(onClick = OpenMaterialAction(item, viewModel, context, subjectName), modifier = Modifier.fillMaxWidth().testTag("read_workspace_pdf_btn_" + item.materialName), shape = readButtonShape) {
                ComposableSingletons.StudyMaterialCardButtonContent.readPdfLabel()
            }
            // The related-past-questions button appears only for items that are not past
            // questions. Its action gets the view model and the item but not the subject name.
            if (!item.isPastQuestion) {
                androidx.compose.foundation.layout.Spacer(Modifier.height(8f.dp))
                val colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.secondary)
                val shape = RoundedCornerShape(8f.dp)
                androidx.compose.material3.OutlinedButton(onClick = FindPastQuestionsAction(viewModel, item), modifier = Modifier.fillMaxWidth().testTag("find_related_past_q_" + item.materialName), shape = shape, colors = colors) {
                    ComposableSingletons.StudyMaterialCardButtonContent.findRelatedPastQuestionsLabel()
                }
            }
        }
    }
}
