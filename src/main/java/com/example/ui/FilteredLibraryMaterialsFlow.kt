/*
 * Wraps a materials flow so that each collect subscribes upstream through a fresh
 * LibraryMaterialsFilterCollector, and each upstream list reaches the downstream collector
 * filtered and sorted.
 */
package com.example.ui

import com.example.data.LibraryMaterialWithStats

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilteredLibraryMaterialsFlow(
    private val upstream: Flow<List<LibraryMaterialWithStats>>,
    private val search: String,
    private val sort: SortOption
) : Flow<List<LibraryMaterialWithStats>> {
    override suspend fun collect(collector: FlowCollector<List<LibraryMaterialWithStats>>) {
        val filterCollector = LibraryMaterialsFilterCollector(collector, search, sort)
        upstream.collect(filterCollector)
    }
}
