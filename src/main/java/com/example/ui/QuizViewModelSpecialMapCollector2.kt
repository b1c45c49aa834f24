/*
 * Lets a collector of MaterialWithStats lists receive LibraryMaterialWithStats lists, converting
 * every element with toMaterialWithStats before forwarding each list.
 */
package com.example.ui

import com.example.data.LibraryMaterialWithStats
import com.example.data.MaterialWithStats
import kotlinx.coroutines.flow.FlowCollector

class QuizViewModelSpecialMapCollector2<T>(
    private val unsafeFlow: FlowCollector<List<MaterialWithStats>>
) : FlowCollector<T> {
    /**
     * The cast is unchecked, so a value that is not a List fails here with ClassCastException.
     */
    override suspend fun emit(value: T) {
        unsafeFlow.emit(
            (value as List<LibraryMaterialWithStats>).map { lib -> lib.toMaterialWithStats() }
        )
    }

}
