/*
 * Converts each element of every emitted list with toMaterialWithStats, casts it to R, and
 * forwards the new list.
 */
package com.example.ui

import com.example.data.LibraryMaterialWithStats

import kotlinx.coroutines.flow.FlowCollector

class ToMaterialWithStatsCollector<R>(
    private val collector: FlowCollector<List<R>>
) : FlowCollector<List<LibraryMaterialWithStats>> {
    override suspend fun emit(value: List<LibraryMaterialWithStats>) {
        collector.emit(value.map { it.toMaterialWithStats() as R })
    }
}
