/*
 * Converts each auth state into a display label and passes it on.
 */
package com.example.ui.coordinator

import com.example.auth.UserAuthState
import kotlinx.coroutines.flow.FlowCollector

internal class AdminLabelCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<UserAuthState> {
    override suspend fun emit(state: UserAuthState) {
        // Admins see their email, or a fallback text when user or email is null.
        val label = if (state.isAdmin) {
            "Verified Cloud Administrator (${state.user?.email ?: "Official Account"})"
        } else {
            "Standard Candidate Account"
        }
        downstream.emit(label)
    }
}
