/*
 * Presents a flow of LibraryMaterialWithStats lists as a flow of MaterialWithStats lists; each
 * collect call collects the upstream flow anew through ToMaterialWithStatsCollector.
 */
package com.example.ui

import com.example.data.LibraryMaterialWithStats
import com.example.data.MaterialWithStats
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QuizViewModelSpecialMapFlow1(
    private val flow: Flow<List<LibraryMaterialWithStats>>
) : Flow<List<MaterialWithStats>>{
    override suspend fun collect(collector: FlowCollector<List<MaterialWithStats>>) {
        flow.collect(
            ToMaterialWithStatsCollector(collector)
        )
    }

}
