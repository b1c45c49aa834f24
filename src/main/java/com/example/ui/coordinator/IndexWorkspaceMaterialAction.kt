/*
 * Indexes a workspace material's trimmed study text and parsed questions in the coordinator's RAG
 * engine, using the coordinator's effective API key.
 */
package com.example.ui.coordinator

import android.util.Log
import com.example.rag.PreAnsweredExamParser

internal class IndexWorkspaceMaterialAction(private val coordinator: WorkspaceCoordinator, private val trimmedName: String, private val studyText: String, private val parseResult: PreAnsweredExamParser.ParseResult) {
    suspend fun invoke() {
        try {
            val engine = coordinator.getRagEngine()
            engine.indexWorkspaceMaterial(
                materialName = trimmedName,
                studyText = studyText.trim(),
                questions = parseResult.questions,
                apiKey = coordinator.getEffectiveApiKey()
            )
        } catch (e: java.lang.Exception) {
            // An exception from getting the engine or indexing is only logged as a warning and is
            // not rethrown to the caller.
            Log.w("RagIndex", "Background indexing warning: ${e.message}")
        }
    }
}
