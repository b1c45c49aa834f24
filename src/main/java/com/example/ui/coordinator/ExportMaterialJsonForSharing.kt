/*
 * Delegates to the repository to export the named material as a JSON string.
 */
package com.example.ui.coordinator

suspend fun UniversalImportExportCoordinator.exportMaterialJsonForSharing(materialName: String): String {
        return repository.exportMaterialJson(materialName)
    }
