/*
 * Calls the optional completion callback with false; the result is null when no callback is given.
 */
package com.example.ui.coordinator

internal suspend fun notifyWorkspaceDeletionFailed(
    onComplete: ((Boolean) -> Unit)?
) = onComplete?.invoke(false)
