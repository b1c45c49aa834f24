/*
 * Indexes converted study text and parsed questions into the RAG engine as past-question material.
 * Any Exception is logged and swallowed, so the caller carries on whatever the outcome.
 */
package com.example.ui.coordinator

import android.util.Log
import com.example.data.WorkspaceDocConverter
import com.example.rag.PreAnsweredExamParser

internal suspend fun StoragePdfCoordinator.indexWorkspaceMaterialQuietly(
    materialName: String,
    conversionResult: WorkspaceDocConverter.ConversionResult,
    parseResult: PreAnsweredExamParser.ParseResult
) {
    try {
        getRagEngine().indexWorkspaceMaterial(
            materialName = materialName,
            studyText = conversionResult.extractedText,
            questions = parseResult.questions,
            apiKey = getEffectiveApiKey(),
            isPastQuestion = true
        )
    } catch (e: Exception) {
        // Only a warning is logged, and the caller is never told that indexing failed.
        Log.w("StoragePdfCoordinator", "Direct answered exam indexing notice: ${e.message}")
    }
}
