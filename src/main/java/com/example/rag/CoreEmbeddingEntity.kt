/*
 * Room row in core_embeddings holding one chunk of a material's text, with its content hash and
 * its embedding values stored as a string.
 */
package com.example.rag

import androidx.room.Entity
import com.example.data.LibrarySource

@Entity(tableName = "core_embeddings", primaryKeys = ["id"])
data class CoreEmbeddingEntity(
    override val id: String,
    override val materialName: String,
    override val questionId: Int? = null,
    override val chunkIndex: Int = 0,
    override val chunkText: String,
    override val contentHash: String,
    override val embeddingValues: String,
    override val createdAt: Long = System.currentTimeMillis()
) : EmbeddingRecord {
    /**
     * Fixed to CORE for every row, whatever the stored fields hold.
     */
    override val source: LibrarySource
        get() = LibrarySource.CORE
}
