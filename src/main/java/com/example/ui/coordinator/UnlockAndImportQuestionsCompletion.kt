/*
 * Finishes a question-only unlock: refreshes workspaces, selects the imported workspace if found,
 * then reports success with the imported question count.
 */
package com.example.ui.coordinator

import org.json.JSONArray

internal class UnlockAndImportQuestionsCompletion(
    private val coordinator: WorkspaceCoordinator,
    private val onComplete: (Boolean, String) -> Unit,
    private val questionsArray: JSONArray,
    private val workspaceId: String
) {
    operator fun invoke() {
        coordinator.refreshAvailableWorkspaces()
        // Falls back to the marketplace catalog when the local list lacks the id; if neither has
        // it, selection is skipped but success is still reported.
        val importedWs = coordinator.availableWorkspaces.value.find { it.id == workspaceId }
            ?: coordinator.marketplaceCatalog.value.find { it.id == workspaceId }
        if (importedWs != null) {
            coordinator.selectWorkspace(importedWs)
        }
        onComplete(true, "Successfully unlocked and installed ${questionsArray.length()} questions into your workspace!")
    }
}
