/*
 * Passes a failed vault restoration to onResult.
 */
package com.example.ui.coordinator

internal class ImportVaultFailureReport(
    private val onResult: (success: Boolean, message: String) -> Unit,
    private val e: Exception
) {
    fun report() {
        // A null localizedMessage renders as null.
        onResult(false, "Vault restoration failed: ${e.localizedMessage}")
    }
}
