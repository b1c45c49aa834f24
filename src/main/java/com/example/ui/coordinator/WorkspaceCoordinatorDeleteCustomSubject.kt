package com.example.ui.coordinator

import android.util.Log
import com.example.data.QuizDatabase
import com.example.sync.trashSubjectFolderOnDrive
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes a custom subject with its local materials, files, embeddings and Drive folder; the
 * second half of deleteCustomSubject, which updates the subject list first.
 */
suspend fun WorkspaceCoordinator.wipeCustomSubjectData(
    subjectName: String,
    onSuccess: () -> Unit
) {
    var completed = false
    try {
        val trimmedName = subjectName.trim()
        
        // Step 1: Wipe physical folder and files
        val materials = repository.getAllWorkspaceMaterials().filter { it.subject.equals(trimmedName, ignoreCase = true) }
        val safeSubId = getSubjectId(trimmedName)
        val subjectFolder = application.filesDir.resolve("workspace_study_materials").resolve(safeSubId)
        if (subjectFolder.exists()) {
            subjectFolder.deleteRecursively()
        }

        // Delete individual PDFs
        materials.forEach { mat ->
            val storageName = mat.quizFileName ?: mat.materialName
            // Both the stored name and the material name are removed because quizFileName can
            // differ; when it is null they name the same file and the second check finds nothing.
            getLocalPdfFile(trimmedName, storageName).apply {
                if (exists()) delete()
            }
            getLocalPdfFile(trimmedName, mat.materialName).apply {
                if (exists()) delete()
            }
            // Delete cached embeddings
            try {
                val ragDao = com.example.data.QuizDatabase.getDatabase(application).ragDao()
                ragDao.deleteWorkspaceEmbeddingsForMaterial(mat.materialName)
            } catch (e: Throwable) {
                android.util.Log.w("WorkspaceCoordinator", "Could not clean RAG embeddings: ${e.message}")
            }
        }

        // Delete local JSON snapshot
        val safeEncodedName = trimmedName.lowercase().replace(Regex("[^a-z0-9]"), "_")
        // For example "Organic Chem 2" becomes subject_organic_chem_2.json.
        val localSnapshotFile = java.io.File(application.filesDir, "appDataFolder/workspace/subject_$safeEncodedName.json")
        if (localSnapshotFile.exists()) {
            localSnapshotFile.delete()
        }

        // Trash subject folder on Drive
        val token = if (isGoogleWorkspaceEligible.value) {
            try {
                identityCoordinator.authManager.getOrRefreshDriveToken()
            } catch (e: Throwable) {
                android.util.Log.w("WorkspaceCoordinator", "Could not retrieve Drive token for subject deletion: ${e.message}")
                // A failed token fetch falls through to queuing, like a missing token.
                null
            }
        } else null

        if (!token.isNullOrBlank()) {
            googleDriveSyncManager.trashSubjectFolderOnDrive(token, trimmedName)
        } else {
            // No token: queue the subject deletion for later
            googleDriveSyncManager.queuePendingSubjectDeletion(trimmedName)
        }

        // Delete from Room
        repository.deleteWorkspaceSubject(trimmedName)
        // Its flashcards too: their deck is the subject's name, matched as the materials are
        repository.getAllFlashcards().filter { it.deckName.equals(trimmedName, ignoreCase = true) }.forEach { repository.deleteFlashcard(it.id) }
        // Both flag variants of the category are removed.
        repository.deleteSubjectCategory(trimmedName, true)
        repository.deleteSubjectCategory(trimmedName, false)
        // Uses the list read before the subject rows were deleted.
        materials.forEach { mat ->
            repository.deleteWorkspaceMaterial(mat.materialName)
        }

        scheduleDebouncedDriveSync()
        completed = true
    } catch (e: Throwable) {
        android.util.Log.e("WorkspaceCoordinator", "Error in deleteCustomSubject: ${e.message}", e)
    } finally {
        if (completed) {
            withContext(Dispatchers.Main) {
                // The caller is told of success only when every step above completed.
                onSuccess()
            }
        }
    }
}
