package com.example.ui.coordinator

import com.example.data.QuizQuestion
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class RawQuestionsFlatMapLatest(private val fallbackFlow: Flow<List<QuizQuestion>>) {
    suspend operator fun invoke(collector: FlowCollector<List<QuizQuestion>>, list: List<QuizQuestion>) {
        // Emit the list directly when non-empty, otherwise switch to the fallback flow
        val flow = if (list.isNotEmpty()) flowOf(list) else fallbackFlow
        // An empty list is never emitted from here. The fallback's emissions, which may also be
        // empty, are forwarded until it completes.
        collector.emitAll(flow)
    }
}
