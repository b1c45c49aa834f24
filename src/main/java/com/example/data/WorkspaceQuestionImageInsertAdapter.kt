/*
 * Inserts a WorkspaceQuestionImage into workspace_question_images with the same six-column layout
 * as core_question_images. questionId and displayOrder are Ints widened to Long, and a row that
 * conflicts on a key or unique constraint is replaced.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class WorkspaceQuestionImageInsertAdapter : EntityInsertAdapter<WorkspaceQuestionImage>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `workspace_question_images` (`materialName`,`questionId`,`id`,`imageUrl`,`displayOrder`,`caption`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: WorkspaceQuestionImage) {
    statement.bindText(1, entity.materialName)
    statement.bindLong(2, entity.questionId.toLong())
    statement.bindText(3, entity.id)
    statement.bindText(4, entity.imageUrl)
    statement.bindLong(5, entity.displayOrder.toLong())
    statement.bindText(6, entity.caption)
  }
}
