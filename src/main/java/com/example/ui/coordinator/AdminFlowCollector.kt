/*
 * Forwards each auth state's admin flag downstream; repeated equal flags are still emitted, since
 * nothing filters them.
 */
package com.example.ui.coordinator

import com.example.auth.UserAuthState
import kotlinx.coroutines.flow.FlowCollector

internal class AdminFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<UserAuthState> {
    override suspend fun emit(state: UserAuthState) {
        downstream.emit(state.isAdmin)
    }
}
