/*
 * Inserts or replaces a QuizMaterial row in quiz_materials. createQuery lists thirteen columns and
 * bind fills placeholders 1 to 13 in the same order. bind converts the types SQLite lacks:
 * booleans become 0 or 1, the Float becomes a double, and each nullable field is bound as SQL NULL
 * when absent. Adding a column means changing both methods together.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class QuizMaterialInsertAdapter : EntityInsertAdapter<QuizMaterial>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `quiz_materials` (`materialName`,`subject`,`isPastQuestion`,`coverageSectionsJson`,`skipped`,`isPriority`,`lastPassAccuracy`,`lastStudiedDate`,`totalAttempts`,`correctAttempts`,`studyText`,`quizFileName`,`pdfLastOpened`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: QuizMaterial) {
    statement.bindText(1, entity.materialName)
    statement.bindText(2, entity.subject)
    // SQLite has no boolean type, so true is stored as 1 and false as 0, here and for isPriority.
    val _tmp: Int = if (entity.isPastQuestion) 1 else 0
    statement.bindLong(3, _tmp.toLong())
    statement.bindText(4, entity.coverageSectionsJson)
    statement.bindText(5, entity.skipped)
    val _tmp_1: Int = if (entity.isPriority) 1 else 0
    statement.bindLong(6, _tmp_1.toLong())
    // A null accuracy is stored as NULL, not 0. A set Float is widened to a double, so 0.75f binds
    // as exactly 0.75.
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
  }
}
