/*
 * Wraps a flow of WorkspaceMaterial so its collectors receive QuizMaterial instead, converting
 * each element through ActiveMaterialMapCollector during every collection.
 */
package com.example.ui.coordinator

import com.example.data.QuizMaterial
import com.example.data.WorkspaceMaterial
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveMaterialMapFlow(private val flow: Flow<WorkspaceMaterial?>) : Flow<QuizMaterial?> {
    override suspend fun collect(collector: FlowCollector<QuizMaterial?>) {
        flow.collect(ActiveMaterialMapCollector(collector))
    }
}
