/*
 * Presents a flow of workspace-question lists as a flow of quiz-question lists: each collection
 * collects the upstream and passes every list through RawQuestionsMapCollector for conversion.
 */
package com.example.ui.coordinator

import com.example.data.QuizQuestion
import com.example.data.WorkspaceQuestion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RawQuestionsMapFlow(private val upstream: Flow<List<WorkspaceQuestion>>) : Flow<List<QuizQuestion>> {
    override suspend fun collect(collector: FlowCollector<List<QuizQuestion>>) {
        upstream.collect(RawQuestionsMapCollector(collector))
    }
}
