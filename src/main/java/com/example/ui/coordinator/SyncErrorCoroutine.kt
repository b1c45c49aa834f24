/*
 * Reports a failed sync to onComplete as false with the exception message, which shows as "null"
 * when the message is absent.
 */
package com.example.ui.coordinator

internal class SyncErrorCoroutine(
    private val onComplete: (Boolean, String) -> Unit,
    private val e: Exception
) {
    suspend operator fun invoke() {
        onComplete(false, "Sync error: ${e.message}")
    }
}
