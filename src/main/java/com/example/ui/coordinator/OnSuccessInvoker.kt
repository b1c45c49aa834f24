package com.example.ui.coordinator

// Extracted from WorkspaceCoordinator.createWorkspaceMaterial
internal class OnSuccessInvoker(private val onSuccess: (() -> Unit)?) {
    suspend fun invoke() {
        // A null callback makes this a no-op.
        onSuccess?.invoke()
    }
}
