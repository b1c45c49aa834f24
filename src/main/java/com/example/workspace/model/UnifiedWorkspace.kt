/*
 * Holds one workspace listing as an immutable value. The tier and moderation flags are derived
 * from its fields each time they are read, so a copy() with a new tier or flagCount changes them
 * at once.
 */
package com.example.workspace.model

/**
 * A workspace listing with its author, tier, content counts and moderation state.
 */
data class UnifiedWorkspace(
    val id: String,
    val title: String,
    val description: String,
    val authorId: String,
    val authorName: String,
    val authorBio: String? = null,
    val tier: WorkspaceTier,
    val isOfficial: Boolean = false,
    val version: Int = 1,
    val questionCount: Int = 0,
    val flashcardCount: Int = 0,
    val documentCount: Int = 0,
    val samplePreviewQuestionIds: List<String> = emptyList(),
    val subjects: List<String> = emptyList(),
    val paymentLink: String? = null,
    val downloadUrl: String? = null,
    val checksumMd5: String? = null,
    val isPaused: Boolean = false,
    val flagCount: Int = 0,
    val createdAtEpoch: Long = System.currentTimeMillis(),
    val updatedAtEpoch: Long = System.currentTimeMillis()
) {
    val isMasteryVault: Boolean get() = tier == WorkspaceTier.MASTERY_VAULT
    val isFree: Boolean get() = tier == WorkspaceTier.FREE
    /**
     * Three or more flags put a listing under review; at two it stays purchasable.
     */
    val isUnderReview: Boolean get() = flagCount >= 3
    /**
     * Blocked when the listing is paused or under review, whatever its tier.
     */
    val canBePurchased: Boolean get() = !isPaused && !isUnderReview
}
