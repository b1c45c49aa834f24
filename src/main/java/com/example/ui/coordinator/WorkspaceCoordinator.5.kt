package com.example.ui.coordinator

import android.app.Application
import android.content.Context
import com.example.data.QuizRepository
import com.example.sync.GoogleDriveSyncManager
import com.example.workspace.model.UnifiedWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class WorkspaceCoordinator(private val application: Application) {
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Dependencies
    private val repository = QuizRepository(application)
    private val identityCoordinator = IdentitySecurityCoordinator(application, coroutineScope, repository)

    // SharedPreferences
    private val marketplacePrefs = application.getSharedPreferences("GrandmasterMarketplacePrefs", Context.MODE_PRIVATE)
    private val googleDriveSyncManager = GoogleDriveSyncManager(application)

    // --- Centralized State Flows ---
    val availableWorkspaces = MutableStateFlow<List<UnifiedWorkspace>>(emptyList())

    val purchasedWorkspaceIds = MutableStateFlow<Set<String>>(emptySet())

    private val marketplaceCatalog = MutableStateFlow<List<UnifiedWorkspace>>(emptyList())

    // --- Action Methods ---

    fun purchaseWorkspace(workspaceId: String, onComplete: (Boolean) -> Unit) {
        val targetWs = marketplaceCatalog.value.find { it.id == workspaceId }
            ?: availableWorkspaces.value.find { it.id == workspaceId }

        if (workspaceId == "core_precious") {
            refreshAvailableWorkspaces(purchasedWorkspaceIds.value)
            onComplete(isWorkspacePurchased(workspaceId))
            return
        }

        val currentPurchased = purchasedWorkspaceIds.value.toMutableSet()
        currentPurchased.add(workspaceId)
        marketplacePrefs.edit().putStringSet("purchased_ids", currentPurchased).apply()
        purchasedWorkspaceIds.value = currentPurchased

        if (targetWs != null) {
            // Once the deck is ingested, refresh the list and switch to the newly bought workspace
            ingestPurchasedMeddeck(targetWs, onComplete = { success ->
                refreshAvailableWorkspaces(currentPurchased)
                val purchasedWs = availableWorkspaces.value.find { it.id == workspaceId } ?: targetWs
                selectWorkspace(purchasedWs)
                onComplete(success)
            })
        } else {
            refreshAvailableWorkspaces(currentPurchased)
            onComplete(true)
        }
    }

    /**
     * Completely delete a synced workspace: removes Room data, user library entry, Drive flashcards and local files.
     */
    fun deleteWorkspace(workspaceId: String, onComplete: ((Boolean) -> Unit)? = null) {
        if (workspaceId == "core_precious" || workspaceId == "user_vault_personal") {
            // Built-in workspaces cannot be deleted
            onComplete?.invoke(false)
            return
        }
        coroutineScope.launch(Dispatchers.IO) {
        try {
            // 1. Delete Room data
            repository.deleteWorkspaceData(workspaceId)
            // 2. Remove from local purchased list
            val current = purchasedWorkspaceIds.value.toMutableSet()
            current.remove(workspaceId)
            marketplacePrefs.edit().putStringSet("purchased_ids", current).apply()
            purchasedWorkspaceIds.value = current
            // 3. Remove from Firestore library
            val uid = try {
                identityCoordinator.userAuthState.value.user?.uid
            } catch (e: Throwable) {
                null
            }
            if (!uid.isNullOrBlank()) {
                try {
                    com.google.firebase.firestore.FirebaseFirestore.getInstance()
                        .collection("users").document(uid)
                        .update("purchasedWorkspaces", com.google.firebase.firestore.FieldValue.arrayRemove(workspaceId))
                } catch (e: Throwable) {
                    android.util.Log.w("WorkspaceCoordinator", "Could not remove workspace from Firestore: ${e.message}")
                }
            }
            // 4. Delete Google Drive flashcards
            val token = try {
                identityCoordinator.authManager.getOrRefreshDriveToken()
            } catch (e: Throwable) {
                null
            }
            try {
                if (!token.isNullOrBlank()) googleDriveSyncManager.deleteWorkspaceFlashcardsFromDrive(token, workspaceId)
            } catch (e: Throwable) {
                android.util.Log.w("WorkspaceCoordinator", "Could not delete workspace flashcards from Google Drive: ${e.message}")
            }
            // 5. Clean local files
            try {
                val wsDir = application.filesDir.resolve("workspace_cache").resolve(workspaceId)
                if (wsDir.exists()) wsDir.deleteRecursively()
            } catch (e: Throwable) {
                android.util.Log.w("WorkspaceCoordinator", "Could not clean local workspace files: ${e.message}")
            }
            // 6. Update UI state
            kotlinx.coroutines.withContext(Dispatchers.Main) {
                refreshAvailableWorkspaces(current)
                val newList = availableWorkspaces.value.filter { it.id != workspaceId }
                availableWorkspaces.value = newList
                onComplete?.invoke(true)
            }
        } catch (e: Exception) {
            android.util.Log.e("WorkspaceCoordinator", "Error deleting workspace $workspaceId", e)
            kotlinx.coroutines.withContext(Dispatchers.Main) {
                onComplete?.invoke(false)
            }
        }
    }}
}
