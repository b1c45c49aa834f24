package com.example.ui.coordinator

import com.example.auth.UserAuthState
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that maps a UserAuthState flow to its UID string representation.
 */
class UidMapCollector(private val unsafeFlow: FlowCollector<String?>) : FlowCollector<UserAuthState> {
    override suspend fun emit(value: com.example.auth.UserAuthState) {
        // Emits null when the state carries no user; one UID per state, duplicates included.
        unsafeFlow.emit(value.user?.uid)
    }
}
