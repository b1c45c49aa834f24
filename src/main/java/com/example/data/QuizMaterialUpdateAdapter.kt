/*
 * Rewrites an existing quiz_materials row from a QuizMaterial, matching it by materialName. bind
 * fills the thirteen SET values with the same indices and conversions as the insert adapter for
 * this entity. It then binds materialName once more for the WHERE clause, giving fourteen
 * placeholders in all.
 */
package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class QuizMaterialUpdateAdapter : EntityDeleteOrUpdateAdapter<QuizMaterial>() {
  /**
   * OR ABORT makes a constraint violation fail this statement and undo its changes. If no row has
   * the given materialName, nothing is updated and no row is added.
   */
  protected override fun createQuery(): String = "UPDATE OR ABORT `quiz_materials` SET `materialName` = ?,`subject` = ?,`isPastQuestion` = ?,`coverageSectionsJson` = ?,`skipped` = ?,`isPriority` = ?,`lastPassAccuracy` = ?,`lastStudiedDate` = ?,`totalAttempts` = ?,`correctAttempts` = ?,`studyText` = ?,`quizFileName` = ?,`pdfLastOpened` = ? WHERE `materialName` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: QuizMaterial) {
    statement.bindText(1, entity.materialName)
    statement.bindText(2, entity.subject)
    val _tmp: Int = if (entity.isPastQuestion) 1 else 0
    statement.bindLong(3, _tmp.toLong())
    statement.bindText(4, entity.coverageSectionsJson)
    statement.bindText(5, entity.skipped)
    val _tmp_1: Int = if (entity.isPriority) 1 else 0
    statement.bindLong(6, _tmp_1.toLong())
    val _tmpLastPassAccuracy: Float? = entity.lastPassAccuracy
    if (_tmpLastPassAccuracy == null) {
      statement.bindNull(7)
    } else {
      statement.bindDouble(7, _tmpLastPassAccuracy.toDouble())
    }
    val _tmpLastStudiedDate: Long? = entity.lastStudiedDate
    if (_tmpLastStudiedDate == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpLastStudiedDate)
    }
    statement.bindLong(9, entity.totalAttempts.toLong())
    statement.bindLong(10, entity.correctAttempts.toLong())
    statement.bindText(11, entity.studyText)
    val _tmpQuizFileName: String? = entity.quizFileName
    if (_tmpQuizFileName == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpQuizFileName)
    }
    val _tmpPdfLastOpened: Long? = entity.pdfLastOpened
    if (_tmpPdfLastOpened == null) {
      statement.bindNull(13)
    } else {
      statement.bindLong(13, _tmpPdfLastOpened)
    }
    // Placeholder 14 is the WHERE key. Because it equals placeholder 1, the matched row keeps its
    // name and only its other columns change.
    statement.bindText(14, entity.materialName)
  }
}
