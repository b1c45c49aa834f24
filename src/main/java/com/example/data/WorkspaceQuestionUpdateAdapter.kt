/*
 * Updates one workspace_questions row from a WorkspaceQuestion, found by materialName and id. bind
 * sets the twenty-three columns with the same indices and conversions as the insert adapter for
 * this entity. It then binds materialName and id again as placeholders 24 and 25 for the WHERE
 * clause.
 */
package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class WorkspaceQuestionUpdateAdapter : EntityDeleteOrUpdateAdapter<WorkspaceQuestion>() {
  /**
   * OR ABORT undoes this statement on a constraint failure. If no row has the given pair, zero
   * rows change and none is inserted.
   */
  protected override fun createQuery(): String = "UPDATE OR ABORT `workspace_questions` SET `materialName` = ?,`id` = ?,`workspaceId` = ?,`type` = ?,`sourceSection` = ?,`question` = ?,`optionA` = ?,`optionB` = ?,`optionC` = ?,`optionD` = ?,`optionE` = ?,`optionF` = ?,`correctOption` = ?,`answer` = ?,`explanation` = ?,`tagsJson` = ?,`difficulty` = ?,`isReview` = ?,`studyStatus` = ?,`lastSelectedOption` = ?,`timesAttempted` = ?,`timesCorrect` = ?,`lastModifiedAt` = ? WHERE `materialName` = ? AND `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: WorkspaceQuestion) {
    statement.bindText(1, entity.materialName)
    // id is an Int, widened to Long for binding.
    statement.bindLong(2, entity.id.toLong())
    // workspaceId sits at index 3, so later indices are one above those in the quiz_questions
    // update.
    statement.bindText(3, entity.workspaceId)
    statement.bindText(4, entity.type)
    statement.bindText(5, entity.sourceSection)
    statement.bindText(6, entity.question)
    statement.bindText(7, entity.optionA)
    statement.bindText(8, entity.optionB)
    statement.bindText(9, entity.optionC)
    statement.bindText(10, entity.optionD)
    val _tmpOptionE: String? = entity.optionE
    if (_tmpOptionE == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpOptionE)
    }
    val _tmpOptionF: String? = entity.optionF
    if (_tmpOptionF == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpOptionF)
    }
    statement.bindText(13, entity.correctOption)
    statement.bindText(14, entity.answer)
    statement.bindText(15, entity.explanation)
    statement.bindText(16, entity.tagsJson)
    statement.bindText(17, entity.difficulty)
    val _tmp: Int = if (entity.isReview) 1 else 0
    statement.bindLong(18, _tmp.toLong())
    statement.bindText(19, entity.studyStatus)
    val _tmpLastSelectedOption: String? = entity.lastSelectedOption
    if (_tmpLastSelectedOption == null) {
      statement.bindNull(20)
    } else {
      statement.bindText(20, _tmpLastSelectedOption)
    }
    statement.bindLong(21, entity.timesAttempted.toLong())
    statement.bindLong(22, entity.timesCorrect.toLong())
    statement.bindLong(23, entity.lastModifiedAt)
    // These repeat placeholders 1 and 2. For materialName "Chem" and id 7, only that row is
    // changed, and its key is rewritten to the same values.
    statement.bindText(24, entity.materialName)
    statement.bindLong(25, entity.id.toLong())
  }
}
