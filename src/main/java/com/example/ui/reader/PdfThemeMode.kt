/*
 * Lists the reader's four color themes, each with a display title.
 */
package com.example.ui.reader

enum class PdfThemeMode(val title: String) {
    DEFAULT("Light"),
    SEPIA("Sepia"),
    DARK("Night"),
    HIGH_CONTRAST("Contrast")
}
