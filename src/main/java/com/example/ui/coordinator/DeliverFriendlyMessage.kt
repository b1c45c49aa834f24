/*
 * Reports a friendly message in the callback's second slot, with null text first.
 */
package com.example.ui.coordinator

internal fun deliverFriendlyMessage(friendlyMessage: String, onResult: (String?, String?) -> Unit) {
    onResult(null, friendlyMessage)
}
