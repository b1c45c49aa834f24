/*
 * Calls the optional success callback, doing nothing when it is null.
 */
package com.example.ui.coordinator

internal class OnSuccessInvoker(private val onSuccess: (() -> Unit)?) {
    suspend fun invoke() {
        onSuccess?.invoke()
    }
}
