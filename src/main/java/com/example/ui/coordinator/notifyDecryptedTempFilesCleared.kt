/*
 * Reports success (true) to the optional callback; a null callback does nothing.
 */
package com.example.ui.coordinator

fun notifyDecryptedTempFilesCleared(onComplete: ((Boolean) -> Unit)?) {
    onComplete?.invoke(true)
}
