/*
 * Starts a mnemonic and differential request for the given question and core flag. It writes
 * loading, error, cached text and expansion into caller-owned Compose states.
 */
package com.example.ui

import androidx.compose.runtime.MutableState
import com.example.data.QuizQuestion
import kotlinx.coroutines.CoroutineScope

internal class MnemonicDdxRequestSecond(
    private val viewModel: QuizViewModel,
    private val question: QuizQuestion,
    private val isCore: Boolean,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val cachedMnemonic: MutableState<String>,
    private val isExpanded: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        isLoading.value = true
        errorMessage.value = null
        viewModel.generateMnemonicAndDdx(question, isCore) { result, err ->
            isLoading.value = false
            if (result != null) {
                cachedMnemonic.value = result
                // The section expands only on success, so a failure leaves it collapsed and shows
                // errorMessage instead.
                isExpanded.value = true
            } else {
                errorMessage.value = err
            }
        }
    }
}
