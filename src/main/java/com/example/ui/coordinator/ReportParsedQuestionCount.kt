/*
 * Turns a parsed question count into the image transcription result: a count above zero succeeds
 * and names the count, while zero or less fails.
 */
package com.example.ui.coordinator

internal fun reportParsedQuestionCount(
    parsedQuestionCount: Int,
    onResult: (Boolean, String) -> Unit
) {
    if (parsedQuestionCount > 0) {
        onResult(true, "Successfully transcribed notes and generated $parsedQuestionCount workspace questions!")
    } else {
        onResult(false, "No valid questions were parsed from the image.")
    }
}
