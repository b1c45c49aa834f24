/*
 * Stores one chunk of workspace material and its serialized embedding as a Room row, readable
 * through the shared EmbeddingRecord interface.
 */
package com.example.rag

import androidx.room.Entity
import com.example.data.LibrarySource

/**
 * Rows are keyed by id alone, so chunkIndex and questionId never separate two rows with the same
 * id.
 */
@Entity(tableName = "workspace_embeddings", primaryKeys = ["id"])
data class WorkspaceEmbeddingEntity(
    override val id: String,
    override val materialName: String,
    override val questionId: Int? = null,
    override val chunkIndex: Int = 0,
    override val chunkText: String,
    override val contentHash: String,
    override val embeddingValues: String,
    override val createdAt: Long = System.currentTimeMillis(),
    val lastModifiedAt: Long = System.currentTimeMillis()
) : EmbeddingRecord {
    /**
     * Getter with no backing field, so every row reports WORKSPACE.
     */
    override val source: LibrarySource
        get() = LibrarySource.WORKSPACE
}
