package com.example.ui.coordinator

import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion

/**
 * Reports a successful encrypted vault export with the number of materials and questions.
 */
internal class ExportVaultSuccessReport(
    private val onResult: (success: Boolean, message: String) -> Unit,
    private val materials: List<WorkspaceMaterial>,
    private val questions: List<WorkspaceQuestion>
) {
    fun report() {
        // Always reports success; the counts are the sizes of the lists given at construction,
        // e.g. 3 materials, 12 questions.
        onResult(
            true,
            "Exported encrypted vault backup (${materials.size} materials, ${questions.size} questions)!"
        )
    }
}
