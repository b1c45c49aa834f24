/*
 * Compose disposal hook that clears the view model's import state when the effect leaves
 * composition.
 */
package com.example.ui

import androidx.compose.runtime.DisposableEffectResult

class ImportStateDisposableEffect(private val viewModel: QuizViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.clearImportState()
    }
}
