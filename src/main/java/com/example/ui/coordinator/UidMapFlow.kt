package com.example.ui.coordinator

import com.example.auth.UserAuthState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Extension flow helper mapping user state to UID.
 */
class UidMapFlow(private val upstream: Flow<UserAuthState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect starts a fresh upstream collection, wrapping the collector to map every
        // state.
        upstream.collect(UidMapCollector(collector))
    }
}
