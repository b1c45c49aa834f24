/*
 * Carries a Paystack initialization outcome; optional fields default to null.
 */
package com.example.auth

data class PaystackInitResult(
    val success: Boolean,
    val authorizationUrl: String? = null,
    val reference: String? = null,
    val message: String? = null
)
