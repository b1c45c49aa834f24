/*
 * Passes the exception's message, or a fixed default, to the failure callback.
 */
package com.example.auth

class CancelSubscriptionFailure(
    private val onFailure: (String) -> Unit,
    private val e: Exception
) {
    suspend operator fun invoke(): Unit {
        onFailure(e.message ?: "Failed to cancel subscription.")
    }
}
