/*
 * Draws the action buttons at the bottom of a material card and picks one of three layouts. The
 * choice depends on quiz coverage, on whether the material has any questions, and on the width the
 * enclosing box allows. Every "Take Quiz" button shares one test tag per material, and so does
 * every generate button. Click handlers are remembered so they are rebuilt only when their inputs
 * change.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.data.MaterialWithStats

@Composable
internal fun BoxWithConstraintsScope.MaterialCardContent(
    coveragePercent: Int,
    item: MaterialWithStats,
    viewModel: QuizViewModel,
    subjectName: String,
) {
    // Narrow cards stack the two buttons vertically instead of side by side
    var isSmallDevice: Boolean = maxWidth < 340.dp
    // A solved card also needs at least one question, so coverage 100 with questionCount 0 still
    // falls through to the generate layouts.
    var isAllQuestionsSolved: Boolean = coveragePercent >= 100 && item.questionCount > 0
    // Only 1 to 99 counts as in progress and gets a "Resume" label; 0 and 100 or more use
    // "Generate". For example, coverage 50 on a past-question material reads "Resume (Past Q)".
    var isInProgress: Boolean = 1 <= coveragePercent && coveragePercent < 100
    val btnText: String = if (isInProgress) {
        if (item.isPastQuestion) "Resume (Past Q)" else "Resume Quiz"
    } else {
        if (item.isPastQuestion) "Generate Quiz (Past Q)" else "Generate Quiz"
    }
    val tsName: String = item.materialName
    // When every question is solved, only a full-width Take Quiz button is shown and no generate
    // button.
    if (isAllQuestionsSolved) {
        val fullWidth: Modifier = Modifier.fillMaxWidth()
        val btnModifierTsName: Modifier = fullWidth.testTag("take_quiz_workspace_$tsName")
        // Keyed on viewModel and item, so the same handler instance survives recompositions until
        // either of them changes.
        val takeQuizOnClick = remember(viewModel, item) { TakeQuizOnClick(viewModel, item) }
        val takeQuizShape: RoundedCornerShape = RoundedCornerShape(8.dp)
        Button(onClick = takeQuizOnClick, modifier = btnModifierTsName, shape = takeQuizShape) {
            Text("Take Quiz")
        }
    } else if (isSmallDevice && item.questionCount > 0) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            var fullWidth: Modifier = Modifier.fillMaxWidth()
            var btnModifier: Modifier = fullWidth.testTag("generate_quiz_workspace_$tsName")
            val generateQuizOnClick = remember(viewModel, item, subjectName) {
                GenerateQuizOnClick(viewModel, item, subjectName)
            }
            FilledTonalButton(
                onClick = generateQuizOnClick,
                modifier = btnModifier,
                shape = RoundedCornerShape(8.dp),
            ) {
                Text(btnText)
            }
            val takeQuizOnClick = remember(viewModel, item) { TakeQuizOnClick(viewModel, item) }
            // Same tag as in the solved branch, so tests find the Take Quiz button by one name
            // whatever the layout.
            var ts: String = "take_quiz_workspace_$tsName"
            var btnTest: Modifier = Modifier.fillMaxWidth().testTag(ts)
            var shape: RoundedCornerShape = RoundedCornerShape(8.dp)
            Button(onClick = takeQuizOnClick, modifier = btnTest, shape = shape) {
                Text("Take Quiz")
            }
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the generate button all width left after the spacer and the Take
            // Quiz button, which keeps its natural size.
            val generateModifier: Modifier = Modifier.weight(1.0f).testTag("generate_quiz_workspace_$tsName")
            val generateQuizOnClickFunction = remember(viewModel, item, subjectName) {
                GenerateQuizOnClick(viewModel, item, subjectName)
            }
            val generateShape: RoundedCornerShape = RoundedCornerShape(8.dp)
            FilledTonalButton(onClick = generateQuizOnClickFunction, modifier = generateModifier, shape = generateShape) {
                Text(btnText)
            }
            // Take Quiz is offered only when the material has at least one question.
            if (item.questionCount > 0) {
                Spacer(Modifier.width(8.dp))
                val takeQuizOnClickFunction = remember(viewModel, item) { TakeQuizOnClick(viewModel, item) }
                val modifierTakeQuizTestTag: Modifier = Modifier.testTag("take_quiz_workspace_$tsName")
                val takeQuizShape: RoundedCornerShape = RoundedCornerShape(8.dp)
                Button(onClick = takeQuizOnClickFunction, modifier = modifierTakeQuizTestTag, shape = takeQuizShape) {
                    Text("Take Quiz")
                }
            }
        }
    }
}
