/*
 * Runs the manager's entitlement sync as a standalone suspendable task.
 */
package com.example.auth

class SyncEntitlementsTask(private val manager: AuthAndPaystackManager) {
    suspend operator fun invoke(): Unit {
        manager.syncEntitlements()
    }
}
