/*
 * Reports a missing Gemini key for image reading as false with guidance.
 */
package com.example.ui.coordinator

internal fun reportMissingVisionKey(onResult: (Boolean, String) -> Unit) {
    onResult(false, "Gemini API key required for Multimodal Vision OCR. Please add your key in Settings.")
}
