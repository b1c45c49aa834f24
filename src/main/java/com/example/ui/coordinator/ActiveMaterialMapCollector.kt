/*
 * Adapts a collector of QuizMaterial values so it can accept WorkspaceMaterial values. Each
 * incoming item is copied field by field into a new QuizMaterial, and null is passed through as
 * null.
 */
package com.example.ui.coordinator

import com.example.data.QuizMaterial
import com.example.data.WorkspaceMaterial
import kotlinx.coroutines.flow.FlowCollector

class ActiveMaterialMapCollector<T>(private val collector: FlowCollector<QuizMaterial?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast expects every value to be a WorkspaceMaterial or null. Any other type throws
        // ClassCastException when emitted.
        collector.emit((value as WorkspaceMaterial?)?.let {
                QuizMaterial(
                    materialName = it.materialName,
                    subject = it.subject,
                    isPastQuestion = it.isPastQuestion,
                    coverageSectionsJson = it.coverageSectionsJson,
                    skipped = it.skipped,
                    isPriority = it.isPriority,
                    lastPassAccuracy = it.lastPassAccuracy,
                    lastStudiedDate = it.lastStudiedDate,
                    totalAttempts = it.totalAttempts,
                    correctAttempts = it.correctAttempts,
                    studyText = it.studyText,
                    quizFileName = it.quizFileName,
                    pdfLastOpened = it.pdfLastOpened
                )
            }
        )
    }
}
