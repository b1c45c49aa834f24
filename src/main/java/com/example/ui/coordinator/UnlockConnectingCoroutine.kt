/*
 * Sends a fixed connecting message to onProgress on the caller's dispatcher.
 */
package com.example.ui.coordinator

internal class UnlockConnectingCoroutine(
    private val onProgress: (String) -> Unit
) {
    suspend operator fun invoke() {
        onProgress("Connecting to Maple Core Bucket...")
    }
}
