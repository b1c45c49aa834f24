/*
 * Syncs coordinator state with each auth state: whether workspace zero is active on this device,
 * persisted on change, and whether activation is manual.
 */
package com.example.ui.coordinator

import com.example.auth.UserAuthState
import kotlinx.coroutines.flow.FlowCollector

internal class IdentityStateCollector(
    private val coordinator: IdentitySecurityCoordinator
) : FlowCollector<UserAuthState> {
    override suspend fun emit(state: UserAuthState) {
        val isActivated = state.access.hasWorkspaceZeroOnThisDevice
        val isManual = coordinator.isManualOnThisDevice(state)
        // Compared before any state is updated
        val manualChanged = isManual != coordinator.isManualActivation.value
        // Equal states skip the preference write.
        if (isActivated != coordinator.isCloudSyncActivated.value) {
            coordinator.isCloudSyncActivated.value = isActivated
            coordinator.cloudPrefs.edit().putBoolean("cloud_sync_activated", isActivated).apply()
        }
        if (manualChanged) {
            coordinator.isManualActivation.value = isManual
            // Runs after the new value is set, so the callback reads it.
            coordinator.onManualActivationChanged()
        }
    }
}
