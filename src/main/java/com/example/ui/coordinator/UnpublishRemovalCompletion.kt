/*
 * Drops an unpublished workspace from the local marketplace catalog, then reports success.
 */
package com.example.ui.coordinator

internal class UnpublishRemovalCompletion(
    private val coordinator: WorkspaceCoordinator,
    private val onComplete: (Boolean, String) -> Unit,
    private val workspaceId: String
) {
    operator fun invoke() {
        // A new list is assigned rather than mutating in place; every entry with the id is
        // removed, and an absent id leaves the contents unchanged.
        val cur = coordinator.marketplaceCatalog.value.toMutableList()
        cur.removeAll { it.id == workspaceId }
        coordinator.marketplaceCatalog.value = cur
        onComplete(true, "Workspace successfully unpublished from Creator Marketplace.")
    }
}
