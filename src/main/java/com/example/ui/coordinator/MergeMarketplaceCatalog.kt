/*
 * Merges worker-supplied workspaces into the marketplace catalog, then rebuilds the available
 * workspaces from the purchased ids.
 */
package com.example.ui.coordinator

import com.example.workspace.model.UnifiedWorkspace

internal suspend fun mergeMarketplaceCatalog(
    coordinator: WorkspaceCoordinator,
    workerList: List<UnifiedWorkspace>
) {
    val current = coordinator.marketplaceCatalog.value.toMutableList()
    workerList.forEach { wWs ->
        if (current.none { it.id == wWs.id }) {
            current.add(wWs)
        }
    }
    coordinator.marketplaceCatalog.value = current
    coordinator.refreshAvailableWorkspaces(coordinator.purchasedWorkspaceIds.value)
}
