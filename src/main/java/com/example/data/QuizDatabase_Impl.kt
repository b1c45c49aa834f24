/*
 * Defines the concrete Room database behind QuizDatabase. It creates, drops, checks and clears the
 * SQLite tables and hands out one shared instance of each DAO. When Room opens the file it uses
 * the delegate from createOpenDelegate: a new file gets createAllTables, an older version goes
 * through migration with onPreMigrate first, and every open then runs onValidateSchema and onOpen.
 * onValidateSchema compares each table's expected shape with what SQLite reports and stops at the
 * first mismatch. Each DAO is built lazily around this database, so every query a DAO runs goes
 * through the same connection pool and the same invalidation tracker.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import com.example.classexam.ClassExamDao
import com.example.classexam.ClassExamDao_Impl
import com.example.rag.RagDao
import com.example.rag.RagDao_Impl

import kotlin.reflect.KClass

/**
 * Room database at schema version 15 with fourteen tables served by three DAOs. The table lists in
 * createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables
 * must name the same tables. A table left out of any one list is silently skipped by that step.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class QuizDatabase_Impl : QuizDatabase() {
  /**
   * Kotlin's lazy defaults to synchronized initialization, so concurrent first calls to quizDao()
   * still build exactly one QuizDao_Impl for this database instance.
   */
  private val _quizDao: Lazy<QuizDao> = lazy {
    // Passing this ties the DAO to this database, so its queries use this connection pool and its
    // writes reach this invalidation tracker.
    QuizDao_Impl(this)
  }

  /**
   * Built the same way as _quizDao: one RagDao_Impl per database, created on the first ragDao()
   * call and reused after that.
   */
  private val _ragDao: Lazy<RagDao> = lazy {
    RagDao_Impl(this)
  }

  /**
   * Built the same way as the other DAO fields: one ClassExamDao_Impl per database, created on the
   * first classExamDao() call.
   */
  private val _classExamDao: Lazy<ClassExamDao> = lazy {
    ClassExamDao_Impl(this)
  }

  /**
   * Room calls this while opening the database. The returned delegate bundles the version, the
   * schema hashes, table creation, dropping, the open hooks and validation for this schema.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The arguments are the schema version (15), the identity hash and the legacy identity hash.
    // Room compares the stored version with 15 to choose between creating, migrating or just
    // opening the file. If the version matches but the stored hash does not, the open fails, so
    // any schema change must move the version and both hashes together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(15,
        "f708592bf179c900aae9726b97cbef39", "ff3a8ebee067792bb472670355f56183") {
      // Room runs this on a file with no tables yet. IF NOT EXISTS makes each statement a no-op
      // for a table that already exists, but it does not change an existing table whose columns
      // differ. Only onValidateSchema catches that case.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The key is materialName alone, so one name maps to exactly one row. The four columns
        // without NOT NULL (lastPassAccuracy, lastStudiedDate, quizFileName, pdfLastOpened) must
        // stay nullable, because validation below expects notNull = false for them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `quiz_materials` (`materialName` TEXT NOT NULL, `subject` TEXT NOT NULL, `isPastQuestion` INTEGER NOT NULL, `coverageSectionsJson` TEXT NOT NULL, `skipped` TEXT NOT NULL, `isPriority` INTEGER NOT NULL, `lastPassAccuracy` REAL, `lastStudiedDate` INTEGER, `totalAttempts` INTEGER NOT NULL, `correctAttempts` INTEGER NOT NULL, `studyText` TEXT NOT NULL, `quizFileName` TEXT, `pdfLastOpened` INTEGER, PRIMARY KEY(`materialName`))")
        // The composite key lets question ids repeat across materials: ('Bio', 1) and ('Chem', 1)
        // can coexist, but a second ('Bio', 1) collides with the first. optionE, optionF and
        // lastSelectedOption are the only nullable columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `quiz_questions` (`materialName` TEXT NOT NULL, `id` INTEGER NOT NULL, `type` TEXT NOT NULL, `sourceSection` TEXT NOT NULL, `question` TEXT NOT NULL, `optionA` TEXT NOT NULL, `optionB` TEXT NOT NULL, `optionC` TEXT NOT NULL, `optionD` TEXT NOT NULL, `optionE` TEXT, `optionF` TEXT, `correctOption` TEXT NOT NULL, `answer` TEXT NOT NULL, `explanation` TEXT NOT NULL, `tagsJson` TEXT NOT NULL, `difficulty` TEXT NOT NULL, `isReview` INTEGER NOT NULL, `studyStatus` TEXT NOT NULL, `lastSelectedOption` TEXT, `timesAttempted` INTEGER NOT NULL, `timesCorrect` INTEGER NOT NULL, `lastModifiedAt` INTEGER NOT NULL, PRIMARY KEY(`materialName`, `id`))")
        // The table holds the 13 quiz_materials columns plus 9 more (workspaceId through
        // driveSyncStatus), 22 in all. The key is still materialName alone and workspaceId is not
        // part of it, so two workspaces cannot each hold a material with the same name.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `workspace_materials` (`materialName` TEXT NOT NULL, `workspaceId` TEXT NOT NULL, `subject` TEXT NOT NULL, `isPastQuestion` INTEGER NOT NULL, `coverageSectionsJson` TEXT NOT NULL, `skipped` TEXT NOT NULL, `isPriority` INTEGER NOT NULL, `lastPassAccuracy` REAL, `lastStudiedDate` INTEGER, `totalAttempts` INTEGER NOT NULL, `correctAttempts` INTEGER NOT NULL, `studyText` TEXT NOT NULL, `quizFileName` TEXT, `pdfLastOpened` INTEGER, `sectionTagsJson` TEXT NOT NULL, `isFullCoverage` INTEGER NOT NULL, `processedChunkIndex` INTEGER NOT NULL, `totalChunks` INTEGER NOT NULL, `lastUsedPromptStrategy` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `lastModifiedAt` INTEGER NOT NULL, `driveSyncStatus` TEXT NOT NULL, PRIMARY KEY(`materialName`))")
        // The columns are those of quiz_questions with workspaceId added. The key stays
        // (materialName, id), so workspaceId does not separate question ids that share a material
        // name.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `workspace_questions` (`materialName` TEXT NOT NULL, `id` INTEGER NOT NULL, `workspaceId` TEXT NOT NULL, `type` TEXT NOT NULL, `sourceSection` TEXT NOT NULL, `question` TEXT NOT NULL, `optionA` TEXT NOT NULL, `optionB` TEXT NOT NULL, `optionC` TEXT NOT NULL, `optionD` TEXT NOT NULL, `optionE` TEXT, `optionF` TEXT, `correctOption` TEXT NOT NULL, `answer` TEXT NOT NULL, `explanation` TEXT NOT NULL, `tagsJson` TEXT NOT NULL, `difficulty` TEXT NOT NULL, `isReview` INTEGER NOT NULL, `studyStatus` TEXT NOT NULL, `lastSelectedOption` TEXT, `timesAttempted` INTEGER NOT NULL, `timesCorrect` INTEGER NOT NULL, `lastModifiedAt` INTEGER NOT NULL, PRIMARY KEY(`materialName`, `id`))")
        // Keyed by materialName, so a material has at most one row here. hiddenAt is required, so
        // every row carries a value for it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `core_hidden_items` (`materialName` TEXT NOT NULL, `hiddenAt` INTEGER NOT NULL, PRIMARY KEY(`materialName`))")
        // The id is TEXT and is the sole key. questionId is the only nullable column, so a row
        // need not name a question. embeddingValues is stored as plain TEXT, and any encoding of
        // it happens outside this class.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `core_embeddings` (`id` TEXT NOT NULL, `materialName` TEXT NOT NULL, `questionId` INTEGER, `chunkIndex` INTEGER NOT NULL, `chunkText` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `embeddingValues` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Same layout as core_embeddings plus a required lastModifiedAt. The validation for this
        // table expects 9 columns against core_embeddings' 8.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `workspace_embeddings` (`id` TEXT NOT NULL, `materialName` TEXT NOT NULL, `questionId` INTEGER, `chunkIndex` INTEGER NOT NULL, `chunkText` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `embeddingValues` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lastModifiedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Keyed by the TEXT id only. workspaceId and deckName are ordinary required columns, so
        // they group cards without limiting duplicates.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `workspace_flashcards` (`id` TEXT NOT NULL, `workspaceId` TEXT NOT NULL, `deckName` TEXT NOT NULL, `frontText` TEXT NOT NULL, `backText` TEXT NOT NULL, `tagsJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lastModifiedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The three-part key means one question can have many images, each told apart by its TEXT
        // id. The key order materialName, questionId, id must match primary-key positions 1, 2 and
        // 3 in validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `core_question_images` (`materialName` TEXT NOT NULL, `questionId` INTEGER NOT NULL, `id` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `displayOrder` INTEGER NOT NULL, `caption` TEXT NOT NULL, PRIMARY KEY(`materialName`, `questionId`, `id`))")
        // Identical in layout to core_question_images. Only the table name differs, and validation
        // checks the two tables separately.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `workspace_question_images` (`materialName` TEXT NOT NULL, `questionId` INTEGER NOT NULL, `id` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `displayOrder` INTEGER NOT NULL, `caption` TEXT NOT NULL, PRIMARY KEY(`materialName`, `questionId`, `id`))")
        // The key (materialName, questionId) allows one mnemonic per question. isCore is not in
        // the key, so rows for the same name and id with different isCore values occupy the same
        // key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `question_mnemonics` (`materialName` TEXT NOT NULL, `questionId` INTEGER NOT NULL, `mnemonicText` TEXT NOT NULL, `isCore` INTEGER NOT NULL, `generatedAt` INTEGER NOT NULL, PRIMARY KEY(`materialName`, `questionId`))")
        // Keyed by id. membersJson holds the member list as one TEXT value, so there is no
        // separate membership table for SQL to join against.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `class_groups` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `courseName` TEXT NOT NULL, `teacherUserId` TEXT NOT NULL, `joinCode` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `membersJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // targetSubject, coreMaterialName and workspaceMaterialName are the only nullable columns.
        // The questions themselves live in the questionsJson TEXT column, not in linked rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `class_exams` (`id` TEXT NOT NULL, `classId` TEXT NOT NULL, `title` TEXT NOT NULL, `durationMinutes` INTEGER NOT NULL, `questionPoolSource` TEXT NOT NULL, `targetSubject` TEXT, `coreMaterialName` TEXT, `workspaceMaterialName` TEXT, `totalQuestionsCount` INTEGER NOT NULL, `isOpen` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `questionsJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The key (examId, userId) allows one result row per user per exam. A second result for
        // the same pair collides with the first.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `class_exam_results` (`examId` TEXT NOT NULL, `userId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `totalQuestions` INTEGER NOT NULL, `correctAnswers` INTEGER NOT NULL, `scorePercentage` REAL NOT NULL, `focusLossInfractions` INTEGER NOT NULL, `completedAt` INTEGER NOT NULL, `answers` TEXT NOT NULL, `source` TEXT NOT NULL, PRIMARY KEY(`examId`, `userId`))")
        // This bookkeeping table stores the identity hash that Room checks on later opens. It is
        // deliberately absent from dropAllTables and clearAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id means INSERT OR REPLACE always overwrites the same single row. The quoted
        // hash must equal the identity hash passed to the RoomOpenDelegate constructor, or the
        // next open sees a mismatch.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f708592bf179c900aae9726b97cbef39')")
      }

      // Drops the 14 entity tables but leaves room_master_table, which createAllTables then
      // rewrites. IF EXISTS lets this run against a file where some tables are already gone.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `quiz_materials`")
        connection.execSQL("DROP TABLE IF EXISTS `quiz_questions`")
        connection.execSQL("DROP TABLE IF EXISTS `workspace_materials`")
        connection.execSQL("DROP TABLE IF EXISTS `workspace_questions`")
        connection.execSQL("DROP TABLE IF EXISTS `core_hidden_items`")
        connection.execSQL("DROP TABLE IF EXISTS `core_embeddings`")
        connection.execSQL("DROP TABLE IF EXISTS `workspace_embeddings`")
        connection.execSQL("DROP TABLE IF EXISTS `workspace_flashcards`")
        connection.execSQL("DROP TABLE IF EXISTS `core_question_images`")
        connection.execSQL("DROP TABLE IF EXISTS `workspace_question_images`")
        connection.execSQL("DROP TABLE IF EXISTS `question_mnemonics`")
        connection.execSQL("DROP TABLE IF EXISTS `class_groups`")
        connection.execSQL("DROP TABLE IF EXISTS `class_exams`")
        connection.execSQL("DROP TABLE IF EXISTS `class_exam_results`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Sets up invalidation tracking on the opened connection. This lets writes to the tables
        // named in createInvalidationTracker notify observers, and it has to happen on every open,
        // not only on create.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes Room's FTS sync triggers before any migration step runs, so migrations do not
        // act through those triggers. createInvalidationTracker passes an empty shadow-table map,
        // so this schema itself declares no FTS tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the 14 tables in creation order. For each one it builds the expected TableInfo,
      // reads the live table with read(connection, name) and compares the two. The first
      // difference returns a failed result with an Expected/Found message, and tables after it are
      // not checked.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // The TableInfo.Column arguments are name, SQLite type, notNull, primary-key position,
        // default value and origin. A position of 0 means the column is not part of the key, and 1
        // means it is the first, here the only, key column.
        val _columnsQuizMaterials: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuizMaterials.put("materialName", TableInfo.Column("materialName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizMaterials.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizMaterials.put("isPastQuestion", TableInfo.Column("isPastQuestion", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizMaterials.put("coverageSectionsJson", TableInfo.Column("coverageSectionsJson",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizMaterials.put("skipped", TableInfo.Column("skipped", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizMaterials.put("isPriority", TableInfo.Column("isPriority", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // notNull false matches the REAL column declared without NOT NULL. Adding NOT NULL in
        // createAllTables without changing this flag would make every fresh database fail
        // validation.
        _columnsQuizMaterials.put("lastPassAccuracy", TableInfo.Column("lastPassAccuracy", "REAL",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizMaterials.put("lastStudiedDate", TableInfo.Column("lastStudiedDate", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizMaterials.put("totalAttempts", TableInfo.Column("totalAttempts", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizMaterials.put("correctAttempts", TableInfo.Column("correctAttempts", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizMaterials.put("studyText", TableInfo.Column("studyText", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizMaterials.put("quizFileName", TableInfo.Column("quizFileName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizMaterials.put("pdfLastOpened", TableInfo.Column("pdfLastOpened", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets declare that the table has no foreign keys and no indices. TableInfo equality
        // compares foreign keys too, so a key added in createAllTables must also be added here.
        val _foreignKeysQuizMaterials: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuizMaterials: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoQuizMaterials: TableInfo = TableInfo("quiz_materials", _columnsQuizMaterials,
            _foreignKeysQuizMaterials, _indicesQuizMaterials)
        // Reads the table as it exists on disk, including columns, key positions and foreign keys,
        // for comparison with the expected description.
        val _existingQuizMaterials: TableInfo = read(connection, "quiz_materials")
        // Equality covers the table name, every column's type, nullability and key position, and
        // the foreign keys. One differing column is enough to fail.
        if (!_infoQuizMaterials.equals(_existingQuizMaterials)) {
          // trimMargin removes everything up to each '|', so the message reads: the table name
          // with its entity class in parentheses, then ' Expected:', the expected TableInfo, a
          // blank line, ' Found:' and the live TableInfo. A false result stops the open with this
          // text.
          return RoomOpenDelegate.ValidationResult(false, """
              |quiz_materials(com.example.data.QuizMaterial).
              | Expected:
              |""".trimMargin() + _infoQuizMaterials + """
              |
              | Found:
              |""".trimMargin() + _existingQuizMaterials)
        }
        // Same pattern for quiz_questions, whose key spans two columns. The order of the put calls
        // does not matter, because the columns are looked up by name in the map.
        val _columnsQuizQuestions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuizQuestions.put("materialName", TableInfo.Column("materialName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Position 2 makes id the second key column after materialName, matching PRIMARY
        // KEY(`materialName`, `id`). Swapping the positions to 2 and 1 would fail against that
        // table.
        _columnsQuizQuestions.put("id", TableInfo.Column("id", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("sourceSection", TableInfo.Column("sourceSection", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("question", TableInfo.Column("question", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("optionA", TableInfo.Column("optionA", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("optionB", TableInfo.Column("optionB", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("optionC", TableInfo.Column("optionC", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("optionD", TableInfo.Column("optionD", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // optionE and optionF are the only nullable options, so a question must carry A to D,
        // while E and F may be absent.
        _columnsQuizQuestions.put("optionE", TableInfo.Column("optionE", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("optionF", TableInfo.Column("optionF", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("correctOption", TableInfo.Column("correctOption", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("answer", TableInfo.Column("answer", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("explanation", TableInfo.Column("explanation", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("tagsJson", TableInfo.Column("tagsJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("difficulty", TableInfo.Column("difficulty", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("isReview", TableInfo.Column("isReview", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("studyStatus", TableInfo.Column("studyStatus", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // lastSelectedOption is nullable and the other tracking columns are required, which
        // matches the CREATE TABLE statement for quiz_questions.
        _columnsQuizQuestions.put("lastSelectedOption", TableInfo.Column("lastSelectedOption",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("timesAttempted", TableInfo.Column("timesAttempted", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("timesCorrect", TableInfo.Column("timesCorrect", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuizQuestions.put("lastModifiedAt", TableInfo.Column("lastModifiedAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuizQuestions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuizQuestions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoQuizQuestions: TableInfo = TableInfo("quiz_questions", _columnsQuizQuestions,
            _foreignKeysQuizQuestions, _indicesQuizQuestions)
        // If this table were created by an older schema, without lastModifiedAt for example, the
        // column maps would differ here.
        val _existingQuizQuestions: TableInfo = read(connection, "quiz_questions")
        if (!_infoQuizQuestions.equals(_existingQuizQuestions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |quiz_questions(com.example.data.QuizQuestion).
              | Expected:
              |""".trimMargin() + _infoQuizQuestions + """
              |
              | Found:
              |""".trimMargin() + _existingQuizQuestions)
        }
        // This map must list all 22 columns. A column present in the live table but missing here
        // also counts as a mismatch, because equality compares the whole column map.
        val _columnsWorkspaceMaterials: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorkspaceMaterials.put("materialName", TableInfo.Column("materialName", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        // Position 0 confirms that workspaceId is an ordinary column, not a key column, which
        // agrees with PRIMARY KEY(`materialName`) in createAllTables.
        _columnsWorkspaceMaterials.put("workspaceId", TableInfo.Column("workspaceId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("isPastQuestion", TableInfo.Column("isPastQuestion",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("coverageSectionsJson",
            TableInfo.Column("coverageSectionsJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("skipped", TableInfo.Column("skipped", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("isPriority", TableInfo.Column("isPriority", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("lastPassAccuracy", TableInfo.Column("lastPassAccuracy",
            "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("lastStudiedDate", TableInfo.Column("lastStudiedDate",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("totalAttempts", TableInfo.Column("totalAttempts", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("correctAttempts", TableInfo.Column("correctAttempts",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("studyText", TableInfo.Column("studyText", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("quizFileName", TableInfo.Column("quizFileName", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("pdfLastOpened", TableInfo.Column("pdfLastOpened", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("sectionTagsJson", TableInfo.Column("sectionTagsJson",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("isFullCoverage", TableInfo.Column("isFullCoverage",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("processedChunkIndex",
            TableInfo.Column("processedChunkIndex", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("totalChunks", TableInfo.Column("totalChunks", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("lastUsedPromptStrategy",
            TableInfo.Column("lastUsedPromptStrategy", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("lastModifiedAt", TableInfo.Column("lastModifiedAt",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceMaterials.put("driveSyncStatus", TableInfo.Column("driveSyncStatus", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkspaceMaterials: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWorkspaceMaterials: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorkspaceMaterials: TableInfo = TableInfo("workspace_materials",
            _columnsWorkspaceMaterials, _foreignKeysWorkspaceMaterials, _indicesWorkspaceMaterials)
        // Reads the live workspace_materials table for comparison with the 22-column description
        // above.
        val _existingWorkspaceMaterials: TableInfo = read(connection, "workspace_materials")
        if (!_infoWorkspaceMaterials.equals(_existingWorkspaceMaterials)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |workspace_materials(com.example.data.WorkspaceMaterial).
              | Expected:
              |""".trimMargin() + _infoWorkspaceMaterials + """
              |
              | Found:
              |""".trimMargin() + _existingWorkspaceMaterials)
        }
        // Same 23-column shape as quiz_questions plus workspaceId. The key positions again put
        // materialName at 1 and id at 2.
        val _columnsWorkspaceQuestions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorkspaceQuestions.put("materialName", TableInfo.Column("materialName", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("id", TableInfo.Column("id", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        // workspaceId is required (notNull true) but has key position 0, so it takes no part in
        // the composite key.
        _columnsWorkspaceQuestions.put("workspaceId", TableInfo.Column("workspaceId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("sourceSection", TableInfo.Column("sourceSection", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("question", TableInfo.Column("question", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("optionA", TableInfo.Column("optionA", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("optionB", TableInfo.Column("optionB", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("optionC", TableInfo.Column("optionC", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("optionD", TableInfo.Column("optionD", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("optionE", TableInfo.Column("optionE", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("optionF", TableInfo.Column("optionF", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("correctOption", TableInfo.Column("correctOption", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("answer", TableInfo.Column("answer", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("explanation", TableInfo.Column("explanation", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("tagsJson", TableInfo.Column("tagsJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("difficulty", TableInfo.Column("difficulty", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("isReview", TableInfo.Column("isReview", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("studyStatus", TableInfo.Column("studyStatus", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("lastSelectedOption", TableInfo.Column("lastSelectedOption",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("timesAttempted", TableInfo.Column("timesAttempted",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("timesCorrect", TableInfo.Column("timesCorrect", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestions.put("lastModifiedAt", TableInfo.Column("lastModifiedAt",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkspaceQuestions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWorkspaceQuestions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorkspaceQuestions: TableInfo = TableInfo("workspace_questions",
            _columnsWorkspaceQuestions, _foreignKeysWorkspaceQuestions,
            _indicesWorkspaceQuestions)
        // A mismatch here is reported as workspace_questions with its own entity class name, so
        // the failing table can be identified from the message.
        val _existingWorkspaceQuestions: TableInfo = read(connection, "workspace_questions")
        if (!_infoWorkspaceQuestions.equals(_existingWorkspaceQuestions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |workspace_questions(com.example.data.WorkspaceQuestion).
              | Expected:
              |""".trimMargin() + _infoWorkspaceQuestions + """
              |
              | Found:
              |""".trimMargin() + _existingWorkspaceQuestions)
        }
        // A two-column table. materialName is the sole key at position 1, and hiddenAt is a
        // required INTEGER.
        val _columnsCoreHiddenItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCoreHiddenItems.put("materialName", TableInfo.Column("materialName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCoreHiddenItems.put("hiddenAt", TableInfo.Column("hiddenAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCoreHiddenItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCoreHiddenItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCoreHiddenItems: TableInfo = TableInfo("core_hidden_items",
            _columnsCoreHiddenItems, _foreignKeysCoreHiddenItems, _indicesCoreHiddenItems)
        val _existingCoreHiddenItems: TableInfo = read(connection, "core_hidden_items")
        if (!_infoCoreHiddenItems.equals(_existingCoreHiddenItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |core_hidden_items(com.example.data.CoreHiddenItem).
              | Expected:
              |""".trimMargin() + _infoCoreHiddenItems + """
              |
              | Found:
              |""".trimMargin() + _existingCoreHiddenItems)
        }
        // The key is a single TEXT id, so the key column's type is TEXT, not INTEGER as in the
        // question tables.
        val _columnsCoreEmbeddings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCoreEmbeddings.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCoreEmbeddings.put("materialName", TableInfo.Column("materialName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // questionId is nullable, matching the column declared without NOT NULL, so a row may
        // carry no question id.
        _columnsCoreEmbeddings.put("questionId", TableInfo.Column("questionId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCoreEmbeddings.put("chunkIndex", TableInfo.Column("chunkIndex", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCoreEmbeddings.put("chunkText", TableInfo.Column("chunkText", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCoreEmbeddings.put("contentHash", TableInfo.Column("contentHash", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // embeddingValues is checked as a TEXT column. The stored format of its contents is not
        // visible to this check, only its type and nullability.
        _columnsCoreEmbeddings.put("embeddingValues", TableInfo.Column("embeddingValues", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCoreEmbeddings.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCoreEmbeddings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCoreEmbeddings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCoreEmbeddings: TableInfo = TableInfo("core_embeddings", _columnsCoreEmbeddings,
            _foreignKeysCoreEmbeddings, _indicesCoreEmbeddings)
        val _existingCoreEmbeddings: TableInfo = read(connection, "core_embeddings")
        if (!_infoCoreEmbeddings.equals(_existingCoreEmbeddings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |core_embeddings(com.example.rag.CoreEmbeddingEntity).
              | Expected:
              |""".trimMargin() + _infoCoreEmbeddings + """
              |
              | Found:
              |""".trimMargin() + _existingCoreEmbeddings)
        }
        // Checked separately from core_embeddings. The only difference in its description is the
        // extra required lastModifiedAt column.
        val _columnsWorkspaceEmbeddings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorkspaceEmbeddings.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceEmbeddings.put("materialName", TableInfo.Column("materialName", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceEmbeddings.put("questionId", TableInfo.Column("questionId", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceEmbeddings.put("chunkIndex", TableInfo.Column("chunkIndex", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceEmbeddings.put("chunkText", TableInfo.Column("chunkText", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceEmbeddings.put("contentHash", TableInfo.Column("contentHash", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceEmbeddings.put("embeddingValues", TableInfo.Column("embeddingValues",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceEmbeddings.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceEmbeddings.put("lastModifiedAt", TableInfo.Column("lastModifiedAt",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkspaceEmbeddings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWorkspaceEmbeddings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorkspaceEmbeddings: TableInfo = TableInfo("workspace_embeddings",
            _columnsWorkspaceEmbeddings, _foreignKeysWorkspaceEmbeddings,
            _indicesWorkspaceEmbeddings)
        val _existingWorkspaceEmbeddings: TableInfo = read(connection, "workspace_embeddings")
        if (!_infoWorkspaceEmbeddings.equals(_existingWorkspaceEmbeddings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |workspace_embeddings(com.example.rag.WorkspaceEmbeddingEntity).
              | Expected:
              |""".trimMargin() + _infoWorkspaceEmbeddings + """
              |
              | Found:
              |""".trimMargin() + _existingWorkspaceEmbeddings)
        }
        // Eight columns, all required, with id as the only key column. Any nullable column in the
        // live table would fail equality.
        val _columnsWorkspaceFlashcards: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorkspaceFlashcards.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceFlashcards.put("workspaceId", TableInfo.Column("workspaceId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceFlashcards.put("deckName", TableInfo.Column("deckName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceFlashcards.put("frontText", TableInfo.Column("frontText", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceFlashcards.put("backText", TableInfo.Column("backText", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceFlashcards.put("tagsJson", TableInfo.Column("tagsJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceFlashcards.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceFlashcards.put("lastModifiedAt", TableInfo.Column("lastModifiedAt",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkspaceFlashcards: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWorkspaceFlashcards: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorkspaceFlashcards: TableInfo = TableInfo("workspace_flashcards",
            _columnsWorkspaceFlashcards, _foreignKeysWorkspaceFlashcards,
            _indicesWorkspaceFlashcards)
        val _existingWorkspaceFlashcards: TableInfo = read(connection, "workspace_flashcards")
        if (!_infoWorkspaceFlashcards.equals(_existingWorkspaceFlashcards)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |workspace_flashcards(com.example.data.Flashcard).
              | Expected:
              |""".trimMargin() + _infoWorkspaceFlashcards + """
              |
              | Found:
              |""".trimMargin() + _existingWorkspaceFlashcards)
        }
        // The key has three parts: materialName at 1, questionId at 2 and id at 3, mirroring the
        // PRIMARY KEY clause order.
        val _columnsCoreQuestionImages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCoreQuestionImages.put("materialName", TableInfo.Column("materialName", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCoreQuestionImages.put("questionId", TableInfo.Column("questionId", "INTEGER", true,
            2, null, TableInfo.CREATED_FROM_ENTITY))
        // The third key column is TEXT while questionId is INTEGER, so the declared types must
        // line up with their key positions, not just the column names.
        _columnsCoreQuestionImages.put("id", TableInfo.Column("id", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCoreQuestionImages.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCoreQuestionImages.put("displayOrder", TableInfo.Column("displayOrder", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCoreQuestionImages.put("caption", TableInfo.Column("caption", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCoreQuestionImages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCoreQuestionImages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCoreQuestionImages: TableInfo = TableInfo("core_question_images",
            _columnsCoreQuestionImages, _foreignKeysCoreQuestionImages,
            _indicesCoreQuestionImages)
        val _existingCoreQuestionImages: TableInfo = read(connection, "core_question_images")
        if (!_infoCoreQuestionImages.equals(_existingCoreQuestionImages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |core_question_images(com.example.data.CoreQuestionImage).
              | Expected:
              |""".trimMargin() + _infoCoreQuestionImages + """
              |
              | Found:
              |""".trimMargin() + _existingCoreQuestionImages)
        }
        // Same description as core_question_images under a different table name. Both must change
        // together if one layout changes.
        val _columnsWorkspaceQuestionImages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorkspaceQuestionImages.put("materialName", TableInfo.Column("materialName", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestionImages.put("questionId", TableInfo.Column("questionId", "INTEGER",
            true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestionImages.put("id", TableInfo.Column("id", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestionImages.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestionImages.put("displayOrder", TableInfo.Column("displayOrder",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceQuestionImages.put("caption", TableInfo.Column("caption", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkspaceQuestionImages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWorkspaceQuestionImages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorkspaceQuestionImages: TableInfo = TableInfo("workspace_question_images",
            _columnsWorkspaceQuestionImages, _foreignKeysWorkspaceQuestionImages,
            _indicesWorkspaceQuestionImages)
        // Reads the live image table. A mismatch at this point means the tables after it, from
        // question_mnemonics onward, are never checked on this open.
        val _existingWorkspaceQuestionImages: TableInfo = read(connection,
            "workspace_question_images")
        if (!_infoWorkspaceQuestionImages.equals(_existingWorkspaceQuestionImages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |workspace_question_images(com.example.data.WorkspaceQuestionImage).
              | Expected:
              |""".trimMargin() + _infoWorkspaceQuestionImages + """
              |
              | Found:
              |""".trimMargin() + _existingWorkspaceQuestionImages)
        }
        // The key is (materialName, questionId) at positions 1 and 2. isCore and generatedAt are
        // required non-key columns.
        val _columnsQuestionMnemonics: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuestionMnemonics.put("materialName", TableInfo.Column("materialName", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionMnemonics.put("questionId", TableInfo.Column("questionId", "INTEGER", true,
            2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionMnemonics.put("mnemonicText", TableInfo.Column("mnemonicText", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionMnemonics.put("isCore", TableInfo.Column("isCore", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuestionMnemonics.put("generatedAt", TableInfo.Column("generatedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuestionMnemonics: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuestionMnemonics: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoQuestionMnemonics: TableInfo = TableInfo("question_mnemonics",
            _columnsQuestionMnemonics, _foreignKeysQuestionMnemonics, _indicesQuestionMnemonics)
        val _existingQuestionMnemonics: TableInfo = read(connection, "question_mnemonics")
        if (!_infoQuestionMnemonics.equals(_existingQuestionMnemonics)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |question_mnemonics(com.example.data.QuestionMnemonicEntity).
              | Expected:
              |""".trimMargin() + _infoQuestionMnemonics + """
              |
              | Found:
              |""".trimMargin() + _existingQuestionMnemonics)
        }
        // Seven required columns keyed by the TEXT id. joinCode is an ordinary column, so this
        // schema does not force it to be unique.
        val _columnsClassGroups: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClassGroups.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClassGroups.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClassGroups.put("courseName", TableInfo.Column("courseName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClassGroups.put("teacherUserId", TableInfo.Column("teacherUserId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassGroups.put("joinCode", TableInfo.Column("joinCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClassGroups.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClassGroups.put("membersJson", TableInfo.Column("membersJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClassGroups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClassGroups: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClassGroups: TableInfo = TableInfo("class_groups", _columnsClassGroups,
            _foreignKeysClassGroups, _indicesClassGroups)
        val _existingClassGroups: TableInfo = read(connection, "class_groups")
        if (!_infoClassGroups.equals(_existingClassGroups)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |class_groups(com.example.classexam.ClassGroupEntity).
              | Expected:
              |""".trimMargin() + _infoClassGroups + """
              |
              | Found:
              |""".trimMargin() + _existingClassGroups)
        }
        // Twelve columns. The three material and subject references are nullable, and everything
        // else, including questionsJson, is required.
        val _columnsClassExams: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClassExams.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExams.put("classId", TableInfo.Column("classId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExams.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExams.put("durationMinutes", TableInfo.Column("durationMinutes", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExams.put("questionPoolSource", TableInfo.Column("questionPoolSource", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // targetSubject, coreMaterialName and workspaceMaterialName are the only columns here with
        // notNull false. An exam row may leave any of them empty.
        _columnsClassExams.put("targetSubject", TableInfo.Column("targetSubject", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExams.put("coreMaterialName", TableInfo.Column("coreMaterialName", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExams.put("workspaceMaterialName", TableInfo.Column("workspaceMaterialName",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExams.put("totalQuestionsCount", TableInfo.Column("totalQuestionsCount",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExams.put("isOpen", TableInfo.Column("isOpen", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExams.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExams.put("questionsJson", TableInfo.Column("questionsJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClassExams: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClassExams: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClassExams: TableInfo = TableInfo("class_exams", _columnsClassExams,
            _foreignKeysClassExams, _indicesClassExams)
        val _existingClassExams: TableInfo = read(connection, "class_exams")
        if (!_infoClassExams.equals(_existingClassExams)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |class_exams(com.example.classexam.ClassExamEntity).
              | Expected:
              |""".trimMargin() + _infoClassExams + """
              |
              | Found:
              |""".trimMargin() + _existingClassExams)
        }
        // The key is two TEXT columns, examId at position 1 and userId at position 2, matching
        // PRIMARY KEY(`examId`, `userId`).
        val _columnsClassExamResults: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClassExamResults.put("examId", TableInfo.Column("examId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExamResults.put("userId", TableInfo.Column("userId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExamResults.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExamResults.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExamResults.put("totalQuestions", TableInfo.Column("totalQuestions", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExamResults.put("correctAnswers", TableInfo.Column("correctAnswers", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // scorePercentage is a required REAL. Its relation to correctAnswers and totalQuestions is
        // not enforced by the schema, and all three are stored as given.
        _columnsClassExamResults.put("scorePercentage", TableInfo.Column("scorePercentage", "REAL",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExamResults.put("focusLossInfractions",
            TableInfo.Column("focusLossInfractions", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExamResults.put("completedAt", TableInfo.Column("completedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExamResults.put("answers", TableInfo.Column("answers", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClassExamResults.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClassExamResults: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClassExamResults: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClassExamResults: TableInfo = TableInfo("class_exam_results",
            _columnsClassExamResults, _foreignKeysClassExamResults, _indicesClassExamResults)
        val _existingClassExamResults: TableInfo = read(connection, "class_exam_results")
        if (!_infoClassExamResults.equals(_existingClassExamResults)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |class_exam_results(com.example.classexam.ExamResultEntity).
              | Expected:
              |""".trimMargin() + _infoClassExamResults + """
              |
              | Found:
              |""".trimMargin() + _existingClassExamResults)
        }
        // Reached only when all 14 tables matched their expected descriptions, so the open goes
        // ahead with no message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // Room keeps this delegate for the open sequence. The object holds no state of its own beyond
    // the constants passed to its constructor.
    return _openDelegate
  }

  /**
   * The empty shadow-table map means no FTS tables, and the empty view map means no views depend
   * on these tables. Observers hear about writes only to the table names passed here.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "quiz_materials",
        "quiz_questions", "workspace_materials", "workspace_questions", "core_hidden_items",
        "core_embeddings", "workspace_embeddings", "workspace_flashcards", "core_question_images",
        "workspace_question_images", "question_mnemonics", "class_groups", "class_exams",
        "class_exam_results")
  }

  /**
   * The first argument false tells performClear that the schema has no foreign keys. It deletes
   * rows from the listed tables but keeps the tables themselves and room_master_table, so the
   * identity hash survives a clear.
   */
  public override fun clearAllTables() {
    super.performClear(false, "quiz_materials", "quiz_questions", "workspace_materials",
        "workspace_questions", "core_hidden_items", "core_embeddings", "workspace_embeddings",
        "workspace_flashcards", "core_question_images", "workspace_question_images",
        "question_mnemonics", "class_groups", "class_exams", "class_exam_results")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs, so Room can check
   * the converters supplied when the database is built. The DAO implementations own these lists.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(QuizDao::class, QuizDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RagDao::class, RagDao_Impl.getRequiredConverters())
    // ClassExamDao_Impl exposes its list through the requiredConverters property, while the other
    // two DAOs use a getRequiredConverters() function. Both forms return the same kind of list.
    _typeConvertersMap.put(ClassExamDao::class, ClassExamDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so building this database requires no auto-migration spec instances.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list regardless of the specs passed in, so auto-migrations contribute no
   * steps to an upgrade toward version 15.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call constructs QuizDao_Impl, and every later call returns that same instance.
   */
  public override fun quizDao(): QuizDao = _quizDao.value

  /**
   * Returns the single lazily built RagDao_Impl, created on first access.
   */
  public override fun ragDao(): RagDao = _ragDao.value

  /**
   * Returns the single lazily built ClassExamDao_Impl, created on first access.
   */
  public override fun classExamDao(): ClassExamDao = _classExamDao.value
}
