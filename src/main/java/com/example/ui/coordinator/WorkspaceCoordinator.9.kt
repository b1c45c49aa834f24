package com.example.ui.coordinator

import android.content.SharedPreferences
import com.example.data.QuizRepository
import com.example.sync.GoogleDriveSyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Coordinates workspace listing removal, custom subject management, and
// flashcard save, delete and Drive sync operations.
class WorkspaceCoordinator(
    private val repository: QuizRepository,
    private val identityCoordinator: IdentitySecurityCoordinator,
    private val googleDriveSyncManager: GoogleDriveSyncManager,
    private val scheduleDebouncedDriveSync: () -> Unit,
    private val workspacePrefs: SharedPreferences,
    private val coroutineScope: CoroutineScope,
    private val _customSubjects: MutableStateFlow<List<String>>,
    private val isGoogleWorkspaceEligible: StateFlow<Boolean>,
    private val _showWorkspaceRestrictedDialog: MutableStateFlow<Boolean>
) {

    fun unpublishWorkspaceListing(workspaceId: String, onComplete: (Boolean, String) -> Unit) {
        // These two workspace ids are rejected before any coroutine starts, so onComplete runs at
        // once on the caller's thread.
        if (workspaceId == "core_precious" || workspaceId == "user_vault_personal") {
            onComplete(false, "System core workspaces cannot be unpublished.")
            return
        }
        coroutineScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            unpublishWorkspaceListingCoroutine(workspaceId, coroutineScope, onComplete)
        }
    }

    fun ensureCustomSubjectExists(subjectName: String, onSubjectsUpdated: () -> Unit = {}) {
        val trimmedName = subjectName.trim()
        // A blank name returns without any callback or sync, unlike addCustomSubject, which
        // reports it through onError.
        if (trimmedName.isEmpty()) return
        
        val currentList = _customSubjects.value.toMutableList()
        // Duplicates are matched ignoring case, so "Math" is not added when "math" already exists.
        if (currentList.none { it.equals(trimmedName, ignoreCase = true) }) {
            currentList.add(trimmedName)
            _customSubjects.value = currentList.sorted()
            // A string set keeps no order, so the sorted order exists only in the flow value.
            workspacePrefs.edit().putStringSet("custom_workspace_subjects", currentList.toSet()).apply()
            
            onSubjectsUpdated()
            scheduleDebouncedDriveSync()
        }
    }

    fun addCustomSubject(
        subjectName: String, 
        onSubjectsUpdated: () -> Unit,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // Eligibility is checked before the name, so an ineligible caller sees the restricted
        // dialog even for a blank name.
        if (!isGoogleWorkspaceEligible.value) {
            _showWorkspaceRestrictedDialog.value = true
            onError?.invoke("Workspace subjects require Google Sign-In activation.")
            return
        }

        val trimmedName = subjectName.trim()
        if (trimmedName.isEmpty()) {
            onError?.invoke("Subject name cannot be empty.")
            return
        }

        val currentList = _customSubjects.value.toMutableList()
        // Same case-insensitive match as ensureCustomSubjectExists, so both paths agree on what
        // counts as a duplicate.
        if (currentList.any { it.equals(trimmedName, ignoreCase = true) }) {
            onError?.invoke("Subject '$trimmedName' already exists in your workspace.")
            return
        }

        currentList.add(trimmedName)
        _customSubjects.value = currentList.sorted()
        workspacePrefs.edit().putStringSet("custom_workspace_subjects", currentList.toSet()).apply()
        
        onSubjectsUpdated()
        scheduleDebouncedDriveSync()
        onSuccess?.invoke()
    }

    fun getFlashcardsForSubjectFlow(subjectName: String): Flow<List<com.example.data.Flashcard>> {
        return repository.getFlashcardsForSubjectFlow(subjectName)
    }

    suspend fun getAllFlashcards(): List<com.example.data.Flashcard> {
        return repository.getAllFlashcards()
    }

    fun saveFlashcard(
        subjectName: String, 
        frontText: String, 
        backText: String, 
        tagsJson: String = "[]", 
        cardId: String? = null, 
        onSuccess: (() -> Unit)? = null
    ) {
        coroutineScope.launch {
            saveFlashcardCoroutine(
                cardId,
                subjectName,
                frontText,
                backText,
                tagsJson,
                coroutineScope,
                onSuccess
            )
        }
    }

    fun deleteFlashcard(cardId: String, subjectName: String, onSuccess: (() -> Unit)? = null) {
        coroutineScope.launch {
            // The card is deleted before the direct sync, so the pushed subject no longer includes
            // it.
            repository.deleteFlashcard(cardId)
            // Without a usable token the sync still runs with a null token
            val driveToken = try { identityCoordinator.authManager.getOrRefreshDriveToken() } catch (e: Exception) { null }
            googleDriveSyncManager.syncSubjectFlashcardsDirectly(subjectName, driveToken)
            scheduleDebouncedDriveSync()
            
            // onSuccess runs on the main thread after both sync calls have been made.
            withContext(Dispatchers.Main) {
                notifyDeleteSuccess(onSuccess)
            }
        }
    }

    fun syncSubjectFlashcardsToDrive(subjectName: String, onComplete: (Boolean, String) -> Unit) {
        coroutineScope.launch {
            try {
                val driveToken = identityCoordinator.authManager.getOrRefreshDriveToken()
                // A null or blank token stops here with a report, whereas deleteFlashcard still
                // syncs with a null token.
                if (driveToken.isNullOrBlank()) {
                    withContext(Dispatchers.Main) { reportMissingDriveToken(onComplete) }
                    return@launch
                }

                val res = googleDriveSyncManager.syncSubjectFlashcardsDirectly(subjectName, driveToken)
                withContext(Dispatchers.Main) { reportSyncResult(res, onComplete) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { reportSyncError(onComplete, e) }
            }
        }
    }

}
