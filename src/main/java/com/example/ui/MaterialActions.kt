package com.example.ui

import androidx.compose.runtime.MutableState
import com.example.data.MaterialWithStats

// Click handlers of a study material's card, built once per item by the card.

/** Starts the material's quiz with all its questions. */
internal class TakeQuizOnClick(private val viewModel: QuizViewModel, private val item: MaterialWithStats) : () -> Unit {
    override fun invoke() = viewModel.startQuiz(item.materialName)
}

/** Generates (or resumes generating) questions from the material's text under its subject. */
internal class GenerateQuizOnClick(
    private val viewModel: QuizViewModel,
    private val item: MaterialWithStats,
    private val subjectName: String
) : () -> Unit {
    override fun invoke() = viewModel.launchQuizGenerationForMaterial(item.materialName, subjectName, item.isPastQuestion)
}

/** Marks the material for deletion; the list asks for confirmation. */
internal class DeleteMaterialAction(private val item: MaterialWithStats, private val materialToDelete: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        materialToDelete.value = item.materialName
    }
}

/** Opens the related-past-questions search for the material. */
internal class FindPastQuestionsAction(private val viewModel: QuizViewModel, private val item: MaterialWithStats) : () -> Unit {
    override fun invoke() = viewModel.findRelatedPastQuestionsForMaterial(item.materialName, item.subject)
}
