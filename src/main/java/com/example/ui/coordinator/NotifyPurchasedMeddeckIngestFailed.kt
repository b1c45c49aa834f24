/*
 * Reports failure by calling the required completion callback with false.
 */
package com.example.ui.coordinator

internal suspend fun notifyPurchasedMeddeckIngestFailed(
    onComplete: (Boolean) -> Unit
) = onComplete(false)
