/*
 * Reports the exception's localized message, or a fallback text, to an optional error callback.
 */
package com.example.ui.coordinator

internal class OnErrorInvoker(
    private val onError: ((String) -> Unit)?,
    private val e: Exception
) {
    suspend fun invoke() {
        onError?.invoke(e.localizedMessage ?: "Failed to save answered exam.")
    }
}
