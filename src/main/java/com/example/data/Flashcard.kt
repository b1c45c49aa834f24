/*
 * Room entity for one flashcard: front and back text, its deck, workspace and tags kept as a JSON
 * string.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Only frontText and backText must be given; id becomes a random UUID and both timestamps take the
 * creation time.
 */
@Entity(tableName = "workspace_flashcards")
data class Flashcard(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val workspaceId: String = "user_vault_personal",
    val deckName: String = "General Flashcards",
    val frontText: String,
    val backText: String,
    val tagsJson: String = "[]",
    val createdAt: Long = System.currentTimeMillis(),
    val lastModifiedAt: Long = System.currentTimeMillis()
)
