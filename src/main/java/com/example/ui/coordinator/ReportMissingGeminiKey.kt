/*
 * Reports a missing Gemini key as null text plus a message pointing to Settings.
 */
package com.example.ui.coordinator

internal fun reportMissingGeminiKey(onResult: (String?, String?) -> Unit) {
    onResult(null, "Gemini API key is missing. Please set your API key in Settings.")
}
