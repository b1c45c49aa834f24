/*
 * Updates an existing workspace_materials row from a WorkspaceMaterial, located by materialName.
 * bind sets all twenty-two columns with the same indices and conversions as the insert adapter for
 * this entity. It then binds materialName again as placeholder 23 for the WHERE clause. Both
 * methods must change together if a column is added.
 */
package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class WorkspaceMaterialUpdateAdapter : EntityDeleteOrUpdateAdapter<WorkspaceMaterial>() {
  /**
   * OR ABORT makes a constraint failure undo this statement. A materialName with no stored row
   * updates zero rows and inserts nothing.
   */
  protected override fun createQuery(): String = "UPDATE OR ABORT `workspace_materials` SET `materialName` = ?,`workspaceId` = ?,`subject` = ?,`isPastQuestion` = ?,`coverageSectionsJson` = ?,`skipped` = ?,`isPriority` = ?,`lastPassAccuracy` = ?,`lastStudiedDate` = ?,`totalAttempts` = ?,`correctAttempts` = ?,`studyText` = ?,`quizFileName` = ?,`pdfLastOpened` = ?,`sectionTagsJson` = ?,`isFullCoverage` = ?,`processedChunkIndex` = ?,`totalChunks` = ?,`lastUsedPromptStrategy` = ?,`createdAt` = ?,`lastModifiedAt` = ?,`driveSyncStatus` = ? WHERE `materialName` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: WorkspaceMaterial) {
    statement.bindText(1, entity.materialName)
    statement.bindText(2, entity.workspaceId)
    statement.bindText(3, entity.subject)
    // As in the insert, true is stored as 1 and false as 0.
    val _tmp: Int = if (entity.isPastQuestion) 1 else 0
    statement.bindLong(4, _tmp.toLong())
    statement.bindText(5, entity.coverageSectionsJson)
    statement.bindText(6, entity.skipped)
    val _tmp_1: Int = if (entity.isPriority) 1 else 0
    statement.bindLong(7, _tmp_1.toLong())
    val _tmpLastPassAccuracy: Float? = entity.lastPassAccuracy
    if (_tmpLastPassAccuracy == null) {
      statement.bindNull(8)
    } else {
      statement.bindDouble(8, _tmpLastPassAccuracy.toDouble())
    }
    val _tmpLastStudiedDate: Long? = entity.lastStudiedDate
    if (_tmpLastStudiedDate == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpLastStudiedDate)
    }
    statement.bindLong(10, entity.totalAttempts.toLong())
    statement.bindLong(11, entity.correctAttempts.toLong())
    statement.bindText(12, entity.studyText)
    val _tmpQuizFileName: String? = entity.quizFileName
    if (_tmpQuizFileName == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpQuizFileName)
    }
    val _tmpPdfLastOpened: Long? = entity.pdfLastOpened
    if (_tmpPdfLastOpened == null) {
      statement.bindNull(14)
    } else {
      statement.bindLong(14, _tmpPdfLastOpened)
    }
    statement.bindText(15, entity.sectionTagsJson)
    val _tmp_2: Int = if (entity.isFullCoverage) 1 else 0
    statement.bindLong(16, _tmp_2.toLong())
    statement.bindLong(17, entity.processedChunkIndex.toLong())
    statement.bindLong(18, entity.totalChunks.toLong())
    statement.bindLong(19, entity.lastUsedPromptStrategy.toLong())
    // createdAt is in the SET list, so an update overwrites the stored creation time with the
    // entity's value.
    statement.bindLong(20, entity.createdAt)
    statement.bindLong(21, entity.lastModifiedAt)
    statement.bindText(22, entity.driveSyncStatus)
    // The WHERE key repeats placeholder 1. For materialName "Notes", the row keeps that name and
    // only its other columns change.
    statement.bindText(23, entity.materialName)
  }
}
