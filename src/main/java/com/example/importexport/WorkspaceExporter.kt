/*
 * Declares the export contract: a suspending call that turns materials, questions and flashcards
 * into file bytes and may throw JSONException.
 */
package com.example.importexport

import com.example.data.Flashcard
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import org.json.JSONException

interface WorkspaceExporter {
    @Throws(JSONException::class)
    suspend fun exportWorkspaceData(
        materials: List<WorkspaceMaterial>,
        questions: List<WorkspaceQuestion>,
        flashcards: List<Flashcard>
    ): ByteArray
}
