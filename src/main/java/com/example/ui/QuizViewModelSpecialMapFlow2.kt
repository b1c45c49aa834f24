/*
 * Presents LibraryMaterialWithStats lists as MaterialWithStats lists; each collect re-collects
 * upstream, mapping every emitted list element by element via QuizViewModelSpecialMapCollector2.
 */
package com.example.ui

import com.example.data.LibraryMaterialWithStats
import com.example.data.MaterialWithStats
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QuizViewModelSpecialMapFlow2(
    private val flow: Flow<List<LibraryMaterialWithStats>>
) : Flow<List<MaterialWithStats>>{
    override suspend fun collect(collector: FlowCollector<List<MaterialWithStats>>) {
        flow.collect(
            QuizViewModelSpecialMapCollector2(collector)
        )
    }

}
