package com.example.ui.coordinator

import com.example.data.LibrarySource
import com.example.workspace.CoreWorkspaceAdapter
import com.example.workspace.model.RagScope

internal suspend fun finishWorkspaceDeletion(
    coordinator: WorkspaceCoordinator,
    current: Set<String>,
    workspaceId: String,
    onComplete: ((Boolean) -> Unit)?
): Unit? {
    // Refresh first so the active-workspace fallback is picked from the updated list.
    coordinator.refreshAvailableWorkspaces(current)
    if (coordinator.activeWorkspaceId.value == workspaceId) {
        // Builds a core workspace only when none with this id is listed.
        val fallback = coordinator.availableWorkspaces.value.firstOrNull { it.id == "core_precious" }
            ?: CoreWorkspaceAdapter.createCoreWorkspace()
        // The core bank is where the app starts, open without buying the core deck: it is set as
        // the eligibility fallback sets it, not through selectWorkspace's purchase gate.
        coordinator.activeWorkspaceId.value = fallback.id
        coordinator.selectedLibrarySource.value = LibrarySource.CORE
        coordinator.setRagScope(RagScope.Isolated(fallback.id))
    }
    return onComplete?.invoke(true)
}
