/*
 * Implements ClassExamDao on top of a Room database with three tables: class_groups, class_exams
 * and class_exam_results. Writes go either through three insert adapters built once in the
 * constructor, which bind entity fields to numbered placeholders under INSERT OR REPLACE, or
 * through DELETE statements; every write runs via performSuspending inside a write transaction.
 * Reads prepare a SELECT, look up column positions by name, step through the rows and build
 * entities field by field, then close the statement in a finally block. Several queries come in
 * two forms: a one-shot suspend form, and a Flow form built with createFlow that re-runs the same
 * query whenever Room reports a change to the watched table. The only shared state is the database
 * handle and the three adapters, and none of them changes after construction.
 */
package com.example.classexam

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * All fields are read-only and set in init, and each call gets its own connection and prepared
 * statement from __db, so separate calls never share a statement.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
public class ClassExamDao_Impl(
  __db: RoomDatabase,
) : ClassExamDao {
  /**
   * Database handed to every performSuspending and createFlow call; it supplies the connections,
   * the transactions and the table-change notifications that drive the flows.
   */
  private val __db: RoomDatabase

  /**
   * Writes ClassGroupEntity rows; its seven placeholders are filled in the column order listed in
   * its query, so the query text and the bind calls must change together.
   */
  private val __insertAdapterOfClassGroupEntity: EntityInsertAdapter<ClassGroupEntity>

  /**
   * Writes ClassExamEntity rows through twelve placeholders, three of which may receive SQL NULL.
   */
  private val __insertAdapterOfClassExamEntity: EntityInsertAdapter<ClassExamEntity>

  /**
   * Writes ExamResultEntity rows through eleven placeholders; the score is the only value bound as
   * a floating-point number.
   */
  private val __insertAdapterOfExamResultEntity: EntityInsertAdapter<ExamResultEntity>
  /**
   * Each adapter is an anonymous subclass created once here, so every insert on this instance
   * reuses the same SQL text and binding logic.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfClassGroupEntity = object : EntityInsertAdapter<ClassGroupEntity>() {
      // With INSERT OR REPLACE, a new row that collides with an existing one on a column the table
      // declares unique deletes the old row and writes the new one, so inserting a group again
      // with the same key overwrites it instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `class_groups` (`id`,`name`,`courseName`,`teacherUserId`,`joinCode`,`createdAt`,`membersJson`) VALUES (?,?,?,?,?,?,?)"

      // SQLite placeholders count from 1, so index 1 is id and index 7 is membersJson, matching
      // the column list above one to one.
      protected override fun bind(statement: SQLiteStatement, entity: ClassGroupEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.courseName)
        statement.bindText(4, entity.teacherUserId)
        statement.bindText(5, entity.joinCode)
        // createdAt goes in as an integer; every other group field goes through bindText, which
        // takes a non-null String, so none of these fields can carry null here.
        statement.bindLong(6, entity.createdAt)
        statement.bindText(7, entity.membersJson)
      }
    }
    this.__insertAdapterOfClassExamEntity = object : EntityInsertAdapter<ClassExamEntity>() {
      // The column order in this query fixes the bind indices below: position 6 is targetSubject,
      // 7 is coreMaterialName, 8 is workspaceMaterialName and 10 is isOpen.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `class_exams` (`id`,`classId`,`title`,`durationMinutes`,`questionPoolSource`,`targetSubject`,`coreMaterialName`,`workspaceMaterialName`,`totalQuestionsCount`,`isOpen`,`createdAt`,`questionsJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // When a list is inserted, the adapter calls this bind once for each element before that
      // element's row is written.
      protected override fun bind(statement: SQLiteStatement, entity: ClassExamEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.classId)
        statement.bindText(3, entity.title)
        // durationMinutes is an Int widened to Long for binding; the readers narrow it again with
        // toInt, and any Int value makes that round trip unchanged.
        statement.bindLong(4, entity.durationMinutes.toLong())
        statement.bindText(5, entity.questionPoolSource)
        // Each of the three nullable strings is copied to a local before the null check so the
        // smart cast to String holds; a null becomes SQL NULL through bindNull instead of text.
        val _tmpTargetSubject: String? = entity.targetSubject
        if (_tmpTargetSubject == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTargetSubject)
        }
        val _tmpCoreMaterialName: String? = entity.coreMaterialName
        if (_tmpCoreMaterialName == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCoreMaterialName)
        }
        val _tmpWorkspaceMaterialName: String? = entity.workspaceMaterialName
        if (_tmpWorkspaceMaterialName == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpWorkspaceMaterialName)
        }
        statement.bindLong(9, entity.totalQuestionsCount.toLong())
        // The boolean is stored as an integer: true becomes 1 and false becomes 0, and the readers
        // treat any non-zero value as true.
        statement.bindLong(10, if (entity.isOpen) 1L else 0L)
        statement.bindLong(11, entity.createdAt)
        statement.bindText(12, entity.questionsJson)
      }
    }
    this.__insertAdapterOfExamResultEntity = object : EntityInsertAdapter<ExamResultEntity>() {
      // Same replace-on-conflict rule as the other adapters: saving a result whose unique columns
      // already exist overwrites the stored row, including its answers and source.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `class_exam_results` (`examId`,`userId`,`displayName`,`deviceId`,`totalQuestions`,`correctAnswers`,`scorePercentage`,`focusLossInfractions`,`completedAt`,`answers`,`source`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Eleven placeholders in column order: examId and userId come first, completedAt is ninth,
      // and answers and source are last.
      protected override fun bind(statement: SQLiteStatement, entity: ExamResultEntity) {
        statement.bindText(1, entity.examId)
        statement.bindText(2, entity.userId)
        statement.bindText(3, entity.displayName)
        statement.bindText(4, entity.deviceId)
        statement.bindLong(5, entity.totalQuestions.toLong())
        statement.bindLong(6, entity.correctAnswers.toLong())
        // scorePercentage is bound as a REAL, so its fraction is kept; a score of 66.67 therefore
        // sorts above 66.6 in the score-ordered result queries.
        statement.bindDouble(7, entity.scorePercentage)
        statement.bindLong(8, entity.focusLossInfractions.toLong())
        statement.bindLong(9, entity.completedAt)
        statement.bindText(10, entity.answers)
        statement.bindText(11, entity.source)
      }
    }
  }

  /**
   * Single-row write: performSuspending with read-only false and transaction true opens a write
   * transaction, runs the adapter insert and commits when the block returns.
   */
  public override suspend fun insertClassGroup(group: ClassGroupEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfClassGroupEntity.insert(_connection, group)
  }

  /**
   * All groups in the list are written inside one transaction, so an exception partway through
   * rolls back the rows already written by the same call; an empty list writes nothing.
   */
  public override suspend fun insertClassGroups(groups: List<ClassGroupEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfClassGroupEntity.insert(_connection, groups)
  }

  /**
   * Overwrites any stored exam that conflicts on the table's unique columns; once the write
   * commits, flows watching class_exams, such as getAllClassExamsFlow, run their query again.
   */
  public override suspend fun insertClassExam(exam: ClassExamEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfClassExamEntity.insert(_connection, exam)
  }

  /**
   * Batch form of insertClassExam: each element goes through the same bind code, and the whole
   * batch shares one transaction.
   */
  public override suspend fun insertClassExams(exams: List<ClassExamEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfClassExamEntity.insert(_connection, exams)
  }

  /**
   * A second save for the same examId and userId replaces the first only if those columns form a
   * unique constraint in the table; otherwise it adds another row, and getExamResultForUser
   * returns only one of them.
   */
  public override suspend fun insertExamResult(result: ExamResultEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfExamResultEntity.insert(_connection, result)
  }

  /**
   * Batch result write in one transaction; the elements are inserted in list order, so an element
   * that collides with an earlier one in the same list replaces it.
   */
  public override suspend fun insertExamResults(results: List<ExamResultEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfExamResultEntity.insert(_connection, results)
  }

  /**
   * Live list of all groups, largest createdAt first; an empty table emits an empty list.
   */
  public override fun getAllClassGroupsFlow(): Flow<List<ClassGroupEntity>> {
    val _sql: String = "SELECT * FROM class_groups ORDER BY createdAt DESC"
    // createFlow watches class_groups and re-runs the block on each reported change, preparing a
    // fresh statement every time; the false argument means the query runs without a transaction.
    return createFlow(__db, false, arrayOf("class_groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are looked up by name because the query uses SELECT *; getColumnIndexOrThrow
        // throws if a column is missing, so a schema without one of these columns fails here
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCourseName: Int = getColumnIndexOrThrow(_stmt, "courseName")
        val _columnIndexOfTeacherUserId: Int = getColumnIndexOrThrow(_stmt, "teacherUserId")
        val _columnIndexOfJoinCode: Int = getColumnIndexOrThrow(_stmt, "joinCode")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfMembersJson: Int = getColumnIndexOrThrow(_stmt, "membersJson")
        // Rows are appended in the order SQLite returns them, which follows the ORDER BY; rows
        // with equal createdAt come back in no guaranteed order.
        val _result: MutableList<ClassGroupEntity> = mutableListOf()
        // step returns true while a row is available and false after the last one, so a query with
        // no matching rows leaves the list empty.
        while (_stmt.step()) {
          val _item: ClassGroupEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCourseName: String
          _tmpCourseName = _stmt.getText(_columnIndexOfCourseName)
          val _tmpTeacherUserId: String
          _tmpTeacherUserId = _stmt.getText(_columnIndexOfTeacherUserId)
          val _tmpJoinCode: String
          _tmpJoinCode = _stmt.getText(_columnIndexOfJoinCode)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpMembersJson: String
          _tmpMembersJson = _stmt.getText(_columnIndexOfMembersJson)
          // Arguments are positional and must follow ClassGroupEntity's constructor order: id,
          // name, courseName, teacherUserId, joinCode, createdAt, membersJson.
          _item = ClassGroupEntity(_tmpId,_tmpName,_tmpCourseName,_tmpTeacherUserId,_tmpJoinCode,_tmpCreatedAt,_tmpMembersJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a
        // getText call throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of getAllClassGroupsFlow with the same SQL and mapping; performSuspending
   * runs it with read-only true and transaction false and returns the rows as they stand at that
   * moment.
   */
  public override suspend fun getAllClassGroups(): List<ClassGroupEntity> {
    val _sql: String = "SELECT * FROM class_groups ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCourseName: Int = getColumnIndexOrThrow(_stmt, "courseName")
        val _columnIndexOfTeacherUserId: Int = getColumnIndexOrThrow(_stmt, "teacherUserId")
        val _columnIndexOfJoinCode: Int = getColumnIndexOrThrow(_stmt, "joinCode")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfMembersJson: Int = getColumnIndexOrThrow(_stmt, "membersJson")
        val _result: MutableList<ClassGroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClassGroupEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCourseName: String
          _tmpCourseName = _stmt.getText(_columnIndexOfCourseName)
          val _tmpTeacherUserId: String
          _tmpTeacherUserId = _stmt.getText(_columnIndexOfTeacherUserId)
          val _tmpJoinCode: String
          _tmpJoinCode = _stmt.getText(_columnIndexOfJoinCode)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpMembersJson: String
          _tmpMembersJson = _stmt.getText(_columnIndexOfMembersJson)
          _item = ClassGroupEntity(_tmpId,_tmpName,_tmpCourseName,_tmpTeacherUserId,_tmpJoinCode,_tmpCreatedAt,_tmpMembersJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one group by id and returns null when none matches; LIMIT 1 stops after the first
   * row, so the call yields at most one entity.
   */
  public override suspend fun getClassGroupById(id: String): ClassGroupEntity? {
    val _sql: String = "SELECT * FROM class_groups WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The argument counter starts at 1, the position of the single placeholder in the SQL.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCourseName: Int = getColumnIndexOrThrow(_stmt, "courseName")
        val _columnIndexOfTeacherUserId: Int = getColumnIndexOrThrow(_stmt, "teacherUserId")
        val _columnIndexOfJoinCode: Int = getColumnIndexOrThrow(_stmt, "joinCode")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfMembersJson: Int = getColumnIndexOrThrow(_stmt, "membersJson")
        // Only one step is taken: true means a row matched and is mapped, false leaves the result
        // null.
        val _result: ClassGroupEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCourseName: String
          _tmpCourseName = _stmt.getText(_columnIndexOfCourseName)
          val _tmpTeacherUserId: String
          _tmpTeacherUserId = _stmt.getText(_columnIndexOfTeacherUserId)
          val _tmpJoinCode: String
          _tmpJoinCode = _stmt.getText(_columnIndexOfJoinCode)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpMembersJson: String
          _tmpMembersJson = _stmt.getText(_columnIndexOfMembersJson)
          _result = ClassGroupEntity(_tmpId,_tmpName,_tmpCourseName,_tmpTeacherUserId,_tmpJoinCode,_tmpCreatedAt,_tmpMembersJson)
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
   * Live list of every exam across all classes, largest createdAt first; it re-emits after any
   * insert or delete that touches class_exams.
   */
  public override fun getAllClassExamsFlow(): Flow<List<ClassExamEntity>> {
    val _sql: String = "SELECT * FROM class_exams ORDER BY createdAt DESC"
    // Only class_exams is watched, so changes to class_groups or to results do not make this flow
    // emit again.
    return createFlow(__db, false, arrayOf("class_exams")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClassId: Int = getColumnIndexOrThrow(_stmt, "classId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "durationMinutes")
        val _columnIndexOfQuestionPoolSource: Int = getColumnIndexOrThrow(_stmt, "questionPoolSource")
        val _columnIndexOfTargetSubject: Int = getColumnIndexOrThrow(_stmt, "targetSubject")
        val _columnIndexOfCoreMaterialName: Int = getColumnIndexOrThrow(_stmt, "coreMaterialName")
        // The three nullable columns still need positions; their values are checked with isNull on
        // each row below.
        val _columnIndexOfWorkspaceMaterialName: Int = getColumnIndexOrThrow(_stmt,
            "workspaceMaterialName")
        val _columnIndexOfTotalQuestionsCount: Int = getColumnIndexOrThrow(_stmt,
            "totalQuestionsCount")
        val _columnIndexOfIsOpen: Int = getColumnIndexOrThrow(_stmt, "isOpen")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfQuestionsJson: Int = getColumnIndexOrThrow(_stmt, "questionsJson")
        val _result: MutableList<ClassExamEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClassExamEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClassId: String
          _tmpClassId = _stmt.getText(_columnIndexOfClassId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDurationMinutes: Int
          // SQLite integers come back as Long and are narrowed with toInt, which keeps the low 32
          // bits: a stored 90 gives 90, while a stored 4294967297 would give 1.
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
          val _tmpQuestionPoolSource: String
          _tmpQuestionPoolSource = _stmt.getText(_columnIndexOfQuestionPoolSource)
          // Each nullable column is tested with isNull first, so SQL NULL maps to Kotlin null
          // instead of being read as text; the same check repeats for coreMaterialName and
          // workspaceMaterialName.
          val _tmpTargetSubject: String?
          if (_stmt.isNull(_columnIndexOfTargetSubject)) {
            _tmpTargetSubject = null
          } else {
            _tmpTargetSubject = _stmt.getText(_columnIndexOfTargetSubject)
          }
          val _tmpCoreMaterialName: String?
          if (_stmt.isNull(_columnIndexOfCoreMaterialName)) {
            _tmpCoreMaterialName = null
          } else {
            _tmpCoreMaterialName = _stmt.getText(_columnIndexOfCoreMaterialName)
          }
          val _tmpWorkspaceMaterialName: String?
          if (_stmt.isNull(_columnIndexOfWorkspaceMaterialName)) {
            _tmpWorkspaceMaterialName = null
          } else {
            _tmpWorkspaceMaterialName = _stmt.getText(_columnIndexOfWorkspaceMaterialName)
          }
          val _tmpTotalQuestionsCount: Int
          _tmpTotalQuestionsCount = _stmt.getLong(_columnIndexOfTotalQuestionsCount).toInt()
          val _tmpIsOpen: Boolean
          val _tmp: Int
          // isOpen holds the 1 or 0 written by the adapter; it is read as a Long and narrowed to
          // Int before the comparison.
          _tmp = _stmt.getLong(_columnIndexOfIsOpen).toInt()
          // Any non-zero value counts as open, so a stored 1 gives true and a stored 0 gives
          // false.
          _tmpIsOpen = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpQuestionsJson: String
          _tmpQuestionsJson = _stmt.getText(_columnIndexOfQuestionsJson)
          // Twelve positional arguments must match ClassExamEntity's constructor order exactly;
          // adding a column means updating this call, the adapter query and its bind indices
          // together.
          _item = ClassExamEntity(_tmpId,_tmpClassId,_tmpTitle,_tmpDurationMinutes,_tmpQuestionPoolSource,_tmpTargetSubject,_tmpCoreMaterialName,_tmpWorkspaceMaterialName,_tmpTotalQuestionsCount,_tmpIsOpen,_tmpCreatedAt,_tmpQuestionsJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Snapshot form of getAllClassExamsFlow: the same ordering and per-row mapping, run once in
   * read-only mode without a transaction.
   */
  public override suspend fun getAllClassExams(): List<ClassExamEntity> {
    val _sql: String = "SELECT * FROM class_exams ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClassId: Int = getColumnIndexOrThrow(_stmt, "classId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "durationMinutes")
        val _columnIndexOfQuestionPoolSource: Int = getColumnIndexOrThrow(_stmt, "questionPoolSource")
        val _columnIndexOfTargetSubject: Int = getColumnIndexOrThrow(_stmt, "targetSubject")
        val _columnIndexOfCoreMaterialName: Int = getColumnIndexOrThrow(_stmt, "coreMaterialName")
        val _columnIndexOfWorkspaceMaterialName: Int = getColumnIndexOrThrow(_stmt,
            "workspaceMaterialName")
        val _columnIndexOfTotalQuestionsCount: Int = getColumnIndexOrThrow(_stmt,
            "totalQuestionsCount")
        val _columnIndexOfIsOpen: Int = getColumnIndexOrThrow(_stmt, "isOpen")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfQuestionsJson: Int = getColumnIndexOrThrow(_stmt, "questionsJson")
        val _result: MutableList<ClassExamEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClassExamEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClassId: String
          _tmpClassId = _stmt.getText(_columnIndexOfClassId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
          val _tmpQuestionPoolSource: String
          _tmpQuestionPoolSource = _stmt.getText(_columnIndexOfQuestionPoolSource)
          val _tmpTargetSubject: String?
          if (_stmt.isNull(_columnIndexOfTargetSubject)) {
            _tmpTargetSubject = null
          } else {
            _tmpTargetSubject = _stmt.getText(_columnIndexOfTargetSubject)
          }
          val _tmpCoreMaterialName: String?
          if (_stmt.isNull(_columnIndexOfCoreMaterialName)) {
            _tmpCoreMaterialName = null
          } else {
            _tmpCoreMaterialName = _stmt.getText(_columnIndexOfCoreMaterialName)
          }
          val _tmpWorkspaceMaterialName: String?
          if (_stmt.isNull(_columnIndexOfWorkspaceMaterialName)) {
            _tmpWorkspaceMaterialName = null
          } else {
            _tmpWorkspaceMaterialName = _stmt.getText(_columnIndexOfWorkspaceMaterialName)
          }
          val _tmpTotalQuestionsCount: Int
          _tmpTotalQuestionsCount = _stmt.getLong(_columnIndexOfTotalQuestionsCount).toInt()
          val _tmpIsOpen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOpen).toInt()
          _tmpIsOpen = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpQuestionsJson: String
          _tmpQuestionsJson = _stmt.getText(_columnIndexOfQuestionsJson)
          _item = ClassExamEntity(_tmpId,_tmpClassId,_tmpTitle,_tmpDurationMinutes,_tmpQuestionPoolSource,_tmpTargetSubject,_tmpCoreMaterialName,_tmpWorkspaceMaterialName,_tmpTotalQuestionsCount,_tmpIsOpen,_tmpCreatedAt,_tmpQuestionsJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live exams for one class, largest createdAt first; because createFlow tracks the whole
   * class_exams table, the query also re-runs when exams of other classes change.
   */
  public override fun getClassExamsForClassFlow(classId: String): Flow<List<ClassExamEntity>> {
    val _sql: String = "SELECT * FROM class_exams WHERE classId = ? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("class_exams")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // classId is bound inside try, so a failed bind still reaches the finally that closes the
        // statement; a classId with no exams gives an empty list.
        _stmt.bindText(_argIndex, classId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClassId: Int = getColumnIndexOrThrow(_stmt, "classId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "durationMinutes")
        val _columnIndexOfQuestionPoolSource: Int = getColumnIndexOrThrow(_stmt, "questionPoolSource")
        val _columnIndexOfTargetSubject: Int = getColumnIndexOrThrow(_stmt, "targetSubject")
        val _columnIndexOfCoreMaterialName: Int = getColumnIndexOrThrow(_stmt, "coreMaterialName")
        val _columnIndexOfWorkspaceMaterialName: Int = getColumnIndexOrThrow(_stmt,
            "workspaceMaterialName")
        val _columnIndexOfTotalQuestionsCount: Int = getColumnIndexOrThrow(_stmt,
            "totalQuestionsCount")
        val _columnIndexOfIsOpen: Int = getColumnIndexOrThrow(_stmt, "isOpen")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfQuestionsJson: Int = getColumnIndexOrThrow(_stmt, "questionsJson")
        val _result: MutableList<ClassExamEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClassExamEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClassId: String
          _tmpClassId = _stmt.getText(_columnIndexOfClassId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
          val _tmpQuestionPoolSource: String
          _tmpQuestionPoolSource = _stmt.getText(_columnIndexOfQuestionPoolSource)
          val _tmpTargetSubject: String?
          if (_stmt.isNull(_columnIndexOfTargetSubject)) {
            _tmpTargetSubject = null
          } else {
            _tmpTargetSubject = _stmt.getText(_columnIndexOfTargetSubject)
          }
          val _tmpCoreMaterialName: String?
          if (_stmt.isNull(_columnIndexOfCoreMaterialName)) {
            _tmpCoreMaterialName = null
          } else {
            _tmpCoreMaterialName = _stmt.getText(_columnIndexOfCoreMaterialName)
          }
          val _tmpWorkspaceMaterialName: String?
          if (_stmt.isNull(_columnIndexOfWorkspaceMaterialName)) {
            _tmpWorkspaceMaterialName = null
          } else {
            _tmpWorkspaceMaterialName = _stmt.getText(_columnIndexOfWorkspaceMaterialName)
          }
          val _tmpTotalQuestionsCount: Int
          _tmpTotalQuestionsCount = _stmt.getLong(_columnIndexOfTotalQuestionsCount).toInt()
          val _tmpIsOpen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOpen).toInt()
          _tmpIsOpen = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpQuestionsJson: String
          _tmpQuestionsJson = _stmt.getText(_columnIndexOfQuestionsJson)
          _item = ClassExamEntity(_tmpId,_tmpClassId,_tmpTitle,_tmpDurationMinutes,_tmpQuestionPoolSource,_tmpTargetSubject,_tmpCoreMaterialName,_tmpWorkspaceMaterialName,_tmpTotalQuestionsCount,_tmpIsOpen,_tmpCreatedAt,_tmpQuestionsJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Non-observing counterpart of getClassExamsForClassFlow; the list shows the table only as it
   * stands at the moment of the read.
   */
  public override suspend fun getClassExamsForClass(classId: String): List<ClassExamEntity> {
    val _sql: String = "SELECT * FROM class_exams WHERE classId = ? ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, classId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClassId: Int = getColumnIndexOrThrow(_stmt, "classId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "durationMinutes")
        val _columnIndexOfQuestionPoolSource: Int = getColumnIndexOrThrow(_stmt, "questionPoolSource")
        val _columnIndexOfTargetSubject: Int = getColumnIndexOrThrow(_stmt, "targetSubject")
        val _columnIndexOfCoreMaterialName: Int = getColumnIndexOrThrow(_stmt, "coreMaterialName")
        val _columnIndexOfWorkspaceMaterialName: Int = getColumnIndexOrThrow(_stmt,
            "workspaceMaterialName")
        val _columnIndexOfTotalQuestionsCount: Int = getColumnIndexOrThrow(_stmt,
            "totalQuestionsCount")
        val _columnIndexOfIsOpen: Int = getColumnIndexOrThrow(_stmt, "isOpen")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfQuestionsJson: Int = getColumnIndexOrThrow(_stmt, "questionsJson")
        val _result: MutableList<ClassExamEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClassExamEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClassId: String
          _tmpClassId = _stmt.getText(_columnIndexOfClassId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
          val _tmpQuestionPoolSource: String
          _tmpQuestionPoolSource = _stmt.getText(_columnIndexOfQuestionPoolSource)
          val _tmpTargetSubject: String?
          if (_stmt.isNull(_columnIndexOfTargetSubject)) {
            _tmpTargetSubject = null
          } else {
            _tmpTargetSubject = _stmt.getText(_columnIndexOfTargetSubject)
          }
          val _tmpCoreMaterialName: String?
          if (_stmt.isNull(_columnIndexOfCoreMaterialName)) {
            _tmpCoreMaterialName = null
          } else {
            _tmpCoreMaterialName = _stmt.getText(_columnIndexOfCoreMaterialName)
          }
          val _tmpWorkspaceMaterialName: String?
          if (_stmt.isNull(_columnIndexOfWorkspaceMaterialName)) {
            _tmpWorkspaceMaterialName = null
          } else {
            _tmpWorkspaceMaterialName = _stmt.getText(_columnIndexOfWorkspaceMaterialName)
          }
          val _tmpTotalQuestionsCount: Int
          _tmpTotalQuestionsCount = _stmt.getLong(_columnIndexOfTotalQuestionsCount).toInt()
          val _tmpIsOpen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOpen).toInt()
          _tmpIsOpen = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpQuestionsJson: String
          _tmpQuestionsJson = _stmt.getText(_columnIndexOfQuestionsJson)
          _item = ClassExamEntity(_tmpId,_tmpClassId,_tmpTitle,_tmpDurationMinutes,_tmpQuestionPoolSource,_tmpTargetSubject,_tmpCoreMaterialName,_tmpWorkspaceMaterialName,_tmpTotalQuestionsCount,_tmpIsOpen,_tmpCreatedAt,_tmpQuestionsJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the exam with the given id, or null if there is none; the exam comes back whatever its
   * isOpen value, because the query does not filter on it.
   */
  public override suspend fun getClassExamById(id: String): ClassExamEntity? {
    val _sql: String = "SELECT * FROM class_exams WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClassId: Int = getColumnIndexOrThrow(_stmt, "classId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "durationMinutes")
        val _columnIndexOfQuestionPoolSource: Int = getColumnIndexOrThrow(_stmt, "questionPoolSource")
        val _columnIndexOfTargetSubject: Int = getColumnIndexOrThrow(_stmt, "targetSubject")
        val _columnIndexOfCoreMaterialName: Int = getColumnIndexOrThrow(_stmt, "coreMaterialName")
        val _columnIndexOfWorkspaceMaterialName: Int = getColumnIndexOrThrow(_stmt,
            "workspaceMaterialName")
        val _columnIndexOfTotalQuestionsCount: Int = getColumnIndexOrThrow(_stmt,
            "totalQuestionsCount")
        val _columnIndexOfIsOpen: Int = getColumnIndexOrThrow(_stmt, "isOpen")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfQuestionsJson: Int = getColumnIndexOrThrow(_stmt, "questionsJson")
        val _result: ClassExamEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClassId: String
          _tmpClassId = _stmt.getText(_columnIndexOfClassId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
          val _tmpQuestionPoolSource: String
          _tmpQuestionPoolSource = _stmt.getText(_columnIndexOfQuestionPoolSource)
          val _tmpTargetSubject: String?
          if (_stmt.isNull(_columnIndexOfTargetSubject)) {
            _tmpTargetSubject = null
          } else {
            _tmpTargetSubject = _stmt.getText(_columnIndexOfTargetSubject)
          }
          val _tmpCoreMaterialName: String?
          if (_stmt.isNull(_columnIndexOfCoreMaterialName)) {
            _tmpCoreMaterialName = null
          } else {
            _tmpCoreMaterialName = _stmt.getText(_columnIndexOfCoreMaterialName)
          }
          val _tmpWorkspaceMaterialName: String?
          if (_stmt.isNull(_columnIndexOfWorkspaceMaterialName)) {
            _tmpWorkspaceMaterialName = null
          } else {
            _tmpWorkspaceMaterialName = _stmt.getText(_columnIndexOfWorkspaceMaterialName)
          }
          val _tmpTotalQuestionsCount: Int
          _tmpTotalQuestionsCount = _stmt.getLong(_columnIndexOfTotalQuestionsCount).toInt()
          val _tmpIsOpen: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOpen).toInt()
          _tmpIsOpen = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpQuestionsJson: String
          _tmpQuestionsJson = _stmt.getText(_columnIndexOfQuestionsJson)
          _result = ClassExamEntity(_tmpId,_tmpClassId,_tmpTitle,_tmpDurationMinutes,_tmpQuestionPoolSource,_tmpTargetSubject,_tmpCoreMaterialName,_tmpWorkspaceMaterialName,_tmpTotalQuestionsCount,_tmpIsOpen,_tmpCreatedAt,_tmpQuestionsJson)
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
   * Live list of one exam's results, highest scorePercentage first; rows with equal scores have no
   * defined order between them.
   */
  public override fun getExamResultsFlow(examId: String): Flow<List<ExamResultEntity>> {
    // The sort compares the stored doubles in descending order, so 92.5 comes before 88.0.
    val _sql: String = "SELECT * FROM class_exam_results WHERE examId = ? ORDER BY scorePercentage DESC"
    return createFlow(__db, false, arrayOf("class_exam_results")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, examId)
        // Eleven column positions are looked up once each time the query runs and reused for every
        // row it returns.
        val _columnIndexOfExamId: Int = getColumnIndexOrThrow(_stmt, "examId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfTotalQuestions: Int = getColumnIndexOrThrow(_stmt, "totalQuestions")
        val _columnIndexOfCorrectAnswers: Int = getColumnIndexOrThrow(_stmt, "correctAnswers")
        val _columnIndexOfScorePercentage: Int = getColumnIndexOrThrow(_stmt, "scorePercentage")
        val _columnIndexOfFocusLossInfractions: Int = getColumnIndexOrThrow(_stmt,
            "focusLossInfractions")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfAnswers: Int = getColumnIndexOrThrow(_stmt, "answers")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<ExamResultEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExamResultEntity
          val _tmpExamId: String
          _tmpExamId = _stmt.getText(_columnIndexOfExamId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpTotalQuestions: Int
          _tmpTotalQuestions = _stmt.getLong(_columnIndexOfTotalQuestions).toInt()
          val _tmpCorrectAnswers: Int
          _tmpCorrectAnswers = _stmt.getLong(_columnIndexOfCorrectAnswers).toInt()
          val _tmpScorePercentage: Double
          // Read as a Double to match the bindDouble in the adapter, so the value comes back with
          // its fraction intact.
          _tmpScorePercentage = _stmt.getDouble(_columnIndexOfScorePercentage)
          val _tmpFocusLossInfractions: Int
          _tmpFocusLossInfractions = _stmt.getLong(_columnIndexOfFocusLossInfractions).toInt()
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpAnswers: String
          _tmpAnswers = _stmt.getText(_columnIndexOfAnswers)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          // Constructor arguments follow the table's column order; swapping two Int fields here,
          // such as totalQuestions and correctAnswers, would still compile but would put each
          // value in the other's field.
          _item = ExamResultEntity(_tmpExamId,_tmpUserId,_tmpDisplayName,_tmpDeviceId,_tmpTotalQuestions,_tmpCorrectAnswers,_tmpScorePercentage,_tmpFocusLossInfractions,_tmpCompletedAt,_tmpAnswers,_tmpSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Snapshot counterpart of getExamResultsFlow, with the same filter and ordering.
   */
  public override suspend fun getExamResults(examId: String): List<ExamResultEntity> {
    val _sql: String = "SELECT * FROM class_exam_results WHERE examId = ? ORDER BY scorePercentage DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, examId)
        val _columnIndexOfExamId: Int = getColumnIndexOrThrow(_stmt, "examId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfTotalQuestions: Int = getColumnIndexOrThrow(_stmt, "totalQuestions")
        val _columnIndexOfCorrectAnswers: Int = getColumnIndexOrThrow(_stmt, "correctAnswers")
        val _columnIndexOfScorePercentage: Int = getColumnIndexOrThrow(_stmt, "scorePercentage")
        val _columnIndexOfFocusLossInfractions: Int = getColumnIndexOrThrow(_stmt,
            "focusLossInfractions")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfAnswers: Int = getColumnIndexOrThrow(_stmt, "answers")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<ExamResultEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExamResultEntity
          val _tmpExamId: String
          _tmpExamId = _stmt.getText(_columnIndexOfExamId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpTotalQuestions: Int
          _tmpTotalQuestions = _stmt.getLong(_columnIndexOfTotalQuestions).toInt()
          val _tmpCorrectAnswers: Int
          _tmpCorrectAnswers = _stmt.getLong(_columnIndexOfCorrectAnswers).toInt()
          val _tmpScorePercentage: Double
          _tmpScorePercentage = _stmt.getDouble(_columnIndexOfScorePercentage)
          val _tmpFocusLossInfractions: Int
          _tmpFocusLossInfractions = _stmt.getLong(_columnIndexOfFocusLossInfractions).toInt()
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpAnswers: String
          _tmpAnswers = _stmt.getText(_columnIndexOfAnswers)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          _item = ExamResultEntity(_tmpExamId,_tmpUserId,_tmpDisplayName,_tmpDeviceId,_tmpTotalQuestions,_tmpCorrectAnswers,_tmpScorePercentage,_tmpFocusLossInfractions,_tmpCompletedAt,_tmpAnswers,_tmpSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every stored result from all exams, sorted with the largest completedAt first rather than by
   * score.
   */
  public override suspend fun getAllExamResults(): List<ExamResultEntity> {
    val _sql: String = "SELECT * FROM class_exam_results ORDER BY completedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfExamId: Int = getColumnIndexOrThrow(_stmt, "examId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfTotalQuestions: Int = getColumnIndexOrThrow(_stmt, "totalQuestions")
        val _columnIndexOfCorrectAnswers: Int = getColumnIndexOrThrow(_stmt, "correctAnswers")
        val _columnIndexOfScorePercentage: Int = getColumnIndexOrThrow(_stmt, "scorePercentage")
        val _columnIndexOfFocusLossInfractions: Int = getColumnIndexOrThrow(_stmt,
            "focusLossInfractions")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfAnswers: Int = getColumnIndexOrThrow(_stmt, "answers")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: MutableList<ExamResultEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExamResultEntity
          val _tmpExamId: String
          _tmpExamId = _stmt.getText(_columnIndexOfExamId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpTotalQuestions: Int
          _tmpTotalQuestions = _stmt.getLong(_columnIndexOfTotalQuestions).toInt()
          val _tmpCorrectAnswers: Int
          _tmpCorrectAnswers = _stmt.getLong(_columnIndexOfCorrectAnswers).toInt()
          val _tmpScorePercentage: Double
          _tmpScorePercentage = _stmt.getDouble(_columnIndexOfScorePercentage)
          val _tmpFocusLossInfractions: Int
          _tmpFocusLossInfractions = _stmt.getLong(_columnIndexOfFocusLossInfractions).toInt()
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpAnswers: String
          _tmpAnswers = _stmt.getText(_columnIndexOfAnswers)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          _item = ExamResultEntity(_tmpExamId,_tmpUserId,_tmpDisplayName,_tmpDeviceId,_tmpTotalQuestions,_tmpCorrectAnswers,_tmpScorePercentage,_tmpFocusLossInfractions,_tmpCompletedAt,_tmpAnswers,_tmpSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one row for this exam and user, or null; if several rows share both values, LIMIT 1
   * keeps one with no defined choice, since the query has no ORDER BY.
   */
  public override suspend fun getExamResultForUser(examId: String, userId: String):
      ExamResultEntity? {
    val _sql: String = "SELECT * FROM class_exam_results WHERE examId = ? AND userId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, examId)
        // userId goes into the second placeholder; the binding order, examId then userId, must
        // match the order of the WHERE clause.
        _argIndex = 2
        _stmt.bindText(_argIndex, userId)
        val _columnIndexOfExamId: Int = getColumnIndexOrThrow(_stmt, "examId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfTotalQuestions: Int = getColumnIndexOrThrow(_stmt, "totalQuestions")
        val _columnIndexOfCorrectAnswers: Int = getColumnIndexOrThrow(_stmt, "correctAnswers")
        val _columnIndexOfScorePercentage: Int = getColumnIndexOrThrow(_stmt, "scorePercentage")
        val _columnIndexOfFocusLossInfractions: Int = getColumnIndexOrThrow(_stmt,
            "focusLossInfractions")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfAnswers: Int = getColumnIndexOrThrow(_stmt, "answers")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: ExamResultEntity?
        if (_stmt.step()) {
          val _tmpExamId: String
          _tmpExamId = _stmt.getText(_columnIndexOfExamId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpTotalQuestions: Int
          _tmpTotalQuestions = _stmt.getLong(_columnIndexOfTotalQuestions).toInt()
          val _tmpCorrectAnswers: Int
          _tmpCorrectAnswers = _stmt.getLong(_columnIndexOfCorrectAnswers).toInt()
          val _tmpScorePercentage: Double
          _tmpScorePercentage = _stmt.getDouble(_columnIndexOfScorePercentage)
          val _tmpFocusLossInfractions: Int
          _tmpFocusLossInfractions = _stmt.getLong(_columnIndexOfFocusLossInfractions).toInt()
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpAnswers: String
          _tmpAnswers = _stmt.getText(_columnIndexOfAnswers)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          _result = ExamResultEntity(_tmpExamId,_tmpUserId,_tmpDisplayName,_tmpDeviceId,_tmpTotalQuestions,_tmpCorrectAnswers,_tmpScorePercentage,_tmpFocusLossInfractions,_tmpCompletedAt,_tmpAnswers,_tmpSource)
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
   * Observing form of getExamResultForUser: it emits null while no matching row is stored and the
   * entity once one is written.
   */
  public override fun getExamResultForUserFlow(examId: String, userId: String):
      Flow<ExamResultEntity?> {
    val _sql: String = "SELECT * FROM class_exam_results WHERE examId = ? AND userId = ? LIMIT 1"
    // Because the whole class_exam_results table is watched, a write for any user or exam re-runs
    // this single-row lookup.
    return createFlow(__db, false, arrayOf("class_exam_results")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, examId)
        _argIndex = 2
        _stmt.bindText(_argIndex, userId)
        val _columnIndexOfExamId: Int = getColumnIndexOrThrow(_stmt, "examId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfTotalQuestions: Int = getColumnIndexOrThrow(_stmt, "totalQuestions")
        val _columnIndexOfCorrectAnswers: Int = getColumnIndexOrThrow(_stmt, "correctAnswers")
        val _columnIndexOfScorePercentage: Int = getColumnIndexOrThrow(_stmt, "scorePercentage")
        val _columnIndexOfFocusLossInfractions: Int = getColumnIndexOrThrow(_stmt,
            "focusLossInfractions")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfAnswers: Int = getColumnIndexOrThrow(_stmt, "answers")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _result: ExamResultEntity?
        if (_stmt.step()) {
          val _tmpExamId: String
          _tmpExamId = _stmt.getText(_columnIndexOfExamId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpTotalQuestions: Int
          _tmpTotalQuestions = _stmt.getLong(_columnIndexOfTotalQuestions).toInt()
          val _tmpCorrectAnswers: Int
          _tmpCorrectAnswers = _stmt.getLong(_columnIndexOfCorrectAnswers).toInt()
          val _tmpScorePercentage: Double
          _tmpScorePercentage = _stmt.getDouble(_columnIndexOfScorePercentage)
          val _tmpFocusLossInfractions: Int
          _tmpFocusLossInfractions = _stmt.getLong(_columnIndexOfFocusLossInfractions).toInt()
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpAnswers: String
          _tmpAnswers = _stmt.getText(_columnIndexOfAnswers)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          _result = ExamResultEntity(_tmpExamId,_tmpUserId,_tmpDisplayName,_tmpDeviceId,_tmpTotalQuestions,_tmpCorrectAnswers,_tmpScorePercentage,_tmpFocusLossInfractions,_tmpCompletedAt,_tmpAnswers,_tmpSource)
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
   * Deletes the group with this id in a write transaction, and a missing row is not an error; the
   * statement names only class_groups, so the exams of that class are removed separately through
   * deleteClassExamsForClass.
   */
  public override suspend fun deleteClassGroup(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM class_groups WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, id)
      // For a DELETE, step runs the statement once; its return value is ignored because the
      // statement produces no rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties class_groups entirely; exams and results stay until clearAllClassExams and
   * clearAllExamResults are called.
   */
  public override suspend fun clearAllClassGroups(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM class_groups"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every exam row; flows watching class_exams then re-run their queries and emit empty
   * lists.
   */
  public override suspend fun clearAllClassExams(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM class_exams"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes all results for all exams; afterwards getExamResultsFlow emits an empty list and
   * getExamResultForUserFlow emits null.
   */
  public override suspend fun clearAllExamResults(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM class_exam_results"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes a single exam by id; its results remain in class_exam_results unless deleteExamResults
   * is called with the same value.
   */
  public override suspend fun deleteClassExam(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM class_exams WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every exam whose classId matches, using one statement inside one transaction.
   */
  public override suspend fun deleteClassExamsForClass(classId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM class_exams WHERE classId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, classId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears all results of one exam, for every user.
   */
  public override suspend fun deleteExamResults(examId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM class_exam_results WHERE examId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, examId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes only the rows for this exam and user, leaving other users' results for the same exam
   * in place.
   */
  public override suspend fun deleteUserExamResult(examId: String, userId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM class_exam_results WHERE examId = ? AND userId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, examId)
      // The second placeholder takes userId; binding in the reverse order would match rows where
      // the two values are swapped.
      _argIndex = 2
      _stmt.bindText(_argIndex, userId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Room reads requiredConverters to learn which type-converter classes this DAO needs.
   */
  public companion object {
    /**
     * The list is empty because every column maps directly to a String, Long, Int, Double or
     * Boolean.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
