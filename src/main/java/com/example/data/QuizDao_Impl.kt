/*
 * Maps each QuizDao call to SQL through a small set of shared helpers over Room's connection API.
 * Reads go through readAll, which prepares the statement, binds arguments with bindArgs, builds a
 * row reader from the statement's column names and closes the statement at the end. queryList runs
 * readAll once, while flowList and flowFirst hand it to createFlow together with the tables to
 * watch. UPDATE and DELETE statements go through execute, and inserts and entity updates go
 * through adapter fields created once per DAO. Operations with interface default bodies run those
 * bodies inside performInTransactionSuspending, so their steps commit or roll back together.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements QuizDao over the tables that QuizDatabase_Impl creates: quiz_materials,
 * quiz_questions, workspace_materials, workspace_questions, core_hidden_items,
 * workspace_flashcards, core_question_images, workspace_question_images and question_mnemonics.
 * Writes run inside a transaction; one-shot reads run read-only; Flow methods re-run their query
 * whenever one of their tables is invalidated. Rows are mapped by column name, not by position.
 * Every value reaches SQLite as a bound parameter.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class QuizDao_Impl(
  private val __db: RoomDatabase,
) : QuizDao {
  /**
   * Each insert adapter is created once with the DAO and reused by every call that writes that
   * entity. The statement text and the column binding live in the adapter class, not here.
   */
  private val __insertAdapterOfQuizMaterial: EntityInsertAdapter<QuizMaterial> = QuizMaterialInsertAdapter()

  private val __insertAdapterOfQuizQuestion: EntityInsertAdapter<QuizQuestion> = QuizQuestionInsertAdapter()

  private val __insertAdapterOfWorkspaceMaterial: EntityInsertAdapter<WorkspaceMaterial> = WorkspaceMaterialInsertAdapter()

  private val __insertAdapterOfWorkspaceQuestion: EntityInsertAdapter<WorkspaceQuestion> = WorkspaceQuestionInsertAdapter()

  private val __insertAdapterOfCoreHiddenItem: EntityInsertAdapter<CoreHiddenItem> = CoreHiddenItemInsertAdapter()

  private val __insertAdapterOfCoreQuestionImage: EntityInsertAdapter<CoreQuestionImage> = CoreQuestionImageInsertAdapter()

  private val __insertAdapterOfWorkspaceQuestionImage: EntityInsertAdapter<WorkspaceQuestionImage> = WorkspaceQuestionImageInsertAdapter()

  private val __insertAdapterOfFlashcard: EntityInsertAdapter<Flashcard> = FlashcardInsertAdapter()

  /**
   * The update adapters are used through handle(connection, entity) by the four update methods.
   * Like the insert adapters, each one is built once and shared across calls.
   */
  private val __updateAdapterOfQuizMaterial: QuizMaterialUpdateAdapter = QuizMaterialUpdateAdapter()

  private val __updateAdapterOfQuizQuestion: QuizQuestionUpdateAdapter = QuizQuestionUpdateAdapter()

  private val __updateAdapterOfWorkspaceMaterial: WorkspaceMaterialUpdateAdapter = WorkspaceMaterialUpdateAdapter()

  private val __updateAdapterOfWorkspaceQuestion: WorkspaceQuestionUpdateAdapter = WorkspaceQuestionUpdateAdapter()

  /**
   * This is the only adapter written out inline in the DAO, so its SQL and bind order can be read
   * directly below.
   */
  private val __insertAdapterOfQuestionMnemonicEntity: EntityInsertAdapter<QuestionMnemonicEntity> =
      object : EntityInsertAdapter<QuestionMnemonicEntity>() {
    // A second mnemonic for the same (materialName, questionId) replaces the first.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `question_mnemonics` (`materialName`,`questionId`,`mnemonicText`,`isCore`,`generatedAt`) VALUES (?,?,?,?,?)"

    // Bind indexes follow the column list in createQuery. Index 1 is materialName, index 2 is
    // questionId, and so on through generatedAt at index 5, so both lists must change together.
    protected override fun bind(statement: SQLiteStatement, entity: QuestionMnemonicEntity) {
      statement.bindText(1, entity.materialName)
      // The Int id is widened to Long because SQLite integer binding takes a Long. mnemonicReader
      // narrows it back with int().
      statement.bindLong(2, entity.questionId.toLong())
      statement.bindText(3, entity.mnemonicText)
      // isCore is stored as 1 or 0. mnemonicReader turns any non-zero value back into true.
      statement.bindLong(4, if (entity.isCore) 1L else 0L)
      statement.bindLong(5, entity.generatedAt)
    }
  }

  // ---- Shared statement helpers ----

  /**
   * Binds each argument in order from index 1. Booleans are stored as 1 or 0, like the adapters do.
   */
  private fun bindArgs(_stmt: SQLiteStatement, args: List<Any?>) {
    // SQLite parameter indexes start at 1, not 0. For listOf(subject, isPastQuestion), the subject
    // goes to the first "?" and the flag goes to the second.
    var _argIndex: Int = 1
    for (_arg: Any? in args) {
      // The branches are checked in order. A null is bound as SQL NULL, and a Boolean goes to 1 or
      // 0. Any Number, including a Float or Double, goes through toLong(), so 2.7 would be bound
      // as 2. Any other type throws before the statement runs.
      when (_arg) {
        null -> _stmt.bindNull(_argIndex)
        is String -> _stmt.bindText(_argIndex, _arg)
        is Boolean -> _stmt.bindLong(_argIndex, if (_arg) 1L else 0L)
        is Number -> _stmt.bindLong(_argIndex, _arg.toLong())
        else -> throw IllegalArgumentException("Unsupported argument type: ${_arg::class}")
      }
      // The index advances for every argument, including nulls. The args list must therefore have
      // exactly one entry per "?" in the SQL, in the same order.
      _argIndex++
    }
  }

  /**
   * The row reader is built once per statement from the column names, then applied to each row.
   */
  private fun <T> readAll(_connection: SQLiteConnection, _sql: String, args: List<Any?>,
      reader: (SQLiteStatement) -> (SQLiteStatement) -> T): List<T> {
    // The statement is prepared on the connection that performSuspending or createFlow supplies.
    // It is never kept beyond this call.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Arguments must be bound before the first step(). Binding after stepping would have no
      // effect on rows that were already read.
      bindArgs(_stmt, args)
      // The outer reader runs once here, after prepare, because it needs the statement to look up
      // column indexes by name. If a column is missing, it throws at this point, before any row is
      // read.
      val _row: (SQLiteStatement) -> T = reader(_stmt)
      val _result: MutableList<T> = mutableListOf()
      // step() returns true while a row is available and false once the rows run out. A query that
      // matches nothing therefore returns an empty list, not null.
      while (_stmt.step()) {
        _result.add(_row(_stmt))
      }
      return _result
    } finally {
      // The finally block closes the statement even when binding, column lookup or row mapping
      // throws.
      _stmt.close()
    }
  }

  /**
   * Runs on a read-only connection with no transaction, because the two flags are isReadOnly =
   * true and inTransaction = false. It suits single SELECTs only.
   */
  private suspend fun <T> queryList(_sql: String, args: List<Any?>,
      reader: (SQLiteStatement) -> (SQLiteStatement) -> T): List<T> =
      performSuspending(__db, true, false) { _connection -> readAll(_connection, _sql, args, reader) }

  /**
   * The SQL is re-run whenever any table in the tables array changes. The array must list every
   * table the SQL reads. For example, the stats queries pass both the materials table and the
   * questions table, so that editing a question also refreshes the counts.
   */
  private fun <T> flowList(tables: Array<String>, _sql: String, args: List<Any?>,
      reader: (SQLiteStatement) -> (SQLiteStatement) -> T): Flow<List<T>> =
      createFlow(__db, false, tables) { _connection -> readAll(_connection, _sql, args, reader) }

  /**
   * Emits null when the query returns no rows, so a deleted material shows up as null in the flow
   * rather than as an error.
   */
  private fun <T> flowFirst(tables: Array<String>, _sql: String, args: List<Any?>,
      reader: (SQLiteStatement) -> (SQLiteStatement) -> T): Flow<T?> =
      createFlow(__db, false, tables) { _connection -> readAll(_connection, _sql, args, reader).firstOrNull() }

  /**
   * One write statement (UPDATE or DELETE) inside a transaction.
   */
  private suspend fun execute(_sql: String, args: List<Any?>): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // Runs on a writable connection inside a transaction. If step() throws, the transaction rolls
    // back and the exception reaches the caller.
    try {
      bindArgs(_stmt, args)
      // UPDATE and DELETE return no rows, so a single step() runs the statement to completion. The
      // number of rows changed is not returned.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * "SELECT ... WHERE materialName IN (?,?,...)" with one placeholder per name. An empty list
   * gives "IN ()", which matches no rows.
   */
  private fun inListSql(prefix: String, size: Int): String {
    // The prefix must already end at the column name, such as "... WHERE materialName". This
    // helper adds only the IN clause.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append(prefix)
    _stringBuilder.append(" IN (")
    // appendPlaceholders writes one "?" per item, separated by commas. With size 3 the result is
    // "... WHERE materialName IN (?,?,?)", and the list itself is then passed as the bind
    // arguments.
    appendPlaceholders(_stringBuilder, size)
    _stringBuilder.append(")")
    return _stringBuilder.toString()
  }

  /**
   * Used for columns that may hold NULL, such as quizFileName and optionE, so that NULL comes back
   * as a Kotlin null instead of being read as text.
   */
  private fun SQLiteStatement.textOrNull(index: Int): String? = if (isNull(index)) null else getText(index)

  private fun SQLiteStatement.longOrNull(index: Int): Long? = if (isNull(index)) null else getLong(index)

  /**
   * SQLite REAL values are read as Double and then narrowed to Float. For example, 0.8 comes back
   * as 0.8f, with float precision.
   */
  private fun SQLiteStatement.floatOrNull(index: Int): Float? = if (isNull(index)) null else getDouble(index).toFloat()

  /**
   * Any non-zero value counts as true, so a stored 2 reads as true. Only 0 reads as false.
   */
  private fun SQLiteStatement.bool(index: Int): Boolean = getLong(index).toInt() != 0

  /**
   * The Long is narrowed with toInt(). A value outside the Int range keeps only its low 32 bits.
   */
  private fun SQLiteStatement.int(index: Int): Int = getLong(index).toInt()

  // ---- Row readers ----

  private val quizMaterialReader: (SQLiteStatement) -> (SQLiteStatement) -> QuizMaterial = { _stmt ->
    val _cMaterialName: Int = getColumnIndexOrThrow(_stmt, "materialName")
    val _cSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
    val _cIsPastQuestion: Int = getColumnIndexOrThrow(_stmt, "isPastQuestion")
    val _cCoverage: Int = getColumnIndexOrThrow(_stmt, "coverageSectionsJson")
    val _cSkipped: Int = getColumnIndexOrThrow(_stmt, "skipped")
    val _cIsPriority: Int = getColumnIndexOrThrow(_stmt, "isPriority")
    val _cLastPassAccuracy: Int = getColumnIndexOrThrow(_stmt, "lastPassAccuracy")
    val _cLastStudiedDate: Int = getColumnIndexOrThrow(_stmt, "lastStudiedDate")
    val _cTotalAttempts: Int = getColumnIndexOrThrow(_stmt, "totalAttempts")
    val _cCorrectAttempts: Int = getColumnIndexOrThrow(_stmt, "correctAttempts")
    val _cStudyText: Int = getColumnIndexOrThrow(_stmt, "studyText")
    val _cQuizFileName: Int = getColumnIndexOrThrow(_stmt, "quizFileName")
    val _cPdfLastOpened: Int = getColumnIndexOrThrow(_stmt, "pdfLastOpened")
    val _row: (SQLiteStatement) -> QuizMaterial = { s ->
      QuizMaterial(s.getText(_cMaterialName), s.getText(_cSubject), s.bool(_cIsPastQuestion),
          s.getText(_cCoverage), s.getText(_cSkipped), s.bool(_cIsPriority),
          s.floatOrNull(_cLastPassAccuracy), s.longOrNull(_cLastStudiedDate), s.int(_cTotalAttempts),
          s.int(_cCorrectAttempts), s.getText(_cStudyText), s.textOrNull(_cQuizFileName),
          s.longOrNull(_cPdfLastOpened))
    }
    _row
  }

  /**
   * _c[k] is the index of the column at position k of QUESTION_COLUMNS. For example, _c[9] and
   * _c[10] are the nullable optionE and optionF, _c[16] is isReview read as a Boolean, and _c[21]
   * is lastModifiedAt read as a Long. Reordering QUESTION_COLUMNS changes which value fills each
   * constructor slot.
   */
  private val quizQuestionReader: (SQLiteStatement) -> (SQLiteStatement) -> QuizQuestion = { _stmt ->
    val _c: IntArray = QUESTION_COLUMNS.map { getColumnIndexOrThrow(_stmt, it) }.toIntArray()
    val _row: (SQLiteStatement) -> QuizQuestion = { s ->
      QuizQuestion(s.getText(_c[0]), s.int(_c[1]), s.getText(_c[2]), s.getText(_c[3]),
          s.getText(_c[4]), s.getText(_c[5]), s.getText(_c[6]), s.getText(_c[7]), s.getText(_c[8]),
          s.textOrNull(_c[9]), s.textOrNull(_c[10]), s.getText(_c[11]), s.getText(_c[12]),
          s.getText(_c[13]), s.getText(_c[14]), s.getText(_c[15]), s.bool(_c[16]), s.getText(_c[17]),
          s.textOrNull(_c[18]), s.int(_c[19]), s.int(_c[20]), s.getLong(_c[21]))
    }
    _row
  }

  /**
   * Uses the same column indexes as quizQuestionReader, plus workspaceId. WorkspaceQuestion takes
   * workspaceId third, after materialName and id, so every later argument moves one slot to the
   * right compared with QuizQuestion.
   */
  private val workspaceQuestionReader: (SQLiteStatement) -> (SQLiteStatement) -> WorkspaceQuestion = { _stmt ->
    val _c: IntArray = QUESTION_COLUMNS.map { getColumnIndexOrThrow(_stmt, it) }.toIntArray()
    val _cWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspaceId")
    val _row: (SQLiteStatement) -> WorkspaceQuestion = { s ->
      WorkspaceQuestion(s.getText(_c[0]), s.int(_c[1]), s.getText(_cWorkspaceId), s.getText(_c[2]),
          s.getText(_c[3]), s.getText(_c[4]), s.getText(_c[5]), s.getText(_c[6]), s.getText(_c[7]),
          s.getText(_c[8]), s.textOrNull(_c[9]), s.textOrNull(_c[10]), s.getText(_c[11]),
          s.getText(_c[12]), s.getText(_c[13]), s.getText(_c[14]), s.getText(_c[15]), s.bool(_c[16]),
          s.getText(_c[17]), s.textOrNull(_c[18]), s.int(_c[19]), s.int(_c[20]), s.getLong(_c[21]))
    }
    _row
  }

  /**
   * The core reader is built on the same statement, so the workspace table must contain all
   * thirteen quiz_materials columns. If one is missing, the lookup throws when the reader is
   * built.
   */
  private val workspaceMaterialReader: (SQLiteStatement) -> (SQLiteStatement) -> WorkspaceMaterial = { _stmt ->
    val _core: (SQLiteStatement) -> QuizMaterial = quizMaterialReader(_stmt)
    val _cWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspaceId")
    val _cSectionTags: Int = getColumnIndexOrThrow(_stmt, "sectionTagsJson")
    val _cIsFullCoverage: Int = getColumnIndexOrThrow(_stmt, "isFullCoverage")
    val _cProcessedChunkIndex: Int = getColumnIndexOrThrow(_stmt, "processedChunkIndex")
    val _cTotalChunks: Int = getColumnIndexOrThrow(_stmt, "totalChunks")
    val _cLastUsedPromptStrategy: Int = getColumnIndexOrThrow(_stmt, "lastUsedPromptStrategy")
    val _cCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _cLastModifiedAt: Int = getColumnIndexOrThrow(_stmt, "lastModifiedAt")
    val _cDriveSyncStatus: Int = getColumnIndexOrThrow(_stmt, "driveSyncStatus")
    val _row: (SQLiteStatement) -> WorkspaceMaterial = { s ->
      // The thirteen columns shared with quiz_materials are read by the core reader.
      val m: QuizMaterial = _core(s)
      WorkspaceMaterial(m.materialName, s.getText(_cWorkspaceId), m.subject, m.isPastQuestion,
          m.coverageSectionsJson, m.skipped, m.isPriority, m.lastPassAccuracy, m.lastStudiedDate,
          m.totalAttempts, m.correctAttempts, m.studyText, m.quizFileName, m.pdfLastOpened,
          s.getText(_cSectionTags), s.bool(_cIsFullCoverage), s.int(_cProcessedChunkIndex),
          s.int(_cTotalChunks), s.int(_cLastUsedPromptStrategy), s.getLong(_cCreatedAt),
          s.getLong(_cLastModifiedAt), s.getText(_cDriveSyncStatus))
    }
    _row
  }

  /**
   * Used for both the core and the workspace stats queries. m.* provides the material columns, and
   * the five count columns come from the aliases in materialStatsSql. studyText and pdfLastOpened
   * are read by the core reader but are not copied into MaterialWithStats. Any extra workspace
   * columns in m.* are ignored.
   */
  private val materialWithStatsReader: (SQLiteStatement) -> (SQLiteStatement) -> MaterialWithStats = { _stmt ->
    val _core: (SQLiteStatement) -> QuizMaterial = quizMaterialReader(_stmt)
    val _cQuestionCount: Int = getColumnIndexOrThrow(_stmt, "questionCount")
    val _cAnsweredCount: Int = getColumnIndexOrThrow(_stmt, "answeredCount")
    val _cGotItCount: Int = getColumnIndexOrThrow(_stmt, "gotItCount")
    val _cRecallCount: Int = getColumnIndexOrThrow(_stmt, "recallCount")
    val _cVignetteCount: Int = getColumnIndexOrThrow(_stmt, "vignetteCount")
    val _row: (SQLiteStatement) -> MaterialWithStats = { s ->
      val m: QuizMaterial = _core(s)
      MaterialWithStats(m.materialName, m.subject, m.isPastQuestion, m.coverageSectionsJson,
          m.skipped, m.isPriority, m.lastPassAccuracy, m.lastStudiedDate, m.totalAttempts,
          m.correctAttempts, s.int(_cQuestionCount), s.int(_cAnsweredCount), s.int(_cGotItCount),
          s.int(_cRecallCount), s.int(_cVignetteCount), m.quizFileName)
    }
    _row
  }

  /**
   * Reads columns by position, not by name. Positions 0 to 4 must stay in the order globalStatsSql
   * selects them: totalMaterials, totalQuestions, totalUnseen, totalMissed and totalGotIt.
   */
  private val globalStatsReader: (SQLiteStatement) -> (SQLiteStatement) -> GlobalStats = { _stmt ->
    val _row: (SQLiteStatement) -> GlobalStats = { s ->
      GlobalStats(s.int(0), s.int(1), s.int(2), s.int(3), s.int(4))
    }
    _row
  }

  /**
   * Reads the first column of each row as text. It is used with single-column SELECTs such as
   * SELECT DISTINCT subject or SELECT materialName.
   */
  private val stringReader: (SQLiteStatement) -> (SQLiteStatement) -> String = { _stmt ->
    val _row: (SQLiteStatement) -> String = { s -> s.getText(0) }
    _row
  }

  /**
   * Both columns are looked up by name, so it works with SELECT * whatever the column order in the
   * table.
   */
  private val coreHiddenItemReader: (SQLiteStatement) -> (SQLiteStatement) -> CoreHiddenItem = { _stmt ->
    val _cMaterialName: Int = getColumnIndexOrThrow(_stmt, "materialName")
    val _cHiddenAt: Int = getColumnIndexOrThrow(_stmt, "hiddenAt")
    val _row: (SQLiteStatement) -> CoreHiddenItem = { s -> CoreHiddenItem(s.getText(_cMaterialName), s.getLong(_cHiddenAt)) }
    _row
  }

  /**
   * Both image tables have the same columns; the constructor picks the entity type.
   */
  private fun <T> imageReader(make: (String, Int, String, String, Int, String) -> T): (SQLiteStatement) -> (SQLiteStatement) -> T = { _stmt ->
    val _c: IntArray = listOf("materialName", "questionId", "id", "imageUrl", "displayOrder", "caption")
        .map { getColumnIndexOrThrow(_stmt, it) }.toIntArray()
    val _row: (SQLiteStatement) -> T = { s ->
      make(s.getText(_c[0]), s.int(_c[1]), s.getText(_c[2]), s.getText(_c[3]), s.int(_c[4]), s.getText(_c[5]))
    }
    _row
  }

  /**
   * Columns are looked up in the order the QuestionMnemonicEntity constructor takes them. isCore
   * goes through bool(), so 1 reads as true.
   */
  private val mnemonicReader: (SQLiteStatement) -> (SQLiteStatement) -> QuestionMnemonicEntity = { _stmt ->
    val _c: IntArray = listOf("materialName", "questionId", "mnemonicText", "isCore", "generatedAt")
        .map { getColumnIndexOrThrow(_stmt, it) }.toIntArray()
    val _row: (SQLiteStatement) -> QuestionMnemonicEntity = { s ->
      QuestionMnemonicEntity(s.getText(_c[0]), s.int(_c[1]), s.getText(_c[2]), s.bool(_c[3]), s.getLong(_c[4]))
    }
    _row
  }

  /**
   * All eight columns are required. Everything except the two timestamps, which are read as Long,
   * is read as non-null text.
   */
  private val flashcardReader: (SQLiteStatement) -> (SQLiteStatement) -> Flashcard = { _stmt ->
    val _c: IntArray = listOf("id", "workspaceId", "deckName", "frontText", "backText", "tagsJson", "createdAt", "lastModifiedAt")
        .map { getColumnIndexOrThrow(_stmt, it) }.toIntArray()
    val _row: (SQLiteStatement) -> Flashcard = { s ->
      Flashcard(s.getText(_c[0]), s.getText(_c[1]), s.getText(_c[2]), s.getText(_c[3]), s.getText(_c[4]),
          s.getText(_c[5]), s.getLong(_c[6]), s.getLong(_c[7]))
    }
    _row
  }

  // ---- Core library ----

  public override fun getMaterialsWithStatsFlow(): Flow<List<MaterialWithStats>> =
      flowList(arrayOf("quiz_materials", "quiz_questions"), materialStatsSql("quiz_materials", "quiz_questions", "", "m.materialName"), emptyList(), materialWithStatsReader)

  /**
   * A SELECT made only of scalar subqueries, with no FROM, always returns exactly one row. That is
   * why first() never meets an empty list here.
   */
  public override fun getGlobalStatsFlow(): Flow<GlobalStats> =
      createFlow(__db, false, arrayOf("quiz_materials", "quiz_questions")) { _connection ->
    readAll(_connection, globalStatsSql("quiz_materials", "quiz_questions"), emptyList(), globalStatsReader).first()
  }

  /**
   * No ORDER BY is given, so rows come back in whatever order SQLite returns them.
   */
  public override suspend fun getAllMaterials(): List<QuizMaterial> =
      queryList("SELECT * FROM quiz_materials", emptyList(), quizMaterialReader)

  /**
   * LIMIT 1 together with firstOrNull means a missing name gives null. If duplicates exist, only
   * the first row SQLite returns is used.
   */
  public override suspend fun getMaterialByName(materialName: String): QuizMaterial? =
      queryList("SELECT * FROM quiz_materials WHERE materialName = ? LIMIT 1", listOf(materialName), quizMaterialReader).firstOrNull()

  /**
   * Invalidation works per table, not per row, so a change to any quiz_materials row re-runs this
   * query and emits again.
   */
  public override fun getMaterialByNameFlow(materialName: String): Flow<QuizMaterial?> =
      flowFirst(arrayOf("quiz_materials"), "SELECT * FROM quiz_materials WHERE materialName = ? LIMIT 1", listOf(materialName), quizMaterialReader)

  public override suspend fun getMaterialsForSubject(subject: String): List<QuizMaterial> =
      queryList("SELECT * FROM quiz_materials WHERE subject = ?", listOf(subject), quizMaterialReader)

  /**
   * The result has one entry per distinct subject, with no set order. A subject appears as long as
   * at least one material uses it.
   */
  public override suspend fun getDistinctCoreSubjects(): List<String> =
      queryList("SELECT DISTINCT subject FROM quiz_materials", emptyList(), stringReader)

  public override fun getDistinctCoreSubjectsFlow(): Flow<List<String>> =
      flowList(arrayOf("quiz_materials"), "SELECT DISTINCT subject FROM quiz_materials", emptyList(), stringReader)

  /**
   * Matches on the exact materialName, so a name that differs only in case does not match under
   * SQLite's default comparison.
   */
  public override suspend fun getQuestionsForMaterial(materialName: String): List<QuizQuestion> =
      queryList("SELECT * FROM quiz_questions WHERE materialName = ?", listOf(materialName), quizQuestionReader)

  /**
   * The insert runs inside a write transaction. What happens when the key already exists is
   * decided by the adapter's statement.
   */
  public override suspend fun insertMaterial(material: QuizMaterial): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuizMaterial.insert(_connection, material)
  }

  /**
   * The whole list is written in one transaction. If any row fails, the batch rolls back and none
   * of the questions stay.
   */
  public override suspend fun insertQuestions(questions: List<QuizQuestion>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuizQuestion.insert(_connection, questions)
  }

  /**
   * An entity whose key matches no row updates nothing and is not an error.
   */
  public override suspend fun updateQuestion(question: QuizQuestion): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfQuizQuestion.handle(_connection, question)
    // Whatever handle returns is dropped, so the block yields Unit.
    Unit
  }

  /**
   * Same pattern as updateQuestion. Each material is matched by the key that the adapter's
   * statement uses.
   */
  public override suspend fun updateMaterial(material: QuizMaterial): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfQuizMaterial.handle(_connection, material)
    // handle's result is discarded, in the same way as in updateQuestion.
    Unit
  }

  /**
   * Only quiz_materials is touched by this statement. deleteQuestionsForMaterial handles the
   * quiz_questions side.
   */
  public override suspend fun deleteMaterialByName(materialName: String): Unit =
      execute("DELETE FROM quiz_materials WHERE materialName = ?", listOf(materialName))

  public override suspend fun deleteQuestionsForMaterial(materialName: String): Unit =
      execute("DELETE FROM quiz_questions WHERE materialName = ?", listOf(materialName))

  /**
   * An unfiltered DELETE empties the table in one statement. Every Flow that watches
   * quiz_questions then re-emits.
   */
  public override suspend fun deleteAllQuestions(): Unit = execute("DELETE FROM quiz_questions", emptyList())

  public override suspend fun deleteAllMaterials(): Unit = execute("DELETE FROM quiz_materials", emptyList())

  /**
   * The subquery finds the materials that still exist. If this runs after
   * deleteMaterialsForSubjectCategory, it matches nothing and the questions stay. isPastQuestion
   * is bound as 1 or 0 by bindArgs.
   */
  public override suspend fun deleteQuestionsForSubjectCategory(subject: String, isPastQuestion: Boolean): Unit =
      execute("DELETE FROM quiz_questions WHERE materialName IN (SELECT materialName FROM quiz_materials WHERE subject = ? AND isPastQuestion = ?)", listOf(subject, isPastQuestion))

  /**
   * Both conditions must match. For example, subject "Anatomy" with isPastQuestion = true leaves
   * the non-past Anatomy materials in place.
   */
  public override suspend fun deleteMaterialsForSubjectCategory(subject: String, isPastQuestion: Boolean): Unit =
      execute("DELETE FROM quiz_materials WHERE subject = ? AND isPastQuestion = ?", listOf(subject, isPastQuestion))

  /**
   * Every row whose subject equals oldSubject is changed. If newSubject is already in use, the two
   * groups end up under one subject.
   */
  public override suspend fun updateCoreSubjectName(oldSubject: String, newSubject: String): Unit =
      execute("UPDATE quiz_materials SET subject = ? WHERE subject = ?", listOf(newSubject, oldSubject))

  // The @Transaction bodies of the interface run inside one transaction.
  public override suspend fun clearAllQuizData(): Unit = performInTransactionSuspending(__db) {
    // super@QuizDao_Impl runs the interface's default body. Every DAO call it makes joins this
    // single transaction, so a failure rolls back all of them.
    super@QuizDao_Impl.clearAllQuizData()
  }

  public override suspend fun deleteMaterialAndQuestions(materialName: String): Unit = performInTransactionSuspending(__db) {
    // The material and question deletes in the interface body commit together or not at all.
    super@QuizDao_Impl.deleteMaterialAndQuestions(materialName)
  }

  public override suspend fun deleteSubjectCategoryData(subject: String, isPastQuestion: Boolean): Unit = performInTransactionSuspending(__db) {
    // Keeps the interface's subject-category deletes in one transaction, so both tables are
    // cleared in the same commit.
    super@QuizDao_Impl.deleteSubjectCategoryData(subject, isPastQuestion)
  }

  public override suspend fun fixAllSubjectNames(): Unit = performInTransactionSuspending(__db) {
    // Runs the interface's subject-name pass as a single transaction.
    super@QuizDao_Impl.fixAllSubjectNames()
  }

  // ---- Mnemonics and images ----

  public override suspend fun getQuestionMnemonic(materialName: String, questionId: Int): QuestionMnemonicEntity? =
      queryList("SELECT * FROM question_mnemonics WHERE materialName = ? AND questionId = ? LIMIT 1", listOf(materialName, questionId), mnemonicReader).firstOrNull()

  /**
   * Uses the inline adapter's INSERT OR REPLACE, so saving a mnemonic again for the same question
   * overwrites the earlier text and generatedAt.
   */
  public override suspend fun insertQuestionMnemonic(mnemonic: QuestionMnemonicEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuestionMnemonicEntity.insert(_connection, mnemonic)
  }

  /**
   * The whole list of images is written in one write transaction.
   */
  public override suspend fun insertCoreQuestionImages(images: List<CoreQuestionImage>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCoreQuestionImage.insert(_connection, images)
  }

  /**
   * Same as insertCoreQuestionImages, but for workspace_question_images.
   */
  public override suspend fun insertWorkspaceQuestionImages(images: List<WorkspaceQuestionImage>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorkspaceQuestionImage.insert(_connection, images)
  }

  /**
   * Images are sorted by displayOrder, with id breaking ties. Two images that both have
   * displayOrder 1 come back in id order, "a" before "b".
   */
  public override suspend fun getCoreQuestionImages(materialName: String, questionId: Int): List<CoreQuestionImage> =
      queryList("SELECT * FROM core_question_images WHERE materialName = ? AND questionId = ? ORDER BY displayOrder ASC, id ASC",
          listOf(materialName, questionId), imageReader(::CoreQuestionImage))

  /**
   * The constructor reference selects the workspace entity type. The column lookups are the same
   * as for core images.
   */
  public override suspend fun getWorkspaceQuestionImages(materialName: String, questionId: Int): List<WorkspaceQuestionImage> =
      queryList("SELECT * FROM workspace_question_images WHERE materialName = ? AND questionId = ? ORDER BY displayOrder ASC, id ASC",
          listOf(materialName, questionId), imageReader(::WorkspaceQuestionImage))

  // ---- Hidden core items ----

  public override fun getHiddenCoreItemsFlow(): Flow<List<CoreHiddenItem>> =
      flowList(arrayOf("core_hidden_items"), "SELECT * FROM core_hidden_items", emptyList(), coreHiddenItemReader)

  /**
   * Emits again whenever core_hidden_items changes, even if the names themselves stay the same.
   */
  public override fun getHiddenCoreItemNamesFlow(): Flow<List<String>> =
      flowList(arrayOf("core_hidden_items"), "SELECT materialName FROM core_hidden_items", emptyList(), stringReader)

  /**
   * A one-shot read of the same query used by getHiddenCoreItemNamesFlow.
   */
  public override suspend fun getHiddenCoreItemNames(): List<String> =
      queryList("SELECT materialName FROM core_hidden_items", emptyList(), stringReader)

  /**
   * The write runs inside a transaction. What happens with a duplicate materialName is up to the
   * adapter's statement.
   */
  public override suspend fun insertHiddenCoreItem(item: CoreHiddenItem): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCoreHiddenItem.insert(_connection, item)
  }

  /**
   * Deleting a name that is not hidden changes nothing and does not throw.
   */
  public override suspend fun deleteHiddenCoreItem(materialName: String): Unit =
      execute("DELETE FROM core_hidden_items WHERE materialName = ?", listOf(materialName))

  /**
   * Clears every hidden item at once, so all core materials show again for any caller that filters
   * on this table.
   */
  public override suspend fun deleteAllHiddenCoreItems(): Unit = execute("DELETE FROM core_hidden_items", emptyList())

  // ---- Workspace ----

  public override fun getWorkspaceMaterialsWithStatsFlow(): Flow<List<MaterialWithStats>> =
      flowList(arrayOf("workspace_materials", "workspace_questions"),
          materialStatsSql("workspace_materials", "workspace_questions", "", "m.createdAt DESC"), emptyList(), materialWithStatsReader)

  /**
   * The WHERE clause is inserted between the JOIN and GROUP BY, so it filters materials before the
   * counts are taken. The single "?" is bound to workspaceId.
   */
  public override fun getWorkspaceMaterialsWithStatsByWorkspaceFlow(workspaceId: String): Flow<List<MaterialWithStats>> =
      flowList(arrayOf("workspace_materials", "workspace_questions"),
          materialStatsSql("workspace_materials", "workspace_questions", "WHERE m.workspaceId = ?", "m.createdAt DESC"), listOf(workspaceId), materialWithStatsReader)

  /**
   * The query always returns exactly one row, in the same way as getGlobalStatsFlow, so first()
   * always finds a row.
   */
  public override fun getWorkspaceGlobalStatsFlow(): Flow<GlobalStats> =
      createFlow(__db, false, arrayOf("workspace_materials", "workspace_questions")) { _connection ->
    readAll(_connection, globalStatsSql("workspace_materials", "workspace_questions"), emptyList(), globalStatsReader).first()
  }

  /**
   * Newest materials come first because of the ORDER BY on createdAt DESC.
   */
  public override fun getWorkspaceMaterialsByWorkspaceFlow(workspaceId: String): Flow<List<WorkspaceMaterial>> =
      flowList(arrayOf("workspace_materials"), "SELECT * FROM workspace_materials WHERE workspaceId = ? ORDER BY createdAt DESC", listOf(workspaceId), workspaceMaterialReader)

  /**
   * Returns all workspaces together, with no ORDER BY.
   */
  public override fun getAllWorkspaceMaterialsFlow(): Flow<List<WorkspaceMaterial>> =
      flowList(arrayOf("workspace_materials"), "SELECT * FROM workspace_materials", emptyList(), workspaceMaterialReader)

  /**
   * A one-shot version of getAllWorkspaceMaterialsFlow.
   */
  public override suspend fun getAllWorkspaceMaterials(): List<WorkspaceMaterial> =
      queryList("SELECT * FROM workspace_materials", emptyList(), workspaceMaterialReader)

  /**
   * Unlike the Flow variant above, this query has no ORDER BY.
   */
  public override suspend fun getWorkspaceMaterialsByWorkspace(workspaceId: String): List<WorkspaceMaterial> =
      queryList("SELECT * FROM workspace_materials WHERE workspaceId = ?", listOf(workspaceId), workspaceMaterialReader)

  /**
   * Returns null when no workspace material has this name.
   */
  public override suspend fun getWorkspaceMaterialByName(materialName: String): WorkspaceMaterial? =
      queryList("SELECT * FROM workspace_materials WHERE materialName = ? LIMIT 1", listOf(materialName), workspaceMaterialReader).firstOrNull()

  /**
   * Re-emits on any change to workspace_materials, not only when the named row changes.
   */
  public override fun getWorkspaceMaterialByNameFlow(materialName: String): Flow<WorkspaceMaterial?> =
      flowFirst(arrayOf("workspace_materials"), "SELECT * FROM workspace_materials WHERE materialName = ? LIMIT 1", listOf(materialName), workspaceMaterialReader)

  /**
   * Distinct subjects across every workspace, in no set order.
   */
  public override suspend fun getDistinctWorkspaceSubjects(): List<String> =
      queryList("SELECT DISTINCT subject FROM workspace_materials", emptyList(), stringReader)

  /**
   * The Flow form of getDistinctWorkspaceSubjects, watching workspace_materials.
   */
  public override fun getDistinctWorkspaceSubjectsFlow(): Flow<List<String>> =
      flowList(arrayOf("workspace_materials"), "SELECT DISTINCT subject FROM workspace_materials", emptyList(), stringReader)

  /**
   * Limited to one workspace, so the same subject can appear in the results of different
   * workspaces.
   */
  public override fun getDistinctWorkspaceSubjectsByWorkspaceFlow(workspaceId: String): Flow<List<String>> =
      flowList(arrayOf("workspace_materials"), "SELECT DISTINCT subject FROM workspace_materials WHERE workspaceId = ?", listOf(workspaceId), stringReader)

  /**
   * Watches workspace_questions only, so changing a material alone does not re-emit this flow.
   */
  public override fun getWorkspaceQuestionsByWorkspaceFlow(workspaceId: String): Flow<List<WorkspaceQuestion>> =
      flowList(arrayOf("workspace_questions"), "SELECT * FROM workspace_questions WHERE workspaceId = ?", listOf(workspaceId), workspaceQuestionReader)

  /**
   * Every workspace question, re-read on each change to the table.
   */
  public override fun getAllWorkspaceQuestionsFlow(): Flow<List<WorkspaceQuestion>> =
      flowList(arrayOf("workspace_questions"), "SELECT * FROM workspace_questions", emptyList(), workspaceQuestionReader)

  /**
   * A one-shot read of the whole workspace_questions table.
   */
  public override suspend fun getAllWorkspaceQuestions(): List<WorkspaceQuestion> =
      queryList("SELECT * FROM workspace_questions", emptyList(), workspaceQuestionReader)

  /**
   * Filters on the workspaceId stored in the question row itself, not on its material.
   */
  public override suspend fun getWorkspaceQuestionsByWorkspace(workspaceId: String): List<WorkspaceQuestion> =
      queryList("SELECT * FROM workspace_questions WHERE workspaceId = ?", listOf(workspaceId), workspaceQuestionReader)

  /**
   * Matches materialName across all workspaces.
   */
  public override suspend fun getWorkspaceQuestionsForMaterial(materialName: String): List<WorkspaceQuestion> =
      queryList("SELECT * FROM workspace_questions WHERE materialName = ?", listOf(materialName), workspaceQuestionReader)

  /**
   * The Flow form of getWorkspaceQuestionsForMaterial.
   */
  public override fun getWorkspaceQuestionsForMaterialFlow(materialName: String): Flow<List<WorkspaceQuestion>> =
      flowList(arrayOf("workspace_questions"), "SELECT * FROM workspace_questions WHERE materialName = ?", listOf(materialName), workspaceQuestionReader)

  /**
   * The number of placeholders comes from the list size, and the list itself is the bind
   * arguments. For listOf("A", "B"), the query is IN (?,?) bound to "A" and "B".
   */
  public override suspend fun getWorkspaceQuestionsForMaterials(materialNames: List<String>): List<WorkspaceQuestion> =
      queryList(inListSql("SELECT * FROM workspace_questions WHERE materialName", materialNames.size), materialNames, workspaceQuestionReader)

  /**
   * The SQL and the arguments are fixed when the Flow is created. A different list of names needs
   * a new call.
   */
  public override fun getWorkspaceQuestionsForMaterialsFlow(materialNames: List<String>): Flow<List<WorkspaceQuestion>> =
      flowList(arrayOf("workspace_questions"), inListSql("SELECT * FROM workspace_questions WHERE materialName", materialNames.size), materialNames, workspaceQuestionReader)

  /**
   * The material is written in its own write transaction.
   */
  public override suspend fun insertWorkspaceMaterial(material: WorkspaceMaterial): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorkspaceMaterial.insert(_connection, material)
  }

  /**
   * The batch commits as a whole or rolls back as a whole.
   */
  public override suspend fun insertWorkspaceQuestions(questions: List<WorkspaceQuestion>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorkspaceQuestion.insert(_connection, questions)
  }

  /**
   * An entity whose key matches no row leaves the table unchanged.
   */
  public override suspend fun updateWorkspaceMaterial(material: WorkspaceMaterial): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfWorkspaceMaterial.handle(_connection, material)
    // handle's result is dropped so that the block returns Unit.
    Unit
  }

  /**
   * Same pattern as updateWorkspaceMaterial, applied to workspace_questions.
   */
  public override suspend fun updateWorkspaceQuestion(question: WorkspaceQuestion): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfWorkspaceQuestion.handle(_connection, question)
    // handle's result is discarded here as well.
    Unit
  }

  /**
   * Changes every workspace material carrying oldSubject, in every workspace.
   */
  public override suspend fun updateWorkspaceSubjectName(oldSubject: String, newSubject: String): Unit =
      execute("UPDATE workspace_materials SET subject = ? WHERE subject = ?", listOf(newSubject, oldSubject))

  /**
   * Runs the same statement as updateWorkspaceSubjectName.
   */
  public override suspend fun renameWorkspaceSubject(oldSubject: String, newSubject: String): Unit =
      execute("UPDATE workspace_materials SET subject = ? WHERE subject = ?", listOf(newSubject, oldSubject))

  /**
   * Only workspace_materials is touched here. Its questions are removed by
   * deleteWorkspaceQuestionsForMaterial.
   */
  public override suspend fun deleteWorkspaceMaterialByName(materialName: String): Unit =
      execute("DELETE FROM workspace_materials WHERE materialName = ?", listOf(materialName))

  /**
   * Removes workspace questions by material name, whatever their workspaceId.
   */
  public override suspend fun deleteWorkspaceQuestionsForMaterial(materialName: String): Unit =
      execute("DELETE FROM workspace_questions WHERE materialName = ?", listOf(materialName))

  /**
   * The subquery reads workspace_materials, so this must run while the subject's materials still
   * exist. Run afterwards, it removes nothing.
   */
  public override suspend fun deleteWorkspaceQuestionsBySubject(subject: String): Unit =
      execute("DELETE FROM workspace_questions WHERE materialName IN (SELECT materialName FROM workspace_materials WHERE subject = ?)", listOf(subject))

  /**
   * Removes materials with this subject across all workspaces.
   */
  public override suspend fun deleteWorkspaceMaterialsBySubject(subject: String): Unit =
      execute("DELETE FROM workspace_materials WHERE subject = ?", listOf(subject))

  /**
   * Empties workspace_questions in one statement.
   */
  public override suspend fun deleteAllWorkspaceQuestions(): Unit = execute("DELETE FROM workspace_questions", emptyList())

  /**
   * Empties workspace_materials in one statement.
   */
  public override suspend fun deleteAllWorkspaceMaterials(): Unit = execute("DELETE FROM workspace_materials", emptyList())

  /**
   * The interface body's material and question deletes share this one transaction.
   */
  public override suspend fun deleteWorkspaceMaterialAndQuestions(materialName: String): Unit = performInTransactionSuspending(__db) {
    super@QuizDao_Impl.deleteWorkspaceMaterialAndQuestions(materialName)
  }

  /**
   * Clearing every workspace table in the interface body either commits fully or leaves the data
   * as it was.
   */
  public override suspend fun clearAllWorkspaceData(): Unit = performInTransactionSuspending(__db) {
    super@QuizDao_Impl.clearAllWorkspaceData()
  }

  // ---- Core question loading and workspace cleanup ----

  public override fun getAllQuestionsFlow(): Flow<List<QuizQuestion>> =
      flowList(arrayOf("quiz_questions"), "SELECT * FROM quiz_questions", emptyList(), quizQuestionReader)

  /**
   * A one-shot read of every core question, in no set order.
   */
  public override suspend fun getAllQuestions(): List<QuizQuestion> =
      queryList("SELECT * FROM quiz_questions", emptyList(), quizQuestionReader)

  /**
   * Re-runs on any change to quiz_questions.
   */
  public override fun getQuestionsForMaterialFlow(materialName: String): Flow<List<QuizQuestion>> =
      flowList(arrayOf("quiz_questions"), "SELECT * FROM quiz_questions WHERE materialName = ?", listOf(materialName), quizQuestionReader)

  /**
   * Same IN-list building as the workspace variant. The names are fixed when the Flow is created.
   */
  public override fun getQuestionsForMaterialsFlow(materialNames: List<String>): Flow<List<QuizQuestion>> =
      flowList(arrayOf("quiz_questions"), inListSql("SELECT * FROM quiz_questions WHERE materialName", materialNames.size), materialNames, quizQuestionReader)

  /**
   * A one-shot read with one placeholder per name.
   */
  public override suspend fun getQuestionsForMaterials(materialNames: List<String>): List<QuizQuestion> =
      queryList(inListSql("SELECT * FROM quiz_questions WHERE materialName", materialNames.size), materialNames, quizQuestionReader)

  /**
   * Deletes by the workspaceId stored on each question row.
   */
  public override suspend fun deleteQuestionsForWorkspace(workspaceId: String): Unit =
      execute("DELETE FROM workspace_questions WHERE workspaceId = ?", listOf(workspaceId))

  /**
   * Deletes a workspace's materials only. Its questions are removed by
   * deleteQuestionsForWorkspace.
   */
  public override suspend fun deleteMaterialsForWorkspace(workspaceId: String): Unit =
      execute("DELETE FROM workspace_materials WHERE workspaceId = ?", listOf(workspaceId))

  /**
   * Runs the interface's subject deletes in one transaction, so the subquery-based question delete
   * sees the materials before they are removed.
   */
  public override suspend fun deleteWorkspaceSubjectData(subject: String): Unit = performInTransactionSuspending(__db) {
    super@QuizDao_Impl.deleteWorkspaceSubjectData(subject)
  }

  // ---- Flashcards ----

  public override suspend fun getAllFlashcards(): List<Flashcard> =
      queryList("SELECT * FROM workspace_flashcards", emptyList(), flashcardReader)

  /**
   * Watches workspace_flashcards and re-emits the whole table on every change.
   */
  public override fun getAllFlashcardsFlow(): Flow<List<Flashcard>> =
      flowList(arrayOf("workspace_flashcards"), "SELECT * FROM workspace_flashcards", emptyList(), flashcardReader)

  /**
   * Matches the deck by name across all workspaces.
   */
  public override suspend fun getFlashcardsForDeck(deckName: String): List<Flashcard> =
      queryList("SELECT * FROM workspace_flashcards WHERE deckName = ?", listOf(deckName), flashcardReader)

  /**
   * The Flow form of getFlashcardsForDeck.
   */
  public override fun getFlashcardsForDeckFlow(deckName: String): Flow<List<Flashcard>> =
      flowList(arrayOf("workspace_flashcards"), "SELECT * FROM workspace_flashcards WHERE deckName = ?", listOf(deckName), flashcardReader)

  /**
   * Both filters must match, so the same deck name in another workspace is excluded.
   */
  public override suspend fun getFlashcardsForWorkspaceAndDeck(workspaceId: String, deckName: String): List<Flashcard> =
      queryList("SELECT * FROM workspace_flashcards WHERE workspaceId = ? AND deckName = ?", listOf(workspaceId, deckName), flashcardReader)

  /**
   * The Flow form of getFlashcardsForWorkspaceAndDeck.
   */
  public override fun getFlashcardsForWorkspaceAndDeckFlow(workspaceId: String, deckName: String): Flow<List<Flashcard>> =
      flowList(arrayOf("workspace_flashcards"), "SELECT * FROM workspace_flashcards WHERE workspaceId = ? AND deckName = ?", listOf(workspaceId, deckName), flashcardReader)

  /**
   * Every deck in one workspace.
   */
  public override fun getFlashcardsForWorkspaceFlow(workspaceId: String): Flow<List<Flashcard>> =
      flowList(arrayOf("workspace_flashcards"), "SELECT * FROM workspace_flashcards WHERE workspaceId = ?", listOf(workspaceId), flashcardReader)

  /**
   * Single insert through the shared flashcard adapter.
   */
  public override suspend fun insertFlashcard(flashcard: Flashcard): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFlashcard.insert(_connection, flashcard)
  }

  /**
   * All cards go in within one transaction. If any card fails, none of them are saved.
   */
  public override suspend fun insertFlashcards(flashcards: List<Flashcard>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFlashcard.insert(_connection, flashcards)
  }

  /**
   * Deletes by the card's text id. An unknown id deletes nothing.
   */
  public override suspend fun deleteFlashcardById(id: String): Unit =
      execute("DELETE FROM workspace_flashcards WHERE id = ?", listOf(id))

  /**
   * Removes the deck by name in every workspace.
   */
  public override suspend fun deleteFlashcardsForDeck(deckName: String): Unit =
      execute("DELETE FROM workspace_flashcards WHERE deckName = ?", listOf(deckName))

  /**
   * Removes every card belonging to this workspace.
   */
  public override suspend fun deleteFlashcardsForWorkspace(workspaceId: String): Unit =
      execute("DELETE FROM workspace_flashcards WHERE workspaceId = ?", listOf(workspaceId))

  /**
   * Empties workspace_flashcards.
   */
  public override suspend fun deleteAllFlashcards(): Unit = execute("DELETE FROM workspace_flashcards", emptyList())

  /**
   * Holds the column list and SQL builders shared by the core and workspace queries. Table names
   * are inserted as text, while values are always bound as "?".
   */
  public companion object {
    /**
     * Column order shared by quiz_questions and workspace_questions (workspaceId aside), in the
     * order of the QuizQuestion constructor.
     */
    private val QUESTION_COLUMNS: List<String> = listOf("materialName", "id", "type", "sourceSection",
        "question", "optionA", "optionB", "optionC", "optionD", "optionE", "optionF", "correctOption",
        "answer", "explanation", "tagsJson", "difficulty", "isReview", "studyStatus",
        "lastSelectedOption", "timesAttempted", "timesCorrect", "lastModifiedAt")

    /**
     * Per-material counts over the LEFT JOIN, so a material with no questions reports 0. A
     * question counts as answered once its studyStatus has left "unseen".
     */
    private fun materialStatsSql(materials: String, questions: String, where: String, orderBy: String): String = """
        SELECT
            m.*,
            COUNT(q.id) AS questionCount,
            COALESCE(SUM(q.studyStatus != 'unseen'), 0) AS answeredCount,
            COALESCE(SUM(q.studyStatus = 'got_it'), 0) AS gotItCount,
            COALESCE(SUM(q.type LIKE '%recall%'), 0) AS recallCount,
            COALESCE(SUM(q.type LIKE '%vignette%'), 0) AS vignetteCount
        FROM $materials m
        LEFT JOIN $questions q ON m.materialName = q.materialName
        $where
        GROUP BY m.materialName
        ORDER BY $orderBy
    """

    // Each scalar subquery adds one column, in the positions globalStatsReader reads: 0
    // totalMaterials, 1 totalQuestions, 2 totalUnseen, 3 totalMissed, 4 totalGotIt. A question
    // whose studyStatus is none of the three named values counts only toward totalQuestions.
    private fun globalStatsSql(materials: String, questions: String): String = """
        SELECT
            COALESCE((SELECT COUNT(*) FROM $materials), 0) AS totalMaterials,
            COALESCE((SELECT COUNT(*) FROM $questions), 0) AS totalQuestions,
            COALESCE((SELECT COUNT(*) FROM $questions WHERE studyStatus = 'unseen'), 0) AS totalUnseen,
            COALESCE((SELECT COUNT(*) FROM $questions WHERE studyStatus = 'missed'), 0) AS totalMissed,
            COALESCE((SELECT COUNT(*) FROM $questions WHERE studyStatus = 'got_it'), 0) AS totalGotIt
    """

    /**
     * No type converters are needed: every column maps to a String, a number or a Boolean.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
