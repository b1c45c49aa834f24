/*
 * Reports mnemonic failure as null text plus a message that includes the exception's message.
 */
package com.example.ui.coordinator

internal fun reportMnemonicFailure(e: Exception, onResult: (String?, String?) -> Unit) {
    onResult(null, "Failed to generate mnemonic: ${e.message}")
}
