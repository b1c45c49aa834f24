/*
 * Closes the embedded PDF engine when the owning disposable effect leaves composition.
 */
package com.example.ui.reader

import androidx.compose.runtime.DisposableEffectResult

internal class PdfEngineDisposer(private val pdfEngine: EmbeddedPdfEngine) : DisposableEffectResult {
    override fun dispose() {
        pdfEngine.close()
    }
}
