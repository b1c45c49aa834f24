/*
 * Inserts a Flashcard into workspace_flashcards with INSERT OR REPLACE, so saving a card that
 * conflicts with a stored one rewrites the whole row. bind must keep its eight indices aligned
 * with the column list in createQuery, and both timestamps are bound as plain Long values.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class FlashcardInsertAdapter : EntityInsertAdapter<Flashcard>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `workspace_flashcards` (`id`,`workspaceId`,`deckName`,`frontText`,`backText`,`tagsJson`,`createdAt`,`lastModifiedAt`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: Flashcard) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.workspaceId)
    statement.bindText(3, entity.deckName)
    statement.bindText(4, entity.frontText)
    statement.bindText(5, entity.backText)
    statement.bindText(6, entity.tagsJson)
    statement.bindLong(7, entity.createdAt)
    statement.bindLong(8, entity.lastModifiedAt)
  }
}
