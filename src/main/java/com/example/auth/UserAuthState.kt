/*
 * Holds an immutable snapshot of a user's sign-in, device, subscription and entitlement state.
 * Every field has a default, so an empty instance describes a signed-out, unpaid user, and changes
 * are made by copying.
 */
package com.example.auth

import com.google.firebase.auth.FirebaseUser

data class UserAuthState(
    val user: FirebaseUser? = null,
    val isPaidInCloud: Boolean = false,
    val isActivatedInCloud: Boolean = false,
    val isAuthLoading: Boolean = false,
    val authError: String? = null,
    val activeDeviceId: String? = null,
    val isDeactivatedByOtherDevice: Boolean = false,
    val isOfflineGraceExpired: Boolean = false,
    val subscriptionStatus: String = "NONE",
    val planType: String = "NONE",
    val currentPeriodEnd: Long = 0L,
    val licenseType: String = "NONE",
    val isLegacy10k: Boolean = false,
    val isManualAccount: Boolean = false,
    val hasActiveWorkspace: Boolean = false,
    val isAdmin: Boolean = false,
    val purchasedWorkspaces: List<String> = emptyList(),
    val hasOfficialPreciousAccess: Boolean = false,
    val entitlementsLoaded: Boolean = false,
    val access: ResolvedAccess = ResolvedAccess()
) {
    /**
     * Computed on each read. Plan and status match case-insensitively, but licenseType is compared
     * exactly. An active workspace with plan "yearly" and status "Cancelled" yields true, while
     * plan "NONE" yields false.
     */
    val isRecurringSub: Boolean
        get() = hasActiveWorkspace && 
                (planType.equals("MONTHLY", true) || planType.equals("YEARLY", true) || planType.equals("ANNUAL", true)) &&
                (subscriptionStatus.equals("ACTIVE", true) || subscriptionStatus.equals("TRIALING", true) || subscriptionStatus.equals("CANCELLED", true)) &&
                licenseType != "ADMIN_LIFETIME"
}
