package com.example.ui.coordinator

// Falls back to the core library when the workspace library is no longer eligible
internal class LibraryEligibilityCollector(private val coordinator: WorkspaceCoordinator) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // An eligible value never switches back to the workspace library.
        if (!value) {
            val currentSource = coordinator.selectedLibrarySource.value
            // Only a workspace selection is overridden, so a deliberate core choice stays
            // untouched.
            if (currentSource == com.example.data.LibrarySource.WORKSPACE) {
                // The source changes before the active id, so observers may briefly see the core
                // source with the old id.
                coordinator.selectedLibrarySource.value = com.example.data.LibrarySource.CORE
                coordinator.activeWorkspaceId.value = "core_precious"
            }
        }
    }
}
