package com.example.workspace.storage

/**
 * One entry in the local-only LRU cache of document binaries.
 *
 * Tracks only which raw file is on disk, its size, and how recently it was accessed.
 */
data class CachedDocumentRecord(
    val docId: String,
    val filePath: String,
    val sizeBytes: Long,
    var lastAccessedEpoch: Long = System.currentTimeMillis()
)
