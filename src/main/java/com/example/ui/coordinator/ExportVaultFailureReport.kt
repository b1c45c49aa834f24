/*
 * Passes a failed vault export to onResult.
 */
package com.example.ui.coordinator

internal class ExportVaultFailureReport(
    private val onResult: (success: Boolean, message: String) -> Unit,
    private val e: Exception
) {
    fun report() {
        // A null localizedMessage renders as null.
        onResult(false, "Export failed: ${e.localizedMessage}")
    }
}
