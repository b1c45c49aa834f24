/*
 * Reports through onProgress how many embedding entities are being cataloged; the list is only
 * counted.
 */
package com.example.ui.coordinator

import com.example.rag.WorkspaceEmbeddingEntity

internal class UnlockCatalogingCoroutine(
    private val onProgress: (String) -> Unit,
    private val embeddingEntities: List<WorkspaceEmbeddingEntity>
) {
    suspend operator fun invoke() {
        onProgress("Cataloging ${embeddingEntities.size} questions for instant offline search...")
    }
}
