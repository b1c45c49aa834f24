/*
 * Room data access for two parallel embedding tables, core_embeddings and workspace_embeddings,
 * each offering the same kinds of inserts, reads, deletes and counts. Inserts overwrite rows whose
 * key already exists. The narrow queries return only selected columns: id-ordered pages of id plus
 * embedding, text for a set of ids, and the stored content hash for one id. This lets a caller
 * scan vectors in pages, fetch texts only for the ids it keeps, and compare hashes before
 * re-embedding. The fingerprint queries reduce a whole table to one string for cheap change
 * checks.
 */
package com.example.rag

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RagDao {
    /**
     * REPLACE deletes any conflicting row and inserts the new one, so re-inserting an existing id
     * overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCoreEmbedding(embedding: CoreEmbeddingEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCoreEmbeddings(embeddings: List<CoreEmbeddingEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWorkspaceEmbedding(embedding: WorkspaceEmbeddingEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWorkspaceEmbeddings(embeddings: List<WorkspaceEmbeddingEntity>)

    @Query("SELECT * FROM core_embeddings")
    suspend fun getAllCoreEmbeddings(): List<CoreEmbeddingEntity>

    @Query("SELECT * FROM workspace_embeddings")
    suspend fun getAllWorkspaceEmbeddings(): List<WorkspaceEmbeddingEntity>

    /**
     * Matches materialName exactly; a name with no rows yields an empty list.
     */
    @Query("SELECT * FROM workspace_embeddings WHERE materialName = :materialName")
    suspend fun getWorkspaceEmbeddingsForMaterial(materialName: String): List<WorkspaceEmbeddingEntity>

    @Query("SELECT * FROM core_embeddings WHERE materialName = :materialName")
    suspend fun getCoreEmbeddingsForMaterial(materialName: String): List<CoreEmbeddingEntity>

    /**
     * LIMIT 1 with a nullable return gives null when no row has this id.
     */
    @Query("SELECT * FROM core_embeddings WHERE `id` = :id LIMIT 1")
    suspend fun getCoreEmbeddingById(id: String): CoreEmbeddingEntity?

    @Query("SELECT * FROM workspace_embeddings WHERE `id` = :id LIMIT 1")
    suspend fun getWorkspaceEmbeddingById(id: String): WorkspaceEmbeddingEntity?

    @Query("DELETE FROM core_embeddings")
    suspend fun deleteAllCoreEmbeddings()

    @Query("DELETE FROM core_embeddings WHERE `id` = :id")
    suspend fun deleteCoreEmbedding(id: String)

    @Query("DELETE FROM workspace_embeddings")
    suspend fun deleteAllWorkspaceEmbeddings()

    @Query("DELETE FROM workspace_embeddings WHERE materialName = :materialName")
    suspend fun deleteWorkspaceEmbeddingsForMaterial(materialName: String)

    @Query("DELETE FROM core_embeddings WHERE materialName = :materialName")
    suspend fun deleteCoreEmbeddingsForMaterial(materialName: String)

    @Query("DELETE FROM core_embeddings WHERE `id` IN (:ids)")
    suspend fun deleteCoreEmbeddingsByIds(ids: List<String>)

    @Query("DELETE FROM workspace_embeddings WHERE `id` IN (:ids)")
    suspend fun deleteWorkspaceEmbeddingsByIds(ids: List<String>)

    /**
     * Room re-queries and emits a new count whenever the table changes, so collectors see inserts
     * and deletes without polling.
     */
    @Query("SELECT COUNT(*) FROM core_embeddings")
    fun getCoreEmbeddingCountFlow(): Flow<Int>

    @Query("SELECT COUNT(*) FROM workspace_embeddings")
    fun getWorkspaceEmbeddingCountFlow(): Flow<Int>

    // --- Delta-update helpers ---

    @Query("DELETE FROM core_embeddings WHERE materialName = :materialName")
    suspend fun deleteCoreSectionVectors(materialName: String)

    // --- Lightweight page fetchers ---

    @Query("SELECT `id`, embedding FROM core_embeddings ORDER BY `id` LIMIT :limit OFFSET :offset")
    suspend fun pageCoreVectors(limit: Int, offset: Int): List<EmbeddingVectorRow>

    /**
     * ORDER BY id keeps page boundaries deterministic between calls, and an offset past the last
     * row returns an empty list.
     */
    @Query("SELECT `id`, embedding FROM workspace_embeddings ORDER BY `id` LIMIT :limit OFFSET :offset")
    suspend fun pageWorkspaceVectors(limit: Int, offset: Int): List<EmbeddingVectorRow>

    /**
     * Has no ORDER BY, so rows may not come back in the order of ids, and ids with no row are
     * simply absent.
     */
    @Query("SELECT `id`, text FROM core_embeddings WHERE `id` IN (:ids)")
    suspend fun getCoreTexts(ids: List<String>): List<EmbeddingTextRow>

    @Query("SELECT `id`, text FROM workspace_embeddings WHERE `id` IN (:ids)")
    suspend fun getWorkspaceTexts(ids: List<String>): List<EmbeddingTextRow>

    /**
     * Uses the same id ordering as pageWorkspaceVectors, so positions here line up with the paged
     * vector results.
     */
    @Query("SELECT `id` FROM workspace_embeddings ORDER BY `id`")
    suspend fun getWorkspaceEmbeddingIds(): List<String>

    /**
     * Returns null both when no row has this id and when its contentHash is null.
     */
    @Query("SELECT contentHash FROM core_embeddings WHERE `id` = :id LIMIT 1")
    suspend fun getCoreContentHash(id: String): String?

    @Query("SELECT contentHash FROM workspace_embeddings WHERE `id` = :id LIMIT 1")
    suspend fun getWorkspaceContentHash(id: String): String?

    // DB上の既存フルベクトルから同期コアインデックス用の軽量フィンガープリントを生成
    @Query("SELECT COUNT(*) || ':' || COALESCE(SUM(LENGTH(embedding)), 0) || ':' || COALESCE(SUM(`id`), '') FROM core_embeddings")
    suspend fun coreVectorFingerprint(): String

    /**
     * Builds the same count:bytes:idsum string as coreVectorFingerprint. An empty table gives
     * "0:0:" because the SUM calls return NULL and COALESCE replaces them. Adding or removing a
     * row, or changing an embedding's byte length, changes the first or second field.
     */
    @Query("SELECT COUNT(*) || ':' || COALESCE(SUM(LENGTH(embedding)), 0) || ':' || COALESCE(SUM(`id`), '') FROM workspace_embeddings")
    suspend fun workspaceVectorFingerprint(): String
}
