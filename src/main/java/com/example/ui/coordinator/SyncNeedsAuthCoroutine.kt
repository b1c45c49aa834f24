/*
 * Tells onComplete, with false, that the sync could not run because Google Drive authorization is
 * needed.
 */
package com.example.ui.coordinator

internal class SyncNeedsAuthCoroutine(
    private val onComplete: (Boolean, String) -> Unit
) {
    suspend operator fun invoke() {
        onComplete(false, "Google Drive authorization needed. Please sign in with Google.")
    }
}
