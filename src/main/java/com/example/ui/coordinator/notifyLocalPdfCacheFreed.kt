/*
 * Passes the freed amount to the optional callback; a null callback does nothing.
 */
package com.example.ui.coordinator

fun notifyLocalPdfCacheFreed(onComplete: ((Long) -> Unit)?, freed: Long) {
    onComplete?.invoke(freed)
}
