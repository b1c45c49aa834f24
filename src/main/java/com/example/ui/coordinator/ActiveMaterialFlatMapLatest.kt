package com.example.ui.coordinator

import com.example.data.QuizMaterial
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class ActiveMaterialFlatMapLatest(private val fallbackFlow: Flow<QuizMaterial?>) {
    suspend operator fun invoke(collector: FlowCollector<QuizMaterial?>, material: QuizMaterial?) {
        // Emit the material directly when present, otherwise switch to the fallback flow
        val flow = if (material != null) flowOf(material) else fallbackFlow
        // emitAll suspends until the chosen flow completes. A null material defers entirely to the
        // fallback, which may emit null.
        collector.emitAll(flow)
    }
}
