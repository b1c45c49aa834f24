/*
 * Invokes the optional success callback when present; the block body means it always returns Unit.
 */
package com.example.ui.coordinator

internal suspend fun notifyFlashcardDeleted(
    onSuccess: (() -> Unit)?
) {
    onSuccess?.invoke()
}
