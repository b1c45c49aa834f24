package com.example.ui.coordinator

internal class UnpublishFailureRemovalCompletion(
    private val coordinator: WorkspaceCoordinator,
    private val onComplete: (Boolean, String) -> Unit,
    private val e: Exception,
    private val workspaceId: String
) {
    operator fun invoke() {
        // The listing is dropped from the local catalog even though the remote call failed
        val cur = coordinator.marketplaceCatalog.value.toMutableList()
        // Same removal as the success path.
        cur.removeAll { it.id == workspaceId }
        coordinator.marketplaceCatalog.value = cur
        // onComplete gets true; a null exception message appears as the text "null".
        onComplete(true, "Workspace removed from catalog. (${e.localizedMessage})")
    }
}
