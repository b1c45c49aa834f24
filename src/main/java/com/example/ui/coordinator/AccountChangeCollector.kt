package com.example.ui.coordinator

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that forwards each emitted account UID to the coordinator.
 */
internal class AccountChangeCollector(private val coordinator: ClassExamCoordinator) : FlowCollector<String?> {
    /**
     * Null is forwarded as is, and every emission reaches the coordinator, repeats included.
     */
    override suspend fun emit(value: String?) {
        coordinator.onAccountChanged(value)
    }
}
