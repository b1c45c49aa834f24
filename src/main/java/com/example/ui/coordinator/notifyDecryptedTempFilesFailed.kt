/*
 * Reports failure (false) to the optional callback; a null callback does nothing.
 */
package com.example.ui.coordinator

fun notifyDecryptedTempFilesFailed(onComplete: ((Boolean) -> Unit)?) {
    onComplete?.invoke(false)
}
