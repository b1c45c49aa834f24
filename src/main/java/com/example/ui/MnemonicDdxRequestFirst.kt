/*
 * Runs one mnemonic and differential request as a coroutine body. It raises the loading flag,
 * clears any old error, then feeds the view model's callback outcome into the shared Compose
 * states.
 */
package com.example.ui

import androidx.compose.runtime.MutableState
import com.example.data.QuizQuestion
import kotlinx.coroutines.CoroutineScope

internal class MnemonicDdxRequestFirst(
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
        // Clearing the error first means a message from an earlier attempt is not shown while the
        // new request loads.
        errorMessage.value = null
        // The loading flag is lowered inside the callback, so it stays raised until the view model
        // reports back.
        viewModel.generateMnemonicAndDdx(question, isCore) { result, err ->
            isLoading.value = false
            // A non-null result wins even if err is also set. Only a null result stores err, which
            // may itself be null.
            if (result != null) {
                cachedMnemonic.value = result
                isExpanded.value = true
            } else {
                errorMessage.value = err
            }
        }
    }
}
