/*
 * Inserts or replaces a QuizQuestion row in quiz_questions. bind fills all twenty-two placeholders
 * of createQuery by position, so its indices must track the column list exactly. Int fields are
 * widened to Long and isReview becomes 0 or 1. The three nullable text fields, optionE, optionF
 * and lastSelectedOption, are bound as NULL when absent.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class QuizQuestionInsertAdapter : EntityInsertAdapter<QuizQuestion>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `quiz_questions` (`materialName`,`id`,`type`,`sourceSection`,`question`,`optionA`,`optionB`,`optionC`,`optionD`,`optionE`,`optionF`,`correctOption`,`answer`,`explanation`,`tagsJson`,`difficulty`,`isReview`,`studyStatus`,`lastSelectedOption`,`timesAttempted`,`timesCorrect`,`lastModifiedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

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
    // Options E and F are optional. A missing one is stored as SQL NULL rather than as an empty
    // string, so the column holds no text at all.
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
    // A null lastSelectedOption stays NULL in the column, and any other value is stored unchanged
    // as text.
    val _tmpLastSelectedOption: String? = entity.lastSelectedOption
    if (_tmpLastSelectedOption == null) {
      statement.bindNull(19)
    } else {
      statement.bindText(19, _tmpLastSelectedOption)
    }
    // The attempt counts are Ints widened to Long, and this conversion cannot lose a value.
    statement.bindLong(20, entity.timesAttempted.toLong())
    statement.bindLong(21, entity.timesCorrect.toLong())
    statement.bindLong(22, entity.lastModifiedAt)
  }
}
