/*
 * Forwards each emitted list of subject names to the view model's syncCoreSubjectsFromSources, one
 * call per emission.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector

internal class DbSubjectsCollector(
    private val viewModel: QuizViewModel
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        viewModel.syncCoreSubjectsFromSources(value)
    }
}
