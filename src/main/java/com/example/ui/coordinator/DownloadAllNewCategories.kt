/*
 * Downloads, one at a time, every published category in the catalog whose catalog version is newer
 * than the installed one or that was never installed. Each download finishes before the next
 * starts.
 */
package com.example.ui.coordinator

import com.example.data.CloudCatalog

internal class DownloadAllNewCategories(
    private val catalog: CloudCatalog,
    private val coordinator: CloudCatalogCoordinator,
    private val hasAccess: Boolean,
    private val onActivateLicense: () -> Unit
) {
    suspend fun invoke() {
        for (subject in catalog.subjects) {
            for (cat in subject.categories) {
                if (!cat.published) continue
                val installedVersion = coordinator.getInstalledVersion(subject.id, cat.id)
                // Catalog 3 against installed 2 downloads, and installed 0 always downloads, even
                // when the catalog version is also 0.
                if (cat.version > installedVersion || installedVersion == 0) {
                    DownloadCloudCategory(subject, cat, coordinator, hasAccess, onActivateLicense).invoke()
                }
            }
        }
    }
}
