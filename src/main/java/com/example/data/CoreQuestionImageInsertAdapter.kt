/*
 * Inserts a CoreQuestionImage into core_question_images. bind fills the six placeholders of
 * createQuery in column order, and questionId and displayOrder are Ints widened to Long. A row
 * that conflicts on a key or unique constraint is deleted and replaced rather than failing.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CoreQuestionImageInsertAdapter : EntityInsertAdapter<CoreQuestionImage>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `core_question_images` (`materialName`,`questionId`,`id`,`imageUrl`,`displayOrder`,`caption`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CoreQuestionImage) {
    statement.bindText(1, entity.materialName)
    statement.bindLong(2, entity.questionId.toLong())
    statement.bindText(3, entity.id)
    statement.bindText(4, entity.imageUrl)
    statement.bindLong(5, entity.displayOrder.toLong())
    statement.bindText(6, entity.caption)
  }
}
