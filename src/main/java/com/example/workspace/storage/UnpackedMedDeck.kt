/*
 * Holds one unpacked deck: its title, description, and the materials, questions and flashcards
 * parsed from the archive.
 */
package com.example.workspace.storage

import com.example.data.Flashcard
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion

data class UnpackedMedDeck(
    val title: String,
    val description: String,
    val materials: List<WorkspaceMaterial>,
    val questions: List<WorkspaceQuestion>,
    val flashcards: List<Flashcard>
)
