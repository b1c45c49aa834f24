/*
 * Turns a material name, a list of material ids and a library source into a flow of question
 * lists. A null name yields one empty list. GLOBAL_EXAM reads questions across materials straight
 * from the DAO. Any other name reads that material's core and workspace questions from the
 * repository, with the selected library as primary. The chosen flow is forwarded through emitAll.
 */
package com.example.ui.coordinator

import com.example.data.LibrarySource
import com.example.data.QuizQuestion
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.flowOf

internal class QuestionFlatMapLatest(private val coordinator: QuizExecutionCoordinator) {
    suspend operator fun invoke(collector: FlowCollector<List<QuizQuestion>>, it: Triple<String?, List<String>, LibrarySource>) {
        val (mName, ids, lib) = it
        val flow = when {
            mName == null -> flowOf(emptyList<QuizQuestion>())
            mName == "GLOBAL_EXAM" -> {
                // With no ids, the whole selected library is read: core rows come as the DAO
                // returns them, and workspace rows pass through RawQuestionsMapFlow.
                if (ids.isEmpty()) {
                    if (lib == LibrarySource.CORE) coordinator.database.quizDao().getAllQuestionsFlow()
                    else RawQuestionsMapFlow(coordinator.database.quizDao().getAllWorkspaceQuestionsFlow())
                } else {
                    val coreFlatFlow = coordinator.database.quizDao().getQuestionsForMaterialsFlow(ids)
                    val fbFlatFlow = coordinator.database.quizDao().getWorkspaceQuestionsForMaterialsFlow(ids)
                    // With ids, both libraries are queried for those materials. combine emits a
                    // merged list once each side has emitted, then again on every later emission
                    // from either side.
                    combine(coreFlatFlow, fbFlatFlow, RawQuestionsMerger()::invoke)
                }
            }
            else -> {
                val coreFlow = coordinator.repository.getQuestionsForMaterialFlow(mName)
                val wsFlow = coordinator.repository.getWorkspaceQuestionsForMaterialFlow(mName)
                
                // CORE makes the core flow primary, and any other source makes the workspace flow
                // primary. RawQuestionsFlatMapLatest receives the other flow.
                val (prim, fall) = if (lib == LibrarySource.CORE) Pair(coreFlow, wsFlow) else Pair(wsFlow, coreFlow)
                prim.transformLatest(RawQuestionsFlatMapLatest(fall)::invoke)
            }
        }
        collector.emitAll(flow)
    }
}
