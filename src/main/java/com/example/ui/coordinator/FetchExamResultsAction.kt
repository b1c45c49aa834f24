package com.example.ui.coordinator

import com.example.classexam.ClassExamSyncEngine
import com.example.classexam.ExamResult

/**
 * Fetches server submissions via ClassExamSyncEngine and appends offline results of users not yet on the server.
 */
internal class FetchExamResultsAction(
    private val examId: String,
    private val uid: String,
    private val coordinator: ClassExamCoordinator,
    private val callback: (List<ExamResult>) -> Unit
) {
    suspend operator fun invoke() {
        val serverResults = ClassExamSyncEngine.fetchExamSubmissions(examId, uid)
        val serverIds = serverResults.map { it.userId }.toSet()
        // A server result for the same userId wins; an exam with no offline map adds nothing.
        val offlineList = coordinator.offlineResults[examId]?.values?.filter { it.userId !in serverIds } ?: emptyList()
        // Server results stay first and offline ones follow, unsorted.
        callback(serverResults + offlineList)
    }
}
