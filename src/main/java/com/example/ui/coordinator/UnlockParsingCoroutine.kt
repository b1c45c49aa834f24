/*
 * Sends a fixed parsing message to onProgress on the caller's dispatcher.
 */
package com.example.ui.coordinator

internal class UnlockParsingCoroutine(
    private val onProgress: (String) -> Unit
) {
    suspend operator fun invoke() {
        onProgress("Parsing full question bank...")
    }
}
