/*
 * Sort choices, each with its display label; ordinals follow declaration order, starting at
 * RECENTLY_STUDIED.
 */
package com.example.ui

// Represents various sorting options
enum class SortOption(val displayName: String) {
    RECENTLY_STUDIED("Recently Studied"),
    NAME_ASC("Name (A to Z)"),
    NAME_DESC("Name (Z to A)"),
    ACCURACY_HIGH("Accuracy (High to Low)"),
    ACCURACY_LOW("Accuracy (Low to High)"),
    PERCENTAGE_ANSWERED("Percentage Answered")
}
