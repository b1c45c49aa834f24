/*
 * Passes generated text, which may be null, first, with no message second.
 */
package com.example.ui.coordinator

internal fun deliverGeneratedText(
    generatedText: String?,
    onResult: (String?, String?) -> Unit
) {
    onResult(generatedText, null)
}
