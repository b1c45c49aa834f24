/*
 * Converts each emitted list of WorkspaceQuestion with toQuizQuestion and forwards the result
 * downstream, keeping order and size.
 */
package com.example.data

import kotlinx.coroutines.flow.FlowCollector

class QuizRepositoryWorkspaceQuestionsCollector<T>(
    private val collector: FlowCollector<List<QuizQuestion>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val list = value as List<WorkspaceQuestion>
        collector.emit(list.map { it.toQuizQuestion() })
    }
}
