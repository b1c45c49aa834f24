/*
 * Stores and reads text chunks with their embeddings in two SQLite tables, core_embeddings and
 * workspace_embeddings, using Room's connection API; the workspace table has one extra column,
 * lastModifiedAt. Inserts go through two insert adapters, and deletes are plain DELETE statements;
 * each write runs inside a write transaction through performSuspending. Reads run on a read-only
 * connection without a transaction; each prepares its own statement, maps rows into entity objects
 * and closes the statement in a finally block. Two count flows re-run their query whenever Room
 * reports a write to their table. The paging, fingerprint and text-lookup queries let callers walk
 * all vectors in rowid order, notice table changes cheaply and fetch chunk text only for chosen
 * ids.
 */
package com.example.rag

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements RagDao over the __db RoomDatabase. Besides __db it keeps only the two insert
 * adapters, and each query method prepares and closes its own statement, so nothing per call is
 * held on the instance.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class RagDao_Impl(
  private val __db: RoomDatabase,
) : RagDao {
  /**
   * Adapter shared by both core insert methods. Its SQL names eight columns in a fixed order, and
   * bind must fill placeholders 1 to 8 in that same order.
   */
  private val __insertAdapterOfCoreEmbeddingEntity: EntityInsertAdapter<CoreEmbeddingEntity> =
      object : EntityInsertAdapter<CoreEmbeddingEntity>() {
    // With INSERT OR REPLACE, a row that breaks a uniqueness constraint is removed and the new one
    // stored. Re-inserting a chunk with an existing key therefore overwrites it instead of
    // failing.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `core_embeddings` (`id`,`materialName`,`questionId`,`chunkIndex`,`chunkText`,`contentHash`,`embeddingValues`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)"

    // Fills the 1-based placeholders from the entity. If this order drifted from the column list
    // in createQuery, values would land in the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: CoreEmbeddingEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.materialName)
      // questionId is nullable, so it is copied to a local and bound as SQL NULL when absent. Ints
      // are widened with toLong because bindLong takes a 64-bit value.
      val _tmpQuestionId: Int? = entity.questionId
      if (_tmpQuestionId == null) {
        statement.bindNull(3)
      } else {
        statement.bindLong(3, _tmpQuestionId.toLong())
      }
      statement.bindLong(4, entity.chunkIndex.toLong())
      statement.bindText(5, entity.chunkText)
      statement.bindText(6, entity.contentHash)
      // embeddingValues is bound as text, so each vector is stored as a string and its encoding is
      // left to the code that builds the entity.
      statement.bindText(7, entity.embeddingValues)
      // createdAt is already a Long and is bound unchanged; its unit is whatever callers put in
      // the entity.
      statement.bindLong(8, entity.createdAt)
    }
  }

  /**
   * Same shape as the core adapter plus a ninth column, lastModifiedAt. Both adapters must change
   * together if the shared columns change.
   */
  private val __insertAdapterOfWorkspaceEmbeddingEntity:
      EntityInsertAdapter<WorkspaceEmbeddingEntity> = object :
      EntityInsertAdapter<WorkspaceEmbeddingEntity>() {
    // The ninth placeholder maps to lastModifiedAt; the same replace-on-conflict rule applies as
    // for core rows.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `workspace_embeddings` (`id`,`materialName`,`questionId`,`chunkIndex`,`chunkText`,`contentHash`,`embeddingValues`,`createdAt`,`lastModifiedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

    // Binds positions 1 to 8 exactly as the core adapter does, then lastModifiedAt at position 9.
    protected override fun bind(statement: SQLiteStatement, entity: WorkspaceEmbeddingEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.materialName)
      val _tmpQuestionId: Int? = entity.questionId
      if (_tmpQuestionId == null) {
        statement.bindNull(3)
      } else {
        statement.bindLong(3, _tmpQuestionId.toLong())
      }
      statement.bindLong(4, entity.chunkIndex.toLong())
      statement.bindText(5, entity.chunkText)
      statement.bindText(6, entity.contentHash)
      statement.bindText(7, entity.embeddingValues)
      statement.bindLong(8, entity.createdAt)
      statement.bindLong(9, entity.lastModifiedAt)
    }
  }

  /**
   * Inserts the whole list in one write transaction (isReadOnly false, inTransaction true). If any
   * row throws while binding or stepping, the transaction is rolled back and none of the batch is
   * kept.
   */
  public override suspend fun insertCoreEmbeddings(embeddings: List<CoreEmbeddingEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCoreEmbeddingEntity.insert(_connection, embeddings)
  }

  /**
   * Single-row variant that still opens its own write transaction. Calling it in a loop therefore
   * costs one transaction per row, while insertCoreEmbeddings uses one for the whole batch.
   */
  public override suspend fun insertCoreEmbedding(embedding: CoreEmbeddingEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCoreEmbeddingEntity.insert(_connection, embedding)
  }

  /**
   * Workspace batch insert, with the same all-or-nothing transaction as insertCoreEmbeddings.
   */
  public override suspend fun insertWorkspaceEmbeddings(embeddings: List<WorkspaceEmbeddingEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorkspaceEmbeddingEntity.insert(_connection, embeddings)
  }

  /**
   * Single workspace insert; an existing row with a conflicting key is replaced, not rejected.
   */
  public override suspend fun insertWorkspaceEmbedding(embedding: WorkspaceEmbeddingEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorkspaceEmbeddingEntity.insert(_connection, embedding)
  }

  /**
   * Loads every core row into memory at once. The query has no ORDER BY, so the order of the
   * returned list is not fixed by the SQL.
   */
  public override suspend fun getAllCoreEmbeddings(): List<CoreEmbeddingEntity> {
    val _sql: String = "SELECT * FROM core_embeddings"
    // The flags (isReadOnly = true, inTransaction = false) are used by every read in this class: a
    // read connection and no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because SELECT * returns them in the table's own order.
        // getColumnIndexOrThrow throws if a column is missing, for example when the schema and the
        // entity differ.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMaterialName: Int = getColumnIndexOrThrow(_stmt, "materialName")
        val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
        val _columnIndexOfChunkIndex: Int = getColumnIndexOrThrow(_stmt, "chunkIndex")
        val _columnIndexOfChunkText: Int = getColumnIndexOrThrow(_stmt, "chunkText")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfEmbeddingValues: Int = getColumnIndexOrThrow(_stmt, "embeddingValues")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<CoreEmbeddingEntity> = mutableListOf()
        // step() moves to the next row and returns false when rows run out. An empty table
        // therefore gives an empty list, never null.
        while (_stmt.step()) {
          val _item: CoreEmbeddingEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMaterialName: String
          _tmpMaterialName = _stmt.getText(_columnIndexOfMaterialName)
          // isNull is checked before reading because getLong on a NULL column returns 0. Without
          // the check, a missing questionId would look like a real id of 0.
          val _tmpQuestionId: Int?
          if (_stmt.isNull(_columnIndexOfQuestionId)) {
            _tmpQuestionId = null
          } else {
            _tmpQuestionId = _stmt.getLong(_columnIndexOfQuestionId).toInt()
          }
          val _tmpChunkIndex: Int
          // toInt keeps the low 32 bits of the stored 64-bit value. A chunkIndex written from the
          // Int field therefore comes back unchanged.
          _tmpChunkIndex = _stmt.getLong(_columnIndexOfChunkIndex).toInt()
          val _tmpChunkText: String
          _tmpChunkText = _stmt.getText(_columnIndexOfChunkText)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpEmbeddingValues: String
          _tmpEmbeddingValues = _stmt.getText(_columnIndexOfEmbeddingValues)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Constructor arguments are positional and must follow the entity's parameter order.
          _item =
              CoreEmbeddingEntity(_tmpId,_tmpMaterialName,_tmpQuestionId,_tmpChunkIndex,_tmpChunkText,_tmpContentHash,_tmpEmbeddingValues,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same row mapping as getAllCoreEmbeddings, filtered by equality on materialName. A name with no
   * rows gives an empty list.
   */
  public override suspend fun getCoreEmbeddingsForMaterial(materialName: String):
      List<CoreEmbeddingEntity> {
    val _sql: String = "SELECT * FROM core_embeddings WHERE materialName = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameter indexes start at 1. materialName is bound as a value, not pasted into the SQL
        // text, so quotes inside it need no escaping.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, materialName)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMaterialName: Int = getColumnIndexOrThrow(_stmt, "materialName")
        val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
        val _columnIndexOfChunkIndex: Int = getColumnIndexOrThrow(_stmt, "chunkIndex")
        val _columnIndexOfChunkText: Int = getColumnIndexOrThrow(_stmt, "chunkText")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfEmbeddingValues: Int = getColumnIndexOrThrow(_stmt, "embeddingValues")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<CoreEmbeddingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CoreEmbeddingEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMaterialName: String
          _tmpMaterialName = _stmt.getText(_columnIndexOfMaterialName)
          val _tmpQuestionId: Int?
          if (_stmt.isNull(_columnIndexOfQuestionId)) {
            _tmpQuestionId = null
          } else {
            _tmpQuestionId = _stmt.getLong(_columnIndexOfQuestionId).toInt()
          }
          val _tmpChunkIndex: Int
          _tmpChunkIndex = _stmt.getLong(_columnIndexOfChunkIndex).toInt()
          val _tmpChunkText: String
          _tmpChunkText = _stmt.getText(_columnIndexOfChunkText)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpEmbeddingValues: String
          _tmpEmbeddingValues = _stmt.getText(_columnIndexOfEmbeddingValues)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              CoreEmbeddingEntity(_tmpId,_tmpMaterialName,_tmpQuestionId,_tmpChunkIndex,_tmpChunkText,_tmpContentHash,_tmpEmbeddingValues,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most one row: LIMIT 1 plus a single step() gives null when no row has this id.
   */
  public override suspend fun getCoreEmbeddingById(id: String): CoreEmbeddingEntity? {
    val _sql: String = "SELECT * FROM core_embeddings WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMaterialName: Int = getColumnIndexOrThrow(_stmt, "materialName")
        val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
        val _columnIndexOfChunkIndex: Int = getColumnIndexOrThrow(_stmt, "chunkIndex")
        val _columnIndexOfChunkText: Int = getColumnIndexOrThrow(_stmt, "chunkText")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfEmbeddingValues: Int = getColumnIndexOrThrow(_stmt, "embeddingValues")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: CoreEmbeddingEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMaterialName: String
          _tmpMaterialName = _stmt.getText(_columnIndexOfMaterialName)
          val _tmpQuestionId: Int?
          if (_stmt.isNull(_columnIndexOfQuestionId)) {
            _tmpQuestionId = null
          } else {
            _tmpQuestionId = _stmt.getLong(_columnIndexOfQuestionId).toInt()
          }
          val _tmpChunkIndex: Int
          _tmpChunkIndex = _stmt.getLong(_columnIndexOfChunkIndex).toInt()
          val _tmpChunkText: String
          _tmpChunkText = _stmt.getText(_columnIndexOfChunkText)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpEmbeddingValues: String
          _tmpEmbeddingValues = _stmt.getText(_columnIndexOfEmbeddingValues)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              CoreEmbeddingEntity(_tmpId,_tmpMaterialName,_tmpQuestionId,_tmpChunkIndex,_tmpChunkText,_tmpContentHash,_tmpEmbeddingValues,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches only contentHash, so callers can compare hashes without loading chunk text or vectors.
   */
  public override suspend fun getCoreContentHash(id: String): String? {
    val _sql: String = "SELECT contentHash FROM core_embeddings WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Not suspending; it returns a Flow that runs the count when collected and runs it again each
   * time Room reports a write to core_embeddings, emitting the new total.
   */
  public override fun getCoreEmbeddingCountFlow(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM core_embeddings"
    return createFlow(__db, false, arrayOf("core_embeddings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) without GROUP BY yields exactly one row even for an empty table, so an empty
        // table emits 0 from the query itself.
        if (_stmt.step()) {
          val _tmp: Int
          // The 64-bit count is narrowed with toInt before emission.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Workspace counterpart of getAllCoreEmbeddings that also reads lastModifiedAt.
   */
  public override suspend fun getAllWorkspaceEmbeddings(): List<WorkspaceEmbeddingEntity> {
    val _sql: String = "SELECT * FROM workspace_embeddings"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMaterialName: Int = getColumnIndexOrThrow(_stmt, "materialName")
        val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
        val _columnIndexOfChunkIndex: Int = getColumnIndexOrThrow(_stmt, "chunkIndex")
        val _columnIndexOfChunkText: Int = getColumnIndexOrThrow(_stmt, "chunkText")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfEmbeddingValues: Int = getColumnIndexOrThrow(_stmt, "embeddingValues")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Workspace rows have nine columns; if lastModifiedAt is missing, this call throws before
        // any row is read.
        val _columnIndexOfLastModifiedAt: Int = getColumnIndexOrThrow(_stmt, "lastModifiedAt")
        val _result: MutableList<WorkspaceEmbeddingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorkspaceEmbeddingEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMaterialName: String
          _tmpMaterialName = _stmt.getText(_columnIndexOfMaterialName)
          val _tmpQuestionId: Int?
          if (_stmt.isNull(_columnIndexOfQuestionId)) {
            _tmpQuestionId = null
          } else {
            _tmpQuestionId = _stmt.getLong(_columnIndexOfQuestionId).toInt()
          }
          val _tmpChunkIndex: Int
          _tmpChunkIndex = _stmt.getLong(_columnIndexOfChunkIndex).toInt()
          val _tmpChunkText: String
          _tmpChunkText = _stmt.getText(_columnIndexOfChunkText)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpEmbeddingValues: String
          _tmpEmbeddingValues = _stmt.getText(_columnIndexOfEmbeddingValues)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastModifiedAt: Long
          // lastModifiedAt is read as a plain Long with no isNull check, matching its non-null
          // type.
          _tmpLastModifiedAt = _stmt.getLong(_columnIndexOfLastModifiedAt)
          _item =
              WorkspaceEmbeddingEntity(_tmpId,_tmpMaterialName,_tmpQuestionId,_tmpChunkIndex,_tmpChunkText,_tmpContentHash,_tmpEmbeddingValues,_tmpCreatedAt,_tmpLastModifiedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Workspace rows for one material by equality on materialName; an unknown name gives an empty
   * list.
   */
  public override suspend fun getWorkspaceEmbeddingsForMaterial(materialName: String):
      List<WorkspaceEmbeddingEntity> {
    val _sql: String = "SELECT * FROM workspace_embeddings WHERE materialName = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, materialName)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMaterialName: Int = getColumnIndexOrThrow(_stmt, "materialName")
        val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
        val _columnIndexOfChunkIndex: Int = getColumnIndexOrThrow(_stmt, "chunkIndex")
        val _columnIndexOfChunkText: Int = getColumnIndexOrThrow(_stmt, "chunkText")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfEmbeddingValues: Int = getColumnIndexOrThrow(_stmt, "embeddingValues")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastModifiedAt: Int = getColumnIndexOrThrow(_stmt, "lastModifiedAt")
        val _result: MutableList<WorkspaceEmbeddingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorkspaceEmbeddingEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMaterialName: String
          _tmpMaterialName = _stmt.getText(_columnIndexOfMaterialName)
          val _tmpQuestionId: Int?
          if (_stmt.isNull(_columnIndexOfQuestionId)) {
            _tmpQuestionId = null
          } else {
            _tmpQuestionId = _stmt.getLong(_columnIndexOfQuestionId).toInt()
          }
          val _tmpChunkIndex: Int
          _tmpChunkIndex = _stmt.getLong(_columnIndexOfChunkIndex).toInt()
          val _tmpChunkText: String
          _tmpChunkText = _stmt.getText(_columnIndexOfChunkText)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpEmbeddingValues: String
          _tmpEmbeddingValues = _stmt.getText(_columnIndexOfEmbeddingValues)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastModifiedAt: Long
          _tmpLastModifiedAt = _stmt.getLong(_columnIndexOfLastModifiedAt)
          _item =
              WorkspaceEmbeddingEntity(_tmpId,_tmpMaterialName,_tmpQuestionId,_tmpChunkIndex,_tmpChunkText,_tmpContentHash,_tmpEmbeddingValues,_tmpCreatedAt,_tmpLastModifiedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Single workspace row by id, or null when none matches.
   */
  public override suspend fun getWorkspaceEmbeddingById(id: String): WorkspaceEmbeddingEntity? {
    val _sql: String = "SELECT * FROM workspace_embeddings WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMaterialName: Int = getColumnIndexOrThrow(_stmt, "materialName")
        val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
        val _columnIndexOfChunkIndex: Int = getColumnIndexOrThrow(_stmt, "chunkIndex")
        val _columnIndexOfChunkText: Int = getColumnIndexOrThrow(_stmt, "chunkText")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfEmbeddingValues: Int = getColumnIndexOrThrow(_stmt, "embeddingValues")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastModifiedAt: Int = getColumnIndexOrThrow(_stmt, "lastModifiedAt")
        val _result: WorkspaceEmbeddingEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMaterialName: String
          _tmpMaterialName = _stmt.getText(_columnIndexOfMaterialName)
          val _tmpQuestionId: Int?
          if (_stmt.isNull(_columnIndexOfQuestionId)) {
            _tmpQuestionId = null
          } else {
            _tmpQuestionId = _stmt.getLong(_columnIndexOfQuestionId).toInt()
          }
          val _tmpChunkIndex: Int
          _tmpChunkIndex = _stmt.getLong(_columnIndexOfChunkIndex).toInt()
          val _tmpChunkText: String
          _tmpChunkText = _stmt.getText(_columnIndexOfChunkText)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpEmbeddingValues: String
          _tmpEmbeddingValues = _stmt.getText(_columnIndexOfEmbeddingValues)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastModifiedAt: Long
          _tmpLastModifiedAt = _stmt.getLong(_columnIndexOfLastModifiedAt)
          _result =
              WorkspaceEmbeddingEntity(_tmpId,_tmpMaterialName,_tmpQuestionId,_tmpChunkIndex,_tmpChunkText,_tmpContentHash,_tmpEmbeddingValues,_tmpCreatedAt,_tmpLastModifiedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Workspace hash lookup; as with the core version, null covers both a missing row and a NULL
   * hash.
   */
  public override suspend fun getWorkspaceContentHash(id: String): String? {
    val _sql: String = "SELECT contentHash FROM workspace_embeddings WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches only workspace_embeddings, so writes to core_embeddings do not make this flow emit.
   */
  public override fun getWorkspaceEmbeddingCountFlow(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM workspace_embeddings"
    return createFlow(__db, false, arrayOf("workspace_embeddings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one page of light rows (id, materialName, questionId, embeddingValues), so callers can
   * scan all vectors without loading chunk text. Ordering by rowid keeps successive pages from
   * overlapping while the table is unchanged. For example, limit 100 with offset 200 returns the
   * 201st to 300th rows, and a page shorter than limit means the end was reached.
   */
  public override suspend fun pageCoreVectors(limit: Int, offset: Int): List<EmbeddingVectorRow> {
    val _sql: String =
        "SELECT id, materialName, questionId, embeddingValues FROM core_embeddings ORDER BY rowid LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit goes to placeholder 1 and offset to placeholder 2, matching the order of the
        // question marks in the SQL.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        // These indexes are fixed positions in the explicit select list, so no name lookup is
        // needed. Reordering the SELECT columns requires changing these numbers too.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfMaterialName: Int = 1
        val _columnIndexOfQuestionId: Int = 2
        val _columnIndexOfEmbeddingValues: Int = 3
        val _result: MutableList<EmbeddingVectorRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: EmbeddingVectorRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMaterialName: String
          _tmpMaterialName = _stmt.getText(_columnIndexOfMaterialName)
          val _tmpQuestionId: Int?
          if (_stmt.isNull(_columnIndexOfQuestionId)) {
            _tmpQuestionId = null
          } else {
            _tmpQuestionId = _stmt.getLong(_columnIndexOfQuestionId).toInt()
          }
          val _tmpEmbeddingValues: String
          // embeddingValues is returned as the stored text; nothing here parses it into numbers.
          _tmpEmbeddingValues = _stmt.getText(_columnIndexOfEmbeddingValues)
          _item =
              EmbeddingVectorRow(_tmpId,_tmpMaterialName,_tmpQuestionId,_tmpEmbeddingValues)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Workspace counterpart of pageCoreVectors with the same rowid ordering. Inserts or deletes
   * between page calls can shift rows across page boundaries, because offsets count from the first
   * row.
   */
  public override suspend fun pageWorkspaceVectors(limit: Int, offset: Int):
      List<EmbeddingVectorRow> {
    val _sql: String =
        "SELECT id, materialName, questionId, embeddingValues FROM workspace_embeddings ORDER BY rowid LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfId: Int = 0
        val _columnIndexOfMaterialName: Int = 1
        val _columnIndexOfQuestionId: Int = 2
        val _columnIndexOfEmbeddingValues: Int = 3
        val _result: MutableList<EmbeddingVectorRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: EmbeddingVectorRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMaterialName: String
          _tmpMaterialName = _stmt.getText(_columnIndexOfMaterialName)
          val _tmpQuestionId: Int?
          if (_stmt.isNull(_columnIndexOfQuestionId)) {
            _tmpQuestionId = null
          } else {
            _tmpQuestionId = _stmt.getLong(_columnIndexOfQuestionId).toInt()
          }
          val _tmpEmbeddingValues: String
          _tmpEmbeddingValues = _stmt.getText(_columnIndexOfEmbeddingValues)
          _item =
              EmbeddingVectorRow(_tmpId,_tmpMaterialName,_tmpQuestionId,_tmpEmbeddingValues)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds a compact change marker of the form count:maxRowid for core_embeddings. For example, 3
   * rows whose largest rowid is 7 give "3:7", and an empty table gives "0:0" because IFNULL turns
   * the NULL MAX into 0. Callers compare it with an earlier value to notice a change in row count
   * or highest rowid without reading any rows.
   */
  public override suspend fun coreVectorFingerprint(): String {
    val _sql: String = "SELECT COUNT(*) || ':' || IFNULL(MAX(rowid), 0) FROM core_embeddings"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: String
        // The aggregate query returns one row even on an empty table, so step() finds a row. If no
        // row came back, error() would throw an IllegalStateException.
        if (_stmt.step()) {
          val _tmp: String
          // SQLite's || operator turns both integers into text, so the whole marker is read as one
          // string.
          _tmp = _stmt.getText(0)
          _result = _tmp
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <kotlin.String>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same marker for workspace_embeddings; an empty table gives "0:0" here too.
   */
  public override suspend fun workspaceVectorFingerprint(): String {
    val _sql: String = "SELECT COUNT(*) || ':' || IFNULL(MAX(rowid), 0) FROM workspace_embeddings"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: String
        if (_stmt.step()) {
          val _tmp: String
          _tmp = _stmt.getText(0)
          _result = _tmp
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <kotlin.String>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds "SELECT ... WHERE id IN (?,?,?)" with one placeholder per id; three ids give three
   * placeholders, bound 1 to 3 in list order. Only ids that exist come back, a duplicated id
   * returns its row once, and with no ORDER BY the results need not follow the order of ids.
   */
  public override suspend fun getCoreTexts(ids: List<String>): List<EmbeddingTextRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT id, chunkText FROM core_embeddings WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    // The SQL is built before performSuspending because it depends only on ids.size; the statement
    // is then prepared for exactly that many parameters.
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds each id in list order; after the loop, _argIndex equals ids.size + 1.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = 0
        val _columnIndexOfChunkText: Int = 1
        val _result: MutableList<EmbeddingTextRow> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: EmbeddingTextRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChunkText: String
          _tmpChunkText = _stmt.getText(_columnIndexOfChunkText)
          // Each result pairs the id with its text, so callers can match texts to ids whatever
          // order the rows arrive in.
          _item_1 = EmbeddingTextRow(_tmpId,_tmpChunkText)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Workspace counterpart of getCoreTexts. The number of ids is bounded by SQLite's limit on host
   * parameters in one statement.
   */
  public override suspend fun getWorkspaceTexts(ids: List<String>): List<EmbeddingTextRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT id, chunkText FROM workspace_embeddings WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = 0
        val _columnIndexOfChunkText: Int = 1
        val _result: MutableList<EmbeddingTextRow> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: EmbeddingTextRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChunkText: String
          _tmpChunkText = _stmt.getText(_columnIndexOfChunkText)
          _item_1 = EmbeddingTextRow(_tmpId,_tmpChunkText)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only the ids of all workspace rows, in no order fixed by the SQL.
   */
  public override suspend fun getWorkspaceEmbeddingIds(): List<String> {
    val _sql: String = "SELECT id FROM workspace_embeddings"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is the single selected id column.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every core row for this material inside a write transaction. Zero matching rows is not
   * an error, and the method does not report how many rows were deleted.
   */
  public override suspend fun deleteCoreEmbeddingsForMaterial(materialName: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM core_embeddings WHERE materialName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, materialName)
      // One step() runs the DELETE; its Boolean result is ignored because a DELETE returns no
      // rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes at most the rows matching this id; an unknown id deletes nothing.
   */
  public override suspend fun deleteCoreEmbedding(id: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM core_embeddings WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Narrower than deleteCoreEmbeddingsForMaterial: it removes only this material's rows whose
   * questionId is NULL and whose chunkIndex equals -2. The material's other chunks stay in place.
   */
  public override suspend fun deleteCoreSectionVectors(materialName: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM core_embeddings WHERE materialName = ? AND questionId IS NULL AND chunkIndex = -2"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, materialName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties core_embeddings with one statement. Room then reports the write, so the core count
   * flow emits 0.
   */
  public override suspend fun deleteAllCoreEmbeddings(): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM core_embeddings"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes one material's workspace rows; core rows for the same material are untouched.
   */
  public override suspend fun deleteWorkspaceEmbeddingsForMaterial(materialName: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM workspace_embeddings WHERE materialName = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, materialName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties workspace_embeddings, which makes the workspace count flow emit 0.
   */
  public override suspend fun deleteAllWorkspaceEmbeddings(): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM workspace_embeddings"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the given ids in one statement and one transaction. Here the IN list is built inside
   * the transaction block, with one placeholder per id, and ids with no row are skipped without
   * error.
   */
  public override suspend fun deleteCoreEmbeddingsByIds(ids: List<String>): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM core_embeddings WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Workspace counterpart of deleteCoreEmbeddingsByIds, with the same placeholder building and
   * binding order.
   */
  public override suspend fun deleteWorkspaceEmbeddingsByIds(ids: List<String>): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM workspace_embeddings WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Room calls this to learn which type converters the DAO needs. The list is empty because every
   * column maps to String, Int, Int? or Long, which the statement binds directly.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
