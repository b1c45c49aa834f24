/*
 * Maps a sync Result to onComplete: success gives true and a backup message, and failure gives
 * false and the exception's message, shown as "null" when absent.
 */
package com.example.ui.coordinator

internal class SyncResultCoroutine(
    private val res: Result<Any>,
    private val onComplete: (Boolean, String) -> Unit
) {
    suspend operator fun invoke() {
        if (res.isSuccess) {
            onComplete(true, "Flashcards successfully backed up to Google Drive Vault!")
        } else {
            onComplete(false, "Google Drive notice: ${res.exceptionOrNull()?.message}")
        }
    }
}
