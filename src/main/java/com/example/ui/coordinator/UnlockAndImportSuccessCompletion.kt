/*
 * Finishes a package import: refreshes workspaces, selects the matching workspace, and reports the
 * imported question and study-guide counts.
 */
package com.example.ui.coordinator

import com.example.meddeck.MeddeckImportResult

internal class UnlockAndImportSuccessCompletion(
    private val coordinator: WorkspaceCoordinator,
    private val onComplete: (Boolean, String) -> Unit,
    private val result: MeddeckImportResult,
    private val workspaceId: String
) {
    operator fun invoke() {
        coordinator.refreshAvailableWorkspaces()
        // Unlike the question-only completion, only the local list is searched; a missing id skips
        // selection but success is still reported.
        val importedWs = coordinator.availableWorkspaces.value.find { it.id == workspaceId }
        if (importedWs != null) {
            coordinator.selectWorkspace(importedWs)
        }
        onComplete(true, "Successfully imported ${result.importedQuestionsCount} questions and ${result.importedMaterialsCount} study guides!")
    }
}
