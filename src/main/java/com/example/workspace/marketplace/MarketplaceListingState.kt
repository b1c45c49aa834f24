package com.example.workspace.marketplace

/**
 * Represents the discrete lifecycle states of a creator workspace on the marketplace.
 */
enum class MarketplaceListingState {
    DRAFT,
    PENDING_VERIFICATION,
    /**
     * The only state for which isPubliclyDiscoverable returns true.
     */
    ACTIVE,
    SUBSCRIPTION_LAPSED,
    UNDER_REVIEW,
    ARCHIVED
}
