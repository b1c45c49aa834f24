/*
 * Invokes the given success callback when called; no other work happens.
 */
package com.example.auth

class CancelSubscriptionSuccess(private val onSuccess: () -> Unit) {
    suspend operator fun invoke(): Unit {
        onSuccess()
    }
}
