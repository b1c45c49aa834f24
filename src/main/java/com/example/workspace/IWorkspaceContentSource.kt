/*
 * Common contract for workspace adapters: a descriptive record, a live stream of materials with
 * stats, and a question lookup by material name.
 */
package com.example.workspace

import com.example.data.LibraryMaterialWithStats
import com.example.data.QuizQuestion
import com.example.workspace.model.UnifiedWorkspace
import kotlinx.coroutines.flow.Flow

interface IWorkspaceContentSource {
    val workspace: UnifiedWorkspace
    /**
     * Callers that omit the argument pass false.
     */
    fun getMaterialsWithStatsFlow(includeHidden: Boolean = false): Flow<List<LibraryMaterialWithStats>>
    suspend fun getQuestionsForMaterial(materialName: String?): List<QuizQuestion>
}
