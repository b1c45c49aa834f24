package com.example.ui.coordinator

import com.example.workspace.CoreWorkspaceAdapter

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
        coordinator.selectWorkspace(fallback)
    }
    return onComplete?.invoke(true)
}
