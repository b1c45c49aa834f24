/*
 * Closed set of cloud sync states, so a `when` over them can be exhaustive.
 */
package com.example.ui

import com.example.data.CloudCatalog

sealed class CloudSyncStatus {
    object Idle : CloudSyncStatus()
    object Loading : CloudSyncStatus()
    /**
     * Only this state carries the fetched catalog.
     */
    data class Success(val catalog: CloudCatalog) : CloudSyncStatus()
    /**
     * Failure is kept as text, not as an exception.
     */
    data class Error(val message: String) : CloudSyncStatus()
}
