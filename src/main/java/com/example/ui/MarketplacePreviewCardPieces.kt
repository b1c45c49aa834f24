package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.QuizQuestion

// The pieces MarketplacePreviewCardContent draws each preview question with.

/** The question's kind (e.g. recall, vignette) and difficulty, in the card's corner. */
@Composable
internal fun QuestionBadge(question: QuizQuestion) {
    Text(
        "${question.type} • ${question.difficulty}".uppercase(),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Choosing an option records it and reveals the result; once the result shows, the answer stays.
 */
internal fun optionClickHandler(
    showResult: Boolean,
    question: QuizQuestion,
    optionIndex: Int,
    selectedAnswers: MutableState<Map<Int, Int>>,
    revealedExplanations: MutableState<Set<Int>>
): () -> Unit = {
    if (!showResult) {
        selectedAnswers.value = selectedAnswers.value + (question.id to optionIndex)
        revealedExplanations.value = revealedExplanations.value + question.id
    }
}

/** One option line; after the reveal it is marked correct or, when chosen wrongly, wrong. */
@Composable
internal fun OptionContent(letter: String, text: String, showResult: Boolean, isCorrect: Boolean, isSelected: Boolean) {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("$letter.", fontWeight = FontWeight.Bold)
        Text(text, modifier = Modifier.weight(1f))
        if (showResult && isCorrect) Text("Correct", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        if (showResult && isSelected && !isCorrect) Text("Wrong", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
    }
}

/** The answer and its explanation, shown once the question is answered. */
@Composable
internal fun ExplanationContent(question: QuizQuestion) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Answer: ${question.correctOption.trim().uppercase()}. ${question.answer}", fontWeight = FontWeight.Bold)
        if (question.explanation.isNotBlank()) Text(question.explanation, style = MaterialTheme.typography.bodySmall)
    }
}
