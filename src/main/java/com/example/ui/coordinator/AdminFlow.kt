/*
 * Turns a stream of auth states into a stream of admin flags, one flag per upstream state.
 */
package com.example.ui.coordinator

import com.example.auth.UserAuthState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AdminFlow(
    private val source: Flow<UserAuthState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AdminFlowCollector(collector))
    }
}
