package com.example.ui.coordinator

import android.util.Log
import com.example.data.LibrarySource
import com.example.ui.Screen
import com.example.workspace.PersonalWorkspaceAdapter
import com.example.workspace.model.RagScope
import com.example.workspace.model.UnifiedWorkspace
import com.example.workspace.model.WorkspaceTier
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class WorkspaceCoordinator(
    private val identityCoordinator: IdentitySecurityCoordinator,
    private val navigateTo: (Screen) -> Unit,
    private val selectedLibrarySource: MutableStateFlow<LibrarySource>,
    private val personalWorkspaceAdapter: PersonalWorkspaceAdapter
) {
    val availableWorkspaces = MutableStateFlow<List<UnifiedWorkspace>>(
        listOf(
            UnifiedWorkspace(
                id = "core_precious",
                title = "Study Hub Official™",
                description = "The official sovereign engine from StudyHubAI. Powered by the hardened Trusted Gemini Engine.",
                authorId = "study_hub_ai",
                authorName = "Study Hub Official",
                authorBio = "Official creator of the core study engine.",
                tier = WorkspaceTier.PREMIUM,
                isOfficial = true,
                version = 1,
                questionCount = 0,
                flashcardCount = 0,
                documentCount = 0,
                subjects = listOf("Study Skills", "Exam Strategies"),
                downloadUrl = null,
                checksumMd5 = null,
                isPaused = false,
                flagCount = 0
            )
        )
    )

    /**
     * The default active id and scope point at the core workspace, which is the only entry in the
     * initial list.
     */
    val activeWorkspaceId = MutableStateFlow("core_precious")

    val activeRagScope = MutableStateFlow<RagScope>(
        RagScope.Isolated("core_precious")
    )

    val marketplaceCatalog = MutableStateFlow<List<UnifiedWorkspace>>(emptyList())

    val creatorAccountName = MutableStateFlow("")
    val creatorDmcaAccepted = MutableStateFlow(false)

    // User-specific subject list
    val customSubjects: StateFlow<List<String>> = personalWorkspaceAdapter.getCustomSubjectList().stateIn(
        scope = kotlinx.coroutines.GlobalScope,
        started = kotlinx.coroutines.flow.SharingStarted.Lazily,
        initialValue = listOf("Mathematics", "English Language")
    )

    /**
     * With Lazily, collection starts at the first subscriber and then never stops. Until a profile
     * arrives the value is false, so every eligibility gate denies access.
     */
    val isGoogleWorkspaceEligible: StateFlow<Boolean> =
        identityCoordinator.baristaUserProfile.map { profile ->
            profile?.googleWorkspaceEligible == true
        }.stateIn(
            scope = kotlinx.coroutines.GlobalScope,
            started = kotlinx.coroutines.flow.SharingStarted.Lazily,
            initialValue = false
        )

    /**
     * Vault access is the same flow as workspace eligibility, not a separate check.
     */
    val hasPersonalVaultAccess: StateFlow<Boolean> = isGoogleWorkspaceEligible

    // Dialogs
    private val _showWorkspaceRestrictedDialog = MutableStateFlow(false)
    val showWorkspaceRestrictedDialog: StateFlow<Boolean> = _showWorkspaceRestrictedDialog

    // Purchase dialogs
    private val _showWorkspacePurchaseDialog = MutableStateFlow<UnifiedWorkspace?>(null)
    val showWorkspacePurchaseDialog: StateFlow<UnifiedWorkspace?> = _showWorkspacePurchaseDialog

    private val _showSignInRequiredForPurchaseDialog = MutableStateFlow<UnifiedWorkspace?>(null)
    val showSignInRequiredForPurchaseDialog: StateFlow<UnifiedWorkspace?> = _showSignInRequiredForPurchaseDialog

    fun setRagScope(scope: RagScope) {
        activeRagScope.value = scope
    }

    fun dismissWorkspacePurchaseDialog() {
        _showWorkspacePurchaseDialog.value = null
    }

    fun dismissSignInRequiredForPurchaseDialog() {
        _showSignInRequiredForPurchaseDialog.value = null
    }

    /**
     * Shows the sign-in dialog for signed-out users, otherwise the purchase dialog
     */
    fun initiateWorkspacePurchase(workspace: UnifiedWorkspace) {
        // Sign-in is read once from the current auth state, so a later sign-in does not update a
        // dialog that is already showing.
        val authState = identityCoordinator.userAuthState.value
        val isSignedIn = authState.user != null

        if (!isSignedIn) {
            _showSignInRequiredForPurchaseDialog.value = workspace
        } else {
            _showWorkspacePurchaseDialog.value = workspace
        }
    }

    /**
     * Unlocks the core workspace when the entered key activates cloud sync
     */
    fun attemptPurchaseOrUnlockWorkspace(workspace: UnifiedWorkspace, keyOrCode: String): Boolean {
        val trimmed = keyOrCode.trim()
        // A blank or whitespace-only key is rejected before the identity coordinator is asked to
        // activate anything.
        if (trimmed.isBlank()) return false

        // Only the core workspace can be unlocked by a key. Any other workspace always returns
        // false here, even with a valid key.
        if (workspace.id == "core_precious" && identityCoordinator.attemptActivateCloudSync(trimmed)) {
            purchaseWorkspace(workspace.id) { }
            dismissWorkspacePurchaseDialog()
            return true
        }
        
        return false
    }

    /**
     * The personal vault is gated only by eligibility and skips the purchase check. Every other
     * workspace must be purchased first.
     */
    fun selectWorkspace(workspace: UnifiedWorkspace) {
        val isVault = workspace.id == "user_vault_personal"
        if (isVault) {
            if (!isGoogleWorkspaceEligible.value) {
                _showWorkspaceRestrictedDialog.value = true
                return
            }
        } else {
            if (!isWorkspacePurchased(workspace.id)) {
                initiateWorkspacePurchase(workspace)
                return
            }
        }
        // Add the workspace to the available list if it is not there yet
        if (!availableWorkspaces.value.any { it.id == workspace.id }) {
            availableWorkspaces.value = availableWorkspaces.value + workspace
        }
        activeWorkspaceId.value = workspace.id
        // Both branches scope retrieval to this workspace alone; only the library source differs.
        if (workspace.id == "core_precious") {
            selectedLibrarySource.value = LibrarySource.CORE
            setRagScope(RagScope.Isolated(workspace.id))
        } else {
            selectedLibrarySource.value = LibrarySource.WORKSPACE
            setRagScope(RagScope.Isolated(workspace.id))
        }
    }

    /**
     * These gates repeat the ones in selectWorkspace so that navigation never happens when
     * selection would have been refused.
     */
    fun openWorkspace(workspace: UnifiedWorkspace) {
        if (workspace.id == "user_vault_personal") {
            if (!isGoogleWorkspaceEligible.value) {
                _showWorkspaceRestrictedDialog.value = true
                return
            }
            selectWorkspace(workspace)
            navigateTo(Screen.WorkspaceStudy(workspace.id))
            return
        }
        if (!isWorkspacePurchased(workspace.id)) {
            initiateWorkspacePurchase(workspace)
            return
        }
        selectWorkspace(workspace)
        navigateTo(Screen.WorkspaceStudy(workspace.id))
    }

    fun openWorkspaceById(workspaceId: String) {
        // Unknown ids fall back to the personal workspace
        val ws = availableWorkspaces.value.find { it.id == workspaceId }
            ?: marketplaceCatalog.value.find { it.id == workspaceId }
            ?: personalWorkspaceAdapter.workspace
        // A fallback to the personal workspace still passes through its eligibility gate.
        openWorkspace(ws)
    }

    fun setLibrarySource(source: LibrarySource) {
        // Switching to the workspace source needs eligibility; every other source is always
        // allowed.
        if (source == LibrarySource.WORKSPACE && !isGoogleWorkspaceEligible.value) {
            _showWorkspaceRestrictedDialog.value = true
            return
        }
        selectedLibrarySource.value = source
    }

    fun showWorkspaceRestrictedNotice() {
        if (!isGoogleWorkspaceEligible.value) {
            _showWorkspaceRestrictedDialog.value = true
        }
    }

    fun dismissWorkspaceRestrictedDialog() {
        _showWorkspaceRestrictedDialog.value = false
    }

    fun parseWorkspaceFromDoc(doc: DocumentSnapshot): UnifiedWorkspace? {
        return try {
            // A missing title returns null from the whole function, so the document is dropped
            // rather than built with a default. Every other field falls back to a default or to an
            // alternate key.
            UnifiedWorkspace(
                id = doc.getString("id") ?: doc.id,
                title = doc.getString("title") ?: return null,
                description = doc.getString("description") ?: "",
                authorId = doc.getString("authorId") ?: "",
                authorName = doc.getString("authorName") ?: "Creator",
                authorBio = doc.getString("authorBio"),
                tier = (doc.getLong("tierPrice") ?: doc.getLong("priceNgn") ?: 0L).let { tierPrice ->
                    doc.getString("tier")?.let {
                        // An unrecognised tier name makes valueOf throw, so the tier falls back to
                        // the one derived from the price, the same as when no tier is stored.
                        try { WorkspaceTier.valueOf(it) } catch (e: Exception) { WorkspaceTier.fromPrice(tierPrice) }
                    } ?: WorkspaceTier.fromPrice(tierPrice)
                },
                isOfficial = doc.getBoolean("isOfficial") ?: false,
                version = doc.getLong("version")?.toInt() ?: 1,
                questionCount = doc.getLong("questionCount")?.toInt() ?: doc.getLong("totalQuestions")?.toInt() ?: 0,
                flashcardCount = doc.getLong("flashcardCount")?.toInt() ?: 0,
                documentCount = doc.getLong("documentCount")?.toInt() ?: doc.getLong("quizCount")?.toInt() ?: 0,
                samplePreviewQuestionIds = (doc.get("samplePreviewQuestionIds") as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList(),
                subjects = (doc.get("subjects") as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList(),
                paymentLink = doc.getString("paymentLink"),
                downloadUrl = doc.getString("downloadUrl"),
                checksumMd5 = doc.getString("checksumMd5"),
                isPaused = doc.getBoolean("isPaused") ?: false,
                flagCount = doc.getLong("flagCount")?.toInt() ?: 0,
                createdAtEpoch = doc.getLong("createdAtEpoch") ?: System.currentTimeMillis(),
                updatedAtEpoch = doc.getLong("updatedAtEpoch") ?: System.currentTimeMillis()
            )
        } catch (e: Exception) {
            // Any other failure, such as a field stored with an unexpected type, is logged and the
            // document is dropped by returning null.
            Log.w("WorkspaceCoordinator", "Manual doc parse failed for ${doc.id}", e)
            null
        }
    }

}
