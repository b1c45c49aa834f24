/*
 * Renders one quiz question as an interactive card with a header that counts its position, the
 * question text, four lettered options and an optional explanation panel. The card keeps no state
 * of its own. It reads and passes on two shared MutableState holders: a map from question id to
 * chosen option position, and a set of question ids whose results are revealed. Each option's
 * colors and border come from those two holders and from the question's correct letter. Clicks go
 * to optionClickHandler, and the explanation panel appears only while this question's id is in the
 * revealed set.
 */
package com.example.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.QuizQuestion

/**
 * Content for a single authorized question in the marketplace preview screen.
 *
 * @param question the question being displayed.
 * @param index zero-based position of the question in the authorized list.
 * @param authorizedQuestions the full list of authorized questions (for count display).
 * @param selectedAnswers mutable state map of question ID -> selected option index.
 * @param revealedExplanations mutable state set of question IDs whose explanation is shown.
 */
class MarketplacePreviewCardContent(
    private val question: QuizQuestion,
    private val index: Int,
    private val authorizedQuestions: List<QuizQuestion>,
    private val selectedAnswers: MutableState<
            Map<Int, Int>
            >,
    private val revealedExplanations: MutableState<
            Set<Int>
            >,
) {
    /**
     * Renders the full interactive question card.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The outer column pads the card by 16dp and puts 12dp between the header row, the
        // question text, the options block and the explanation.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The index is zero-based, so index 0 in a list of 5 reads "Question 1 of 5". The
                // index is not checked against the list size.
                Text(
                    "Question ${index + 1} of ${authorizedQuestions.size}",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                )
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    QuestionBadge(question)
                }
            }

            Text(
                text = question.question,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
            )

            // Each option's place in this list (0 to 3) is what selectedAnswers stores, while its
            // letter is what gets compared with correctOption.
            val options = listOf(
                "A" to question.optionA,
                "B" to question.optionB,
                "C" to question.optionC,
                "D" to question.optionD
            )
            // Trimming and uppercasing let a stored " b" match "B". Any value other than A to D
            // matches no option, so no option is shown as correct.
            val correct = question.correctOption.trim().uppercase()
            val primaryColor = MaterialTheme.colorScheme.primary
            val surfaceColor = MaterialTheme.colorScheme.surface
            val protectedContainerColor = MaterialTheme.colorScheme.primaryContainer
            val protectedErrorColor = MaterialTheme.colorScheme.errorContainer

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                options.forEachIndexed { optionIndex, (letter, optionText) ->
                    val isSelected = selectedAnswers.value[question.id] == optionIndex
                    val isCorrectOption = letter == correct
                    val showResult = question.id in revealedExplanations.value
                    // The branch order matters. Once results are revealed, the correct option
                    // always gets the fixed tint, whether or not it was chosen. For example, if B
                    // is correct and A was picked: A gets the error tint, B the fixed tint, and C
                    // and D the plain surface.
                    val bgColor = when {
                        showResult && isCorrectOption -> Color(0xFF2E7D32).copy(alpha = 0.2f)
                        showResult && isSelected && !isCorrectOption -> protectedErrorColor.copy(alpha = 0.5f)
                        isSelected -> protectedContainerColor
                        else -> surfaceColor
                    }
                    val tonalShape = RoundedCornerShape(10.dp)
                    // The border marks the chosen option both before and after reveal, on top of
                    // its background color.
                    val borderStroke = if (isSelected) {
                        BorderStroke(1.5.dp, primaryColor)
                    } else null

                    // The handler is rebuilt whenever showResult flips, so a click after reveal
                    // gets the current flag. The two state holders are constructor values, so the
                    // same instances are always passed in.
                    val onOptionClick = remember(showResult, question, optionIndex) {
                        optionClickHandler(showResult, question, optionIndex, selectedAnswers, revealedExplanations)
                    }

                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onOptionClick),
                        shape = tonalShape,
                        color = bgColor,
                        border = borderStroke,
                    ) {
                        OptionContent(
                            letter = letter,
                            text = optionText,
                            showResult = showResult,
                            isCorrect = isCorrectOption,
                            isSelected = isSelected
                        )
                    }
                }
            }

            // Explanation after answering
            if (question.id in revealedExplanations.value) {
                val explanationShape = RoundedCornerShape(10.dp)
                // This checks the revealed set directly rather than the per-option showResult, and
                // it passes the whole question to ExplanationContent.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = explanationShape,
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    ExplanationContent(question)
                }
            }
        }
    }

}
