package com.example.auth

/**
 * The resolved paid-tier state for a single user.
 *
 * `plan` / `status` are the stored plan and lifecycle state. `accessUntil` is
 * the instant until which paid access is granted.
 */
data class SubscriptionGrant(
    /** The plan code. */
    val plan: String = "NONE",
    /** The stored lifecycle state. */
    val status: String = "NONE",
    /** End of the current paid period (epoch millis). */
    val currentPeriodEnd: Long = 0L,
    /** End-of-access instant (epoch millis). 0 = no known paid window. */
    val accessUntil: Long = 0L,
    val autoRenew: Boolean = false,
    /** When the plan was cancelled (epoch millis), 0 if never. */
    val cancelledAt: Long = 0L
)
