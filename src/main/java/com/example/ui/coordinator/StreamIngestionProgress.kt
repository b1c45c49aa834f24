/*
 * Immutable snapshot of one workspace's ingestion stage and progress; completion and error default
 * to unset.
 */
package com.example.ui.coordinator

data class StreamIngestionProgress(
    val workspaceId: String,
    val workspaceTitle: String,
    val stage: String,
    val progress: Float,
    val isComplete: Boolean = false,
    val errorMessage: String? = null
)
