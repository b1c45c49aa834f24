/*
 * Sits between the upstream materials flow and the real collector. Each incoming list is narrowed
 * by a case-insensitive match on name or subject, sorted with LibraryMaterialSortComparator, then
 * passed on.
 */
package com.example.ui

import com.example.data.LibraryMaterialWithStats

import kotlinx.coroutines.flow.FlowCollector

class LibraryMaterialsFilterCollector(
    private val collector: FlowCollector<List<LibraryMaterialWithStats>>,
    private val search: String,
    private val sort: SortOption
) : FlowCollector<List<LibraryMaterialWithStats>> {
    override suspend fun emit(value: List<LibraryMaterialWithStats>) {
        // Blank search keeps every item; non-blank text is matched as given, untrimmed.
        val filtered = if (search.trim().isEmpty()) {
            value
        } else {
            value.filter { m ->
                m.materialName.contains(search, ignoreCase = true) || m.subject.contains(search, ignoreCase = true)
            }
        }

        val comparator = LibraryMaterialSortComparator(sort)
        val sorted = filtered.sortedWith(comparator)
        collector.emit(sorted)
    }
}
