/*
 * Import states for both single-file and batch imports, including in-progress reporting.
 */
package com.example.ui

sealed class ImportResult {
    object Loading : ImportResult()
    data class Success(val materialName: String) : ImportResult()
    /**
     * Running count against total, plus the name of the item now in progress.
     */
    data class BatchProgress(val current: Int, val total: Int, val currentName: String) : ImportResult()
    /**
     * A finished batch is reported only as a count.
     */
    data class BatchSuccess(val count: Int) : ImportResult()
    data class Error(val message: String) : ImportResult()
}
