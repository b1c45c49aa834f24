/*
 * Turns a flow of MaterialWithStats lists into a flow of LibraryMaterialWithStats lists; each
 * collect starts a new collection of source through the converting collector.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QuizRepositoryUnifiedMaterialsFlow(
    private val source: Flow<List<MaterialWithStats>>
) : Flow<List<LibraryMaterialWithStats>> {
    override suspend fun collect(collector: FlowCollector<List<LibraryMaterialWithStats>>) {
        source.collect(QuizRepositoryUnifiedMaterialsCollector(collector))
    }
}
