/*
 * Re-emits each value of an untyped upstream flow as a list of quiz questions.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WorkspaceQuestionsForMaterialFlow(
    private val upstream: Flow<Any?>
) : Flow<List<QuizQuestion>> {
    override suspend fun collect(collector: FlowCollector<List<QuizQuestion>>) {
        upstream.collect(object : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                // Null or non-List values become an empty list; elements are not type-checked.
                val results = value as? List<QuizQuestion> ?: emptyList()
                collector.emit(results)
            }
        })
    }
}
