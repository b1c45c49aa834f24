/*
 * Converts each emitted list of workspace questions into quiz questions for the downstream
 * collector.
 */
package com.example.ui.coordinator

import com.example.data.QuizQuestion
import com.example.data.WorkspaceQuestion
import com.example.data.toQuizQuestion

import kotlinx.coroutines.flow.FlowCollector

internal class RawQuestionsMapCollector<T>(private val downstream: FlowCollector<List<QuizQuestion>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every emission must be a list of workspace questions; any other value fails the cast.
        return downstream.emit(@Suppress("UNCHECKED_CAST") (value as List<WorkspaceQuestion>).map { it.toQuizQuestion() })
    }
}
