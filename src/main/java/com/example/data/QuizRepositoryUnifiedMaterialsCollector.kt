/*
 * Sits between an upstream flow and a downstream collector and converts each emitted list of
 * MaterialWithStats into LibraryMaterialWithStats before forwarding it.
 * QuizRepositoryUnifiedMaterialsFlow hands one of these to its source, so every upstream value
 * passes through emit.
 */
package com.example.data

import kotlinx.coroutines.flow.FlowCollector

class QuizRepositoryUnifiedMaterialsCollector<T>(
    private val collector: FlowCollector<List<LibraryMaterialWithStats>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each value must be a List of MaterialWithStats; the cast checks only that it is a List,
        // so a wrong element type throws ClassCastException when a field is read in the map below.
        val allSources = value as List<MaterialWithStats>
        // Every entry is labelled WORKSPACE with isHidden false, and nothing is filtered, so the
        // output list has the same size and order as the input.
        val unified = allSources.map { q ->
            LibraryMaterialWithStats(
                            materialName = q.materialName,
                            subject = q.subject,
                            isPastQuestion = q.isPastQuestion,
                            coverageSectionsJson = q.coverageSectionsJson,
                            skipped = q.skipped,
                            isPriority = q.isPriority,
                            lastPassAccuracy = q.lastPassAccuracy,
                            lastStudiedDate = q.lastStudiedDate,
                            totalAttempts = q.totalAttempts,
                            correctAttempts = q.correctAttempts,
                            questionCount = q.questionCount,
                            answeredCount = q.answeredCount,
                            gotItCount = q.gotItCount,
                            recallCount = q.recallCount,
                            vignetteCount = q.vignetteCount,
                            quizFileName = q.quizFileName,
                            source = LibrarySource.WORKSPACE, isHidden = false
            )
        }
        // Suspends until the downstream collector has handled the list, and an exception thrown
        // downstream propagates back through source.collect.
        collector.emit(unified)
    }
}
