/*
 * Invokes the optional success callback if provided; the result is null when it is absent.
 */
package com.example.ui.coordinator

internal suspend fun notifyWorkspaceMaterialCreated(
    onSuccess: (() -> Unit)?
) = onSuccess?.invoke()
