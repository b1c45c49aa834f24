package com.example.ui.coordinator

import android.app.Application
import android.util.Log
import com.example.data.QuizRepository
import com.example.sync.GoogleDriveSyncManager
import com.example.sync.SubjectVaultDirectSync
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class WorkspaceCoordinator(
    private val application: Application,
    private val coroutineScope: CoroutineScope,
    private val repository: QuizRepository,
    private val appPreferences: AppPreferences,
    private val identityCoordinator: IdentitySecurityCoordinator,
    private val googleDriveSyncManager: GoogleDriveSyncManager,
    private val getLocalPdfFile: (String, String) -> File,
    private val scheduleDebouncedDriveSync: () -> Unit,
) {
    val suppressWorkspaceVaultRefreshUntilMillis = kotlinx.coroutines.flow.MutableStateFlow(0L)

    /**
     * The initial value is computed from the current strings, so .value is usable before any
     * collector subscribes.
     */
    val isGoogleWorkspaceEligible: StateFlow<Boolean> = kotlinx.coroutines.flow.combine(identityCoordinator.currentBackupProvider, identityCoordinator.googleAccountEmail) { provider, email ->
        identityCoordinator.isGoogleWorkspaceBackupEligible(provider, email)
    }.stateIn(coroutineScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), identityCoordinator.isGoogleWorkspaceBackupEligible(identityCoordinator.currentBackupProviderString, identityCoordinator.currentGoogleEmailString))


    fun deleteWorkspaceMaterial(materialName: String, onSuccess: () -> Unit) {
        coroutineScope.launch {
            try {
                val mat = repository.getWorkspaceMaterialByName(materialName)
                val subjectName = mat?.subject
                // With no stored row, the material name doubles as the file name.
                val quizFileName = mat?.quizFileName ?: materialName

                if (subjectName != null) {
                    val localPdf = getLocalPdfFile(subjectName, quizFileName)
                    if (localPdf.exists()) {
                        localPdf.delete()
                    }
                    // A second copy may be stored under the material name instead of quizFileName,
                    // so both paths are removed.
                    val altLocalPdf = getLocalPdfFile(subjectName, materialName)
                    if (altLocalPdf.exists()) {
                        altLocalPdf.delete()
                    }
                }

                // Kept so the vault sync below reuses the token. Stays null when not eligible, the
                // subject is unknown or fetching fails.
                var driveToken: String? = null
                if (subjectName != null && isGoogleWorkspaceEligible.value) {
                    // A Drive failure is only logged, so local deletion still goes ahead.
                    try {
                        driveToken = identityCoordinator.authManager.getOrRefreshDriveToken()
                        if (!driveToken.isNullOrBlank()) {
                            googleDriveSyncManager.deleteWorkspacePdfFromDrive(
                                driveToken,
                                subjectName,
                                quizFileName + ".pdf",
                                materialName + ".pdf"
                            )
                        }
                    } catch (tokenError: Throwable) {
                        Log.w("WorkspaceCoordinator", "Could not delete PDF from Drive vault: ${tokenError.message}")
                    }
                }

                repository.deleteWorkspaceMaterial(materialName)
                // Embedding cleanup failure is only logged and does not stop the vault sync.
                try {
                    val ragDao = com.example.data.QuizDatabase.getDatabase(application).ragDao()
                    ragDao.deleteWorkspaceEmbeddingsForMaterial(materialName)
                } catch (ragError: Throwable) {
                    Log.w("WorkspaceCoordinator", "Could not clean RAG embeddings for $materialName: ${ragError.message}")
                }

                if (subjectName != null) {
                    SubjectVaultDirectSync(
                        subjectName = subjectName,
                        manager = googleDriveSyncManager,
                        oauthToken = driveToken
                    ).execute()
                }
                scheduleDebouncedDriveSync()
            } catch (e: Throwable) {
                // On any earlier failure the row is still removed, so the material does not linger
                // in the list.
                Log.e("WorkspaceCoordinator", "Error deleting workspace material: $materialName", e)
                repository.deleteWorkspaceMaterial(materialName)
            } finally {
                withContext(Dispatchers.Main) {
                    onSuccess()
                }
            }
        }
    }

    fun deleteWorkspaceQuestion(materialName: String, questionId: Int, onSuccess: (() -> Unit)? = null) {
        coroutineScope.launch {
            repository.deleteWorkspaceQuestion(materialName, questionId)
            onSuccess?.invoke()
        }
    }
}
