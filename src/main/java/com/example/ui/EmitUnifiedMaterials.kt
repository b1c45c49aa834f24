/*
 * Unpacks the nested Triple built by combineLibraryInputs and fetches the repository's unified
 * materials flow for that source and hidden setting. It then re-emits every list after search
 * filtering and sorting.
 */
package com.example.ui

import com.example.data.LibraryMaterialWithStats
import com.example.data.LibrarySource

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<List<LibraryMaterialWithStats>>.emitUnifiedMaterials(
    viewModel: QuizViewModel,
    params: Triple<LibrarySource, Boolean, Pair<String, SortOption>>
) {
    val (source: LibrarySource, showHidden: Boolean, searchSort: Pair<String, SortOption>) = params
    val (search: String, sort: SortOption) = searchSort
    val materialsFlow = viewModel.repository.getUnifiedMaterialsWithStatsFlow(source, showHidden)
    val filteredFlow = FilteredLibraryMaterialsFlow(materialsFlow, search, sort)
    // emitAll keeps emitting until the filtered flow completes.
    emitAll(filteredFlow)
}
