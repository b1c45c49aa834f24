/*
 * Runs the optional success callback when given; a null callback means nothing runs.
 */
package com.example.ui.coordinator

internal suspend fun notifyWorkspaceMaterialDeleted(
    onSuccess: (() -> Unit)?
) = onSuccess?.invoke()
