/*
 * Describes one stored text chunk with its embedding and optional source links.
 */
package com.example.rag

import com.example.data.LibrarySource

interface EmbeddingRecord {
    val id: String
    val materialName: String
    val chunkIndex: Int
    val chunkText: String
    /**
     * The vector is stored as a String, not a FloatArray.
     */
    val embeddingValues: String
    val contentHash: String
    val createdAt: Long
    val source: LibrarySource?
    val questionId: Int?
}
