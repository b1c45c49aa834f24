/*
 * Reports a failed image analysis as false with a fixed message.
 */
package com.example.ui.coordinator

internal fun reportVisionFailure(onResult: (Boolean, String) -> Unit) {
    onResult(false, "Failed to analyze image with Gemini Vision OCR.")
}
