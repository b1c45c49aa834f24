package com.example.ui.coordinator

// Refreshes the available workspaces whenever the combined sources change
internal class WorkspaceRefreshCollector<T>(private val coordinator: WorkspaceCoordinator) : kotlinx.coroutines.flow.FlowCollector<Unit> {
    /**
     * Every emission triggers a full refresh; nothing here skips repeated or unchanged signals.
     */
    override suspend fun emit(value: Unit) {
        coordinator.refreshAvailableWorkspaces()
    }
}
