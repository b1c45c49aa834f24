/*
 * Passes the exception's localized message to the optional error callback, or a fixed fallback
 * text when that message is null.
 */
package com.example.ui.coordinator

internal suspend fun reportWorkspaceMaterialCreateFailure(
    onError: ((String) -> Unit)?,
    e: Exception
) = onError?.invoke(e.localizedMessage ?: "Failed to create workspace material.")
