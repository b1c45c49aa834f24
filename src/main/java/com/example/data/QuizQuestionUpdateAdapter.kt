/*
 * Updates one quiz_questions row from a QuizQuestion, finding it by the pair materialName and id.
 * bind writes the twenty-two SET values with the same indices and conversions as the insert
 * adapter for this entity. It then binds materialName and id again as placeholders 23 and 24 for
 * the WHERE clause.
 */
package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class QuizQuestionUpdateAdapter : EntityDeleteOrUpdateAdapter<QuizQuestion>() {
  /**
   * The key columns are also in the SET list, so the row's key is rewritten to the same values. OR
   * ABORT fails the statement on a constraint violation, and a key with no matching row changes
   * nothing.
   */
  protected override fun createQuery(): String = "UPDATE OR ABORT `quiz_questions` SET `materialName` = ?,`id` = ?,`type` = ?,`sourceSection` = ?,`question` = ?,`optionA` = ?,`optionB` = ?,`optionC` = ?,`optionD` = ?,`optionE` = ?,`optionF` = ?,`correctOption` = ?,`answer` = ?,`explanation` = ?,`tagsJson` = ?,`difficulty` = ?,`isReview` = ?,`studyStatus` = ?,`lastSelectedOption` = ?,`timesAttempted` = ?,`timesCorrect` = ?,`lastModifiedAt` = ? WHERE `materialName` = ? AND `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: QuizQuestion) {
    statement.bindText(1, entity.materialName)
    statement.bindLong(2, entity.id.toLong())
    statement.bindText(3, entity.type)
    statement.bindText(4, entity.sourceSection)
    statement.bindText(5, entity.question)
    statement.bindText(6, entity.optionA)
    statement.bindText(7, entity.optionB)
    statement.bindText(8, entity.optionC)
    statement.bindText(9, entity.optionD)
    val _tmpOptionE: String? = entity.optionE
    if (_tmpOptionE == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpOptionE)
    }
    val _tmpOptionF: String? = entity.optionF
    if (_tmpOptionF == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpOptionF)
    }
    statement.bindText(12, entity.correctOption)
    statement.bindText(13, entity.answer)
    statement.bindText(14, entity.explanation)
    statement.bindText(15, entity.tagsJson)
    statement.bindText(16, entity.difficulty)
    val _tmp: Int = if (entity.isReview) 1 else 0
    statement.bindLong(17, _tmp.toLong())
    statement.bindText(18, entity.studyStatus)
    val _tmpLastSelectedOption: String? = entity.lastSelectedOption
    if (_tmpLastSelectedOption == null) {
      statement.bindNull(19)
    } else {
      statement.bindText(19, _tmpLastSelectedOption)
    }
    statement.bindLong(20, entity.timesAttempted.toLong())
    statement.bindLong(21, entity.timesCorrect.toLong())
    statement.bindLong(22, entity.lastModifiedAt)
    // These two must match the entity's current key. For materialName "Bio" and id 3, the
    // statement touches only the row with that exact pair.
    statement.bindText(23, entity.materialName)
    statement.bindLong(24, entity.id.toLong())
  }
}
