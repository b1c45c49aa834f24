package com.example.auth

/**
 * Resolved access for a user: admin flag, workspace-0 ownership and device
 * state, personal vault presence and paid-tier state.
 */
data class ResolvedAccess(
    val isAdmin: Boolean = false,
    val ownsWorkspaceZero: Boolean = false,
    val workspaceZeroSource: String = "NONE",
    val hasWorkspaceZeroOnThisDevice: Boolean = false,
    val workspaceZeroOnOtherDevice: Boolean = false,
    val canMoveWorkspaceZeroHere: Boolean = false,
    val needsFirstDeviceClaim: Boolean = false,
    val registeredDeviceId: String = "",
    val hasPersonalVault: Boolean = false,
    // Paid-tier state (mirrors SubscriptionGrant).
    val subscriptionPlan: String = "NONE",
    val subscriptionStatus: String = "NONE",
    /** End of the current paid period, epoch millis (0 = none). */
    val subscriptionPeriodEnd: Long = 0L,
    /** Epoch millis until which paid access is granted (0 = none). */
    val subscriptionAccessUntil: Long = 0L
)
