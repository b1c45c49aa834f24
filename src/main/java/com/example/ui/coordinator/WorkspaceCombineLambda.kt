package com.example.ui.coordinator

import com.example.workspace.model.UnifiedWorkspace

// Combine transform for the workspace source flows; it only signals that one of them changed
internal class WorkspaceCombineLambda {
    /**
     * The arguments are ignored and the result is Unit, so downstream only learns that some source
     * emitted.
     */
    suspend fun invoke(
        entities: List<com.example.data.LibraryMaterialWithStats>,
        localResolvingMaterials: Set<String>,
        watchedIds: List<String>,
        localWorkspaces: List<UnifiedWorkspace>,
        userId: String?,
    ) { }
}
