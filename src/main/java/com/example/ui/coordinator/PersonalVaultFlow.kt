/*
 * Exposes the auth-state stream as personal-vault flags; each collect call collects the source
 * again through a new PersonalVaultCollector.
 */
package com.example.ui.coordinator

import com.example.auth.UserAuthState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PersonalVaultFlow(
    private val source: Flow<UserAuthState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(PersonalVaultCollector(collector))
    }
}
