package com.example.ui.coordinator

import com.example.importexport.ImportPreviewResult
import com.example.rag.RagPipelineEngine
import kotlin.jvm.internal.Ref

/**
 * Indexes every material named in the import preview, with its study text and questions,
 * through `indexWorkspaceMaterial`, adding the returned counts to [embeddedCount].
 * A material whose indexing fails adds nothing.
 */
internal class CommitWorkspaceImportTask(
    private val preview: ImportPreviewResult,
    private val embeddedCount: Ref.IntRef,
    private val ragEngine: RagPipelineEngine
) {
    suspend fun run() {
        // If two materials share a name, the later study text wins.
        val materialsByName = preview.materialsPreview.associateBy({ it.materialName }, { it.studyText })
        val questionsByMaterial = preview.questionsPreview.groupBy { it.materialName }
        // Set union: a name with both a material and questions is indexed once, and a name with
        // only questions is indexed with empty text.
        val allKeys = (materialsByName.keys + questionsByMaterial.keys)
        for (name in allKeys) {
            embeddedCount.element += try {
                val text = materialsByName[name] ?: ""
                val qs = questionsByMaterial[name] ?: emptyList()
                ragEngine.indexWorkspaceMaterial(name, text, qs)
            } catch (_: Exception) {
                0
            }
        }
    }
}
