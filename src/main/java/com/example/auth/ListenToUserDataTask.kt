/*
 * Delegates entirely to the manager's entitlement sync; no listener is registered here.
 */
package com.example.auth

class ListenToUserDataTask(private val manager: AuthAndPaystackManager) {
    suspend operator fun invoke(): Unit {
        manager.syncEntitlements()
    }
}
