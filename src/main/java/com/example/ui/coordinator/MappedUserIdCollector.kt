package com.example.ui.coordinator

// Maps each auth state to the signed-in user's id (or null) and passes it downstream
internal class MappedUserIdCollector(private val downstream: kotlinx.coroutines.flow.FlowCollector<String?>) : kotlinx.coroutines.flow.FlowCollector<com.example.auth.UserAuthState> {
    override suspend fun emit(value: com.example.auth.UserAuthState) {
        // A signed-out state gives null, and null is still emitted so consumers see the sign-out.
        val it = value.user?.uid
        downstream.emit(it)
    }
}
