/*
 * Defines four workspace tiers, each with a naira price, display text and a minimum subject count,
 * and maps any price back to a tier.
 */
package com.example.workspace.model

/**
 * Represents the tiers of Workspaces.
 */
enum class WorkspaceTier(
    val displayName: String,
    val priceNgn: Long,
    val description: String,
    val minimumSubjectCount: Int
) {
    FREE(
        displayName = "Community Deck",
        priceNgn = 0,
        description = "Public community summaries, mnemonics, and introductory modules",
        minimumSubjectCount = 0
    ),
    STARTER(
        displayName = "Starter Module",
        priceNgn = 1500,
        description = "Single clinical topic, micro-module, or focused ward revision",
        minimumSubjectCount = 1
    ),
    STANDARD(
        displayName = "Standard Department",
        priceNgn = 3500,
        description = "1 to 2 complete clinical subjects or complete departmental question bank",
        minimumSubjectCount = 1
    ),
    MASTERY_VAULT(
        displayName = "Mastery Vault",
        priceNgn = 7500,
        description = "Comprehensive multi-subject board exam vault (minimum 3 clinical subjects)",
        minimumSubjectCount = 3
    );

    companion object {
        // Exact price match first, otherwise the tier whose price band contains the value.
        fun fromPrice(price: Long): WorkspaceTier {
            // entries.find returns the first tier in declaration order with that exact price, so
            // 3500 gives STANDARD without reaching the bands; 1800 matches no tier and falls
            // through.
            return entries.find { it.priceNgn == price } ?: when {
                // Bands are checked top down: 0 or less is FREE, 2001 through 5000 is STANDARD,
                // and above 5000 is MASTERY_VAULT.
                price <= 0 -> FREE
                price <= 2000 -> STARTER
                price <= 5000 -> STANDARD
                else -> MASTERY_VAULT
            }
        }
    }
}
