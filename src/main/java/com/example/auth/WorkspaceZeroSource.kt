/*
 * Names the allowed grant source strings. TRANSFERABLE holds three of them and leaves out NONE and
 * LEGACY_6K.
 */
package com.example.auth

object WorkspaceZeroSource {
    const val NONE = "NONE"
    const val LEGACY_6K = "LEGACY_6K"
    const val LEGACY_10K = "LEGACY_10K"
    const val PURCHASE_7500 = "PURCHASE_7500"
    const val ADMIN_GRANT = "ADMIN_GRANT"

    /** Grant sources that are transferable between devices. */
    val TRANSFERABLE: Set<String> = setOf(LEGACY_10K, PURCHASE_7500, ADMIN_GRANT)
}
