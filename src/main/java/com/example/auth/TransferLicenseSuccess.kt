/*
 * Invokes the given success callback, adding no work of its own.
 */
package com.example.auth

class TransferLicenseSuccess(private val onSuccess: () -> Unit) {
    suspend operator fun invoke(): Unit {
        onSuccess()
    }
}
