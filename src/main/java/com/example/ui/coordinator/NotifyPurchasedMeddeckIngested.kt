/*
 * Reports success by calling the required completion callback with true.
 */
package com.example.ui.coordinator

internal suspend fun notifyPurchasedMeddeckIngested(
    onComplete: (Boolean) -> Unit
) = onComplete(true)
