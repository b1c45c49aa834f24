/*
 * A closed set of sync states, where only Success and Error carry data.
 */
package com.example.sync

sealed class DriveSyncStatus {
    object Idle : DriveSyncStatus()
    object Syncing : DriveSyncStatus()
    data class Success(val message: String, val timestamp: Long) : DriveSyncStatus()
    data class Error(val message: String) : DriveSyncStatus() {
        /**
         * Returns the same text as message.
         */
        val errorMessage: String
            get() = message
    }
    object AbortedDeactivated : DriveSyncStatus()
}
