/*
 * Carries a message, a daily-limit flag and a retry delay, defaulting to false and zero.
 */
package com.example.rag

class GeminiRateLimitException(
    message: String,
    val isDailyLimit: Boolean = false,
    val retryAfterSeconds: Int = 0
) : Exception(message)
