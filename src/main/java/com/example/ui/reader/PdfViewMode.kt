package com.example.ui.reader

/**
 * Enums for reader configurations.
 */
enum class PdfViewMode {
    /**
     * Ordinals follow declaration order, so CONTINUOUS_VERTICAL is 0.
     */
    CONTINUOUS_VERTICAL,
    PAGE_SWIPE
}
