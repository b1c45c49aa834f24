/*
 * Turns a material name and a library source into a flow of the matching QuizMaterial. A null name
 * or GLOBAL_EXAM gives a single null. Any other name reads both the core and the workspace
 * material flows. The flow chosen by the library source is the primary one, and the other is
 * passed to ActiveMaterialFlatMapLatest. emitAll forwards whichever flow was built until that flow
 * completes.
 */
package com.example.ui.coordinator

import com.example.data.LibrarySource
import com.example.data.QuizMaterial
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.flowOf

internal class MaterialFlatMapLatest(private val coordinator: QuizExecutionCoordinator) {
    suspend operator fun invoke(collector: FlowCollector<QuizMaterial?>, it: Pair<String?, LibrarySource>) {
        val (mName, lib) = it
        // GLOBAL_EXAM is not a single material, so no lookup happens and the flow emits one null
        // and completes.
        val flow = if (mName == null || mName == "GLOBAL_EXAM") {
            flowOf(null)
        } else {
            val coreFlow = coordinator.repository.getMaterialByNameFlow(mName)
            val wsFlow = ActiveMaterialMapFlow(coordinator.repository.getWorkspaceMaterialByNameFlow(mName))
            
            // CORE makes the core flow primary, and any other source makes the workspace flow
            // primary. transformLatest cancels the work for an earlier primary emission when a
            // newer one arrives.
            val (prim, fall) = if (lib == LibrarySource.CORE) Pair(coreFlow, wsFlow) else Pair(wsFlow, coreFlow)
            prim.transformLatest(ActiveMaterialFlatMapLatest(fall)::invoke)
        }
        collector.emitAll(flow)
    }
}
