/*
 * Immutable data class holding an account's admin flag, grants, version and update time.
 */
package com.example.auth

/**
 * With no arguments, this yields version 0, non-admin, default-constructed grants and updatedAt 0.
 */
data class AccountEntitlements(
    val version: Int = 0,
    val admin: Boolean = false,
    val workspaceZero: WorkspaceZeroGrant = WorkspaceZeroGrant(),
    val subscription: SubscriptionGrant = SubscriptionGrant(),
    val updatedAt: Long = 0L,
)
