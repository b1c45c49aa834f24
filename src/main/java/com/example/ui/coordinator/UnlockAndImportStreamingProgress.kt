/*
 * Sends a fixed streaming-stage status message to the progress callback on each call.
 */
package com.example.ui.coordinator

internal class UnlockAndImportStreamingProgress(
    private val onProgress: (String) -> Unit
) {
    operator fun invoke() {
        onProgress("Streaming .meddeck study package from cloud...")
    }
}
