/*
 * Sends one admin grant through the manager's worker API, chosen by whether a device id is
 * present, and reports the result to the callbacks on the main dispatcher.
 */
package com.example.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ActivateDeviceInFirestoreTask(
    private val deviceId: String,
    private val manager: AuthAndPaystackManager,
    private val email: String,
    private val onSuccess: () -> Unit,
    private val onFailure: (String) -> Unit
) {
    suspend operator fun invoke(): Unit {
        try {
            // A known device gets the legacy grant; without one the workspace grant is used
            if (deviceId.isNotEmpty()) {
                manager.workerApi.adminAction("GRANT_LEGACY_6K", email, deviceId)
            } else {
                manager.workerApi.adminAction("GRANT_WORKSPACE_ZERO", email)
            }
            withContext(Dispatchers.Main) { onSuccess() }
        } catch (e: Exception) {
            // A null message falls back to fixed text so the callback always gets a string.
            withContext(Dispatchers.Main) { onFailure(e.message ?: "Failed to grant access.") }
        }
    }
}
