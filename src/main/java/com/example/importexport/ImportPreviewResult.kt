/*
 * Holds an import preview: row counts, a format name, parsed items and an errorMessage. The CSV
 * importer leaves the item lists empty whenever it sets errorMessage.
 */
package com.example.importexport

import com.example.data.Flashcard
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion

data class ImportPreviewResult(
    val totalFound: Int,
    val validCount: Int,
    val skippedCount: Int,
    val formatName: String,
    val materialsPreview: List<WorkspaceMaterial> = emptyList(),
    val questionsPreview: List<WorkspaceQuestion> = emptyList(),
    val flashcardsPreview: List<Flashcard> = emptyList(),
    val errorMessage: String? = null
)
