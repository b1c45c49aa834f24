/*
 * Room access to three tables: class_groups, class_exams and exam_results. Suspend methods read
 * once, and Flow methods re-run their query and emit again whenever the table changes. Inserts
 * replace conflicting rows, and deletes work by key or clear a whole table. Groups and exams come
 * back newest first by createdAt, while results are ranked by score and then by time taken.
 */
package com.example.classexam

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ClassExamDao {
    // CLASS GROUPS
    @Query("SELECT * FROM class_groups ORDER BY createdAt DESC")
    suspend fun getAllClassGroups(): List<ClassGroupEntity>

    /**
     * Same query as getAllClassGroups, but as a Flow that emits a fresh list after each change to
     * class_groups.
     */
    @Query("SELECT * FROM class_groups ORDER BY createdAt DESC")
    fun getAllClassGroupsFlow(): Flow<List<ClassGroupEntity>>

    /**
     * Has no WHERE clause, so every group row goes; clearAllClassExams and clearAllExamResults
     * empty the other two tables.
     */
    @Query("DELETE FROM class_groups")
    suspend fun clearAllClassGroups()

    /**
     * A row conflicting on a unique key is replaced instead of failing, so inserting an existing
     * group acts as an update.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClassGroup(group: ClassGroupEntity)

    /**
     * Bulk form of insertClassGroup, with the same replace-on-conflict rule applied to each row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClassGroups(groups: List<ClassGroupEntity>)

    /**
     * An id with no matching row deletes nothing and does not throw.
     */
    @Query("DELETE FROM class_groups WHERE id = :id")
    suspend fun deleteClassGroup(id: String)

    /**
     * Returns null when no group has this id.
     */
    @Query("SELECT * FROM class_groups WHERE id = :id")
    suspend fun getClassGroupById(id: String): ClassGroupEntity?

    // CLASS EXAMS
    @Query("SELECT * FROM class_exams ORDER BY createdAt DESC")
    suspend fun getAllClassExams(): List<ClassExamEntity>

    @Query("SELECT * FROM class_exams ORDER BY createdAt DESC")
    fun getAllClassExamsFlow(): Flow<List<ClassExamEntity>>

    /**
     * Only exams whose classId matches, newest first; an unknown classId gives an empty list.
     */
    @Query("SELECT * FROM class_exams WHERE classId = :classId ORDER BY createdAt DESC")
    suspend fun getClassExamsForClass(classId: String): List<ClassExamEntity>

    /**
     * Flow form of getClassExamsForClass, re-emitting whenever class_exams changes.
     */
    @Query("SELECT * FROM class_exams WHERE classId = :classId ORDER BY createdAt DESC")
    fun getClassExamsForClassFlow(classId: String): Flow<List<ClassExamEntity>>

    @Query("DELETE FROM class_exams")
    suspend fun clearAllClassExams()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClassExam(exam: ClassExamEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClassExams(exams: List<ClassExamEntity>)

    @Query("DELETE FROM class_exams WHERE id = :id")
    suspend fun deleteClassExam(id: String)

    /**
     * Removes all exams of one class in a single statement.
     */
    @Query("DELETE FROM class_exams WHERE classId = :classId")
    suspend fun deleteClassExamsForClass(classId: String)

    /**
     * Returns null when no exam has this id.
     */
    @Query("SELECT * FROM class_exams WHERE id = :id")
    suspend fun getClassExamById(id: String): ClassExamEntity?

    // EXAM RESULTS
    @Query("SELECT * FROM exam_results ORDER BY score DESC, timeTakenSeconds ASC")
    suspend fun getAllExamResults(): List<ExamResultEntity>

    /**
     * Highest score ranks first, with ties going to the faster time; for example, two scores of 90
     * taking 120 s and 95 s list the 95 s result first.
     */
    @Query("SELECT * FROM exam_results WHERE examId = :examId ORDER BY score DESC, timeTakenSeconds ASC")
    suspend fun getExamResults(examId: String): List<ExamResultEntity>

    @Query("SELECT * FROM exam_results WHERE examId = :examId ORDER BY score DESC, timeTakenSeconds ASC")
    fun getExamResultsFlow(examId: String): Flow<List<ExamResultEntity>>

    /**
     * LIMIT 1 returns at most one row, or null when this user has no result for the exam.
     */
    @Query("SELECT * FROM exam_results WHERE examId = :examId AND userId = :userId LIMIT 1")
    suspend fun getExamResultForUser(examId: String, userId: String): ExamResultEntity?

    @Query("SELECT * FROM exam_results WHERE examId = :examId AND userId = :userId LIMIT 1")
    fun getExamResultForUserFlow(examId: String, userId: String): Flow<ExamResultEntity?>

    @Query("DELETE FROM exam_results WHERE examId = :examId AND userId = :userId")
    suspend fun deleteUserExamResult(examId: String, userId: String)

    @Query("DELETE FROM exam_results")
    suspend fun clearAllExamResults()

    /**
     * With REPLACE, a result conflicting on a unique key overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertExamResult(result: ExamResultEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertExamResults(results: List<ExamResultEntity>)

    /**
     * Clears every result for one exam and leaves the results of other exams in place.
     */
    @Query("DELETE FROM exam_results WHERE examId = :examId")
    suspend fun deleteExamResults(examId: String)
}
