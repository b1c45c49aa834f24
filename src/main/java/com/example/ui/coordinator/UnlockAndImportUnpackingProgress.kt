package com.example.ui.coordinator

/**
 * Sends a fixed unpacking-stage status message to the progress callback on each call.
 */
internal class UnlockAndImportUnpackingProgress(
    private val onProgress: (String) -> Unit
) {
    operator fun invoke() {
        onProgress("Unpacking and decrypting medical assets...")
    }
}
