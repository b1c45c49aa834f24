/*
 * Reports a successful vault restoration to onResult, counting the entries in the two JSON arrays.
 */
package com.example.ui.coordinator

import org.json.JSONArray

internal class ImportVaultSuccessReport(
    private val onResult: (success: Boolean, message: String) -> Unit,
    private val matsArray: JSONArray,
    private val qArray: JSONArray
) {
    fun report() {
        // length() counts only top-level array entries.
        onResult(
            true,
            "Restored ${matsArray.length()} materials and ${qArray.length()} questions from vault!"
        )
    }
}
