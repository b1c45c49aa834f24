/*
 * Reports a failed deck download as false, using "Network error" when the exception has no
 * localized message.
 */
package com.example.ui.coordinator

internal class UnlockAndImportFailureCompletion(
    private val onComplete: (Boolean, String) -> Unit,
    private val e: Exception
) {
    operator fun invoke() {
        onComplete(false, "Failed to download deck: ${e.localizedMessage ?: "Network error"}")
    }
}
