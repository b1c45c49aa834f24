/*
 * Fills the spotter image state for a question by asking the model with false as the third
 * argument, then retrying with true only when that first result is empty.
 */
package com.example.ui

import androidx.compose.runtime.MutableState
import com.example.data.QuizQuestion

internal suspend fun loadClassExamSpotterImages(
    model: QuizViewModel,
    currentQ: QuizQuestion,
    spotterImages: MutableState<List<String>>
) {
    spotterImages.value = model.getQuestionImages(currentQ.materialName, currentQ.id, false)
    if (spotterImages.value.isEmpty()) {
        spotterImages.value = model.getQuestionImages(currentQ.materialName, currentQ.id, true)
    }
}
