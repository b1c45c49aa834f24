package com.example.workspace.marketplace

/**
 * Represents a creator's commitments and state governing their workspace listing
 * on the marketplace.
 */
data class CreatorListingContract(
    val workspaceId: String,
    val creatorId: String,
    val hasAcceptedDmcaTerms: Boolean,
    val isSubscriptionActive: Boolean,
    val flagCount: Int = 0,
    val state: MarketplaceListingState = MarketplaceListingState.DRAFT
) {
    /**
     * Number of user reports/flags at which a listing is moved to review.
     */
    companion object {
        const val MAX_REPORT_FLAGS_THRESHOLD = 3
    }

    /**
     * Evaluates and returns the correct derived listing state based on current compliance parameters.
     */
    fun evaluateState(): MarketplaceListingState {
        // Three or more flags force review even when terms and subscription are in order. Missing
        // DMCA acceptance outranks a lapsed subscription. The stored state is not read.
        return when {
            flagCount >= MAX_REPORT_FLAGS_THRESHOLD -> MarketplaceListingState.UNDER_REVIEW
            !hasAcceptedDmcaTerms -> MarketplaceListingState.DRAFT
            !isSubscriptionActive -> MarketplaceListingState.SUBSCRIPTION_LAPSED
            else -> MarketplaceListingState.ACTIVE
        }
    }

    /**
     * Determines whether this workspace is allowed to appear publicly.
     */
    fun isPubliclyDiscoverable(): Boolean {
        // Derived on each call, so flag and subscription changes apply at once.
        return evaluateState() == MarketplaceListingState.ACTIVE
    }
}
