package com.example.auth

/**
 * Workspace-zero grant record; `source` holds one of the
 * [WorkspaceZeroSource] values ("NONE" when inactive).
 */
data class WorkspaceZeroGrant(
    val active: Boolean = false,
    val source: String = "NONE",
    val deviceId: String = "",
    val grantedAt: Long = 0L,
    val deviceClaimedAt: Long = 0L
)
