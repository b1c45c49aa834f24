/*
 * Writes a CoreHiddenItem row into core_hidden_items. createQuery supplies the insert text and
 * bind fills its two placeholders in order, so a row that conflicts on a key is replaced rather
 * than rejected.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CoreHiddenItemInsertAdapter : EntityInsertAdapter<CoreHiddenItem>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `core_hidden_items` (`materialName`,`hiddenAt`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CoreHiddenItem) {
    statement.bindText(1, entity.materialName)
    statement.bindLong(2, entity.hiddenAt)
  }
}
