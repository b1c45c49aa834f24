/*
 * Presents the auth-state stream as admin label strings; every collect call collects the source
 * anew through a fresh label collector.
 */
package com.example.ui.coordinator

import com.example.auth.UserAuthState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AdminLabelFlow(
    private val source: Flow<UserAuthState>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(AdminLabelCollector(collector))
    }
}
