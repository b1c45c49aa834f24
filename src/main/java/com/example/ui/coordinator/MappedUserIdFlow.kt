package com.example.ui.coordinator

// Flow of user ids derived from a flow of auth states
class MappedUserIdFlow(private val upstream: kotlinx.coroutines.flow.Flow<com.example.auth.UserAuthState>) : kotlinx.coroutines.flow.Flow<String?> {
    /**
     * Each collect subscribes to upstream afresh and maps every auth state one to one.
     */
    suspend override fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        upstream.collect(MappedUserIdCollector(collector))
    }
}
