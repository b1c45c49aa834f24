/*
 * Reports an image analysis exception as false, with its localized message after "Error:".
 */
package com.example.ui.coordinator

internal fun reportVisionError(e: Exception, onResult: (Boolean, String) -> Unit) {
    onResult(false, "Error: ${e.localizedMessage}")
}
