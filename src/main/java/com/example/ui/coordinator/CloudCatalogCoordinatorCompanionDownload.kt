/*
 * Adds a coordinator wrapper that passes the subject, category, access flag and license callback
 * unchanged to downloadCloudCategory, logging the category version before it starts and a warning
 * if it throws.
 */
package com.example.ui.coordinator

import android.util.Log

import com.example.data.CloudCategory
import com.example.data.CloudSubject

/** Silent companion embeddings payload download; failures are only logged. */
internal fun CloudCatalogCoordinator.downloadCompanionEmbeddingsSilently(
    subject: CloudSubject,
    companionEmbCat: CloudCategory,
    hasAccess: Boolean,
    onActivateLicense: () -> Unit
) {
    // Only Exception subclasses are caught here, so Errors still reach the caller.
    try {
        Log.i("CloudCatalog", "Silently starting companion precomputed embeddings download for ${subject.id} (v${companionEmbCat.version})...")
        downloadCloudCategory(subject, companionEmbCat, hasAccess, onActivateLicense)
    } catch (e: Exception) {
        Log.w("CloudCatalog", "Background companion embeddings download deferred for ${subject.id}", e)
    }
}
