/*
 * Immutable snapshot of batch progress; the defaults describe an idle state with zero counts and
 * no current file or status message.
 */
package com.example.batch

data class BatchProgressState(
    val isRunning: Boolean = false,
    val totalFiles: Int = 0,
    val processedFiles: Int = 0,
    val failedFiles: Int = 0,
    val currentFileName: String? = null,
    val statusMessage: String? = null
)
