/*
 * Forwards each auth state's personal-vault access flag downstream, one emission per upstream
 * state, without filtering repeats.
 */
package com.example.ui.coordinator

import com.example.auth.UserAuthState
import kotlinx.coroutines.flow.FlowCollector

internal class PersonalVaultCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<UserAuthState> {
    override suspend fun emit(state: UserAuthState) {
        downstream.emit(state.access.hasPersonalVault)
    }
}
