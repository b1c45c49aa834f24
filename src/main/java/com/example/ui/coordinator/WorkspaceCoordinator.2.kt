package com.example.ui.coordinator

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.example.data.LibraryMaterialWithStats
import com.example.data.LibrarySource
import com.example.data.QuizDao
import com.example.data.QuizRepository
import com.example.rag.RagPipelineEngine
import com.example.sync.GoogleDriveSyncManager
import com.example.ui.Screen
import com.example.workspace.CoreWorkspaceAdapter
import com.example.workspace.PersonalWorkspaceAdapter
import com.example.workspace.model.RagScope
import com.example.workspace.model.UnifiedWorkspace
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class WorkspaceCoordinator(
    private val application: Application,
    private val coroutineScope: CoroutineScope,
    private val repository: QuizRepository,
    private val quizDao: QuizDao,
    private val identityCoordinator: IdentitySecurityCoordinator,
    private val googleDriveSyncManager: GoogleDriveSyncManager,
    private val getRagEngine: () -> RagPipelineEngine,
    private val getAllMaterialsCombined: () -> StateFlow<List<LibraryMaterialWithStats>>,
    private val getEffectiveApiKey: () -> String,
    private val getLocalPdfFile: (String, String) -> File,
    private val getSubjectId: (String) -> String,
    private val scheduleDebouncedDriveSync: () -> Unit,
    private val navigateTo: (Screen) -> Unit
) {
    // Private SharedPreferences for custom workspace subjects
    private val workspacePrefs: SharedPreferences =
        application.getSharedPreferences("workspace_custom_prefs", Context.MODE_PRIVATE)

    // Private SharedPreferences for marketplace entitlements & creator payout details
    private val marketplacePrefs: SharedPreferences =
        application.getSharedPreferences("marketplace_entitlements_prefs", Context.MODE_PRIVATE)

    /** A service address: the cloud_sync_prefs setting [key] when set, else [default]. */
    internal fun serviceUrl(key: String, default: String): String =
        application.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE).getString(key, null) ?: default

    // --- LIBRARY ROUTING ---
    val selectedLibrarySource = MutableStateFlow(LibrarySource.CORE)
    val showHiddenCoreItems = MutableStateFlow(false)

    // --- UNIFIED WORKSPACE ENGINE STATE ---
    val coreWorkspaceAdapter = CoreWorkspaceAdapter(repository, quizDao)
    val personalWorkspaceAdapter = PersonalWorkspaceAdapter(repository, quizDao)

    /**
     * Starts with the core and personal workspaces; init rebuilds it with the same two first,
     * followed by purchased catalog entries.
     */
    val availableWorkspaces = MutableStateFlow<List<UnifiedWorkspace>>(
        listOf(coreWorkspaceAdapter.workspace, personalWorkspaceAdapter.workspace)
    )

    val activeWorkspaceId = MutableStateFlow("core_precious")

    /**
     * Falls back to the first listed workspace when the id is unknown, then to the core workspace
     * if the list is empty. Eager start keeps value current even with no collectors.
     */
    val activeWorkspace: StateFlow<UnifiedWorkspace> = combine(activeWorkspaceId, availableWorkspaces) { id, list ->
        list.find { it.id == id } ?: list.firstOrNull() ?: coreWorkspaceAdapter.workspace
    }.stateIn(coroutineScope, SharingStarted.Eagerly, coreWorkspaceAdapter.workspace)

    /**
     * Not derived from activeWorkspaceId; both start on "core_precious" and are set independently.
     */
    val activeRagScope = MutableStateFlow<RagScope>(RagScope.Isolated("core_precious"))

    // Marketplace purchased workspace IDs (loaded from persistent preferences)
    val purchasedWorkspaceIds = MutableStateFlow(getInitialPurchasedWorkspaceIds())

    private fun getInitialPurchasedWorkspaceIds(): Set<String> {
        // The set returned by getStringSet must not be modified, so it is copied before
        // "core_precious" is removed.
        val savedSet = marketplacePrefs.getStringSet("purchased_ids", setOf()) ?: setOf()
        val mappedSet = savedSet.toMutableSet()
        // "core_precious" is never kept as a purchase; the core workspace is always listed
        // separately at the head of availableWorkspaces.
        mappedSet.remove("core_precious")
        return mappedSet
    }

    // --- BACKGROUND STREAMING PROGRESS ---
    val streamIngestionProgress = MutableStateFlow<StreamIngestionProgress?>(null)

    // --- MARKETPLACE CATALOG & CREATOR PAYOUT STATES ---
    val marketplaceCatalog = MutableStateFlow<List<UnifiedWorkspace>>(listOf(CoreWorkspaceAdapter.createCoreWorkspace()))

    /**
     * Missing keys read as an empty string rather than null.
     */
    val creatorSubaccountCode = MutableStateFlow(marketplacePrefs.getString("creator_subaccount_code", "") ?: "")
    val creatorBankName = MutableStateFlow(marketplacePrefs.getString("creator_bank_name", "") ?: "")
    val creatorAccountNumber = MutableStateFlow(marketplacePrefs.getString("creator_account_number", "") ?: "")
    private val creatorAccountName = MutableStateFlow(marketplacePrefs.getString("creator_account_name", "") ?: "")
    private val creatorDmcaAccepted = MutableStateFlow(marketplacePrefs.getBoolean("creator_dmca_accepted", false))

    // --- CUSTOM USER-DEFINED WORKSPACE SUBJECTS ---
    // Falls back to the older "custom_clinical_subjects" key when the current one is missing
    private val _customSubjects = MutableStateFlow(
        workspacePrefs.getStringSet("custom_workspace_subjects", workspacePrefs.getStringSet("custom_clinical_subjects", emptySet())) 
            ?.toList()?.sorted() ?: emptyList<String>()
    )
    val customSubjects: StateFlow<List<String>> = _customSubjects.asStateFlow()

    // Eligible when the publisher admin is unlocked or a recurring subscription is active
    val isGoogleWorkspaceEligible: StateFlow<Boolean> = combine(
        identityCoordinator.isPublisherAdminUnlocked,
        identityCoordinator.isRecurringSubscriptionActive
    ) { isPublisherAdmin, isActiveSub ->
        isPublisherAdmin || isActiveSub
    }.stateIn(coroutineScope, SharingStarted.Eagerly, identityCoordinator.isPublisherAdminUnlocked.value || identityCoordinator.isRecurringSubscriptionActive.value)

    /**
     * Same flow as isGoogleWorkspaceEligible, not a separate state.
     */
    val hasPersonalVaultAccess: StateFlow<Boolean> = isGoogleWorkspaceEligible

    private val _showWorkspaceRestrictedDialog = MutableStateFlow(false)
    val showWorkspaceRestrictedDialog: StateFlow<Boolean> = _showWorkspaceRestrictedDialog.asStateFlow()

    /**
     * Null means no purchase dialog; otherwise holds the workspace being offered.
     */
    private val _showWorkspacePurchaseDialog = MutableStateFlow<UnifiedWorkspace?>(null)
    val showWorkspacePurchaseDialog: StateFlow<UnifiedWorkspace?> = _showWorkspacePurchaseDialog.asStateFlow()

    /**
     * Null means hidden; otherwise holds the workspace that needs sign-in to purchase.
     */
    private val _showSignInRequiredForPurchaseDialog = MutableStateFlow<UnifiedWorkspace?>(null)
    val showSignInRequiredForPurchaseDialog: StateFlow<UnifiedWorkspace?> = _showSignInRequiredForPurchaseDialog.asStateFlow()

    init {
        loadPurchasedWorkspaces()
        fetchMarketplaceCatalogFromBackend()

        // Rebuilds the available workspaces whenever materials, purchases, subjects, catalog or sign-in state change
        coroutineScope.launch {
            // Only materials' and subjects' emissions matter here, not their values; each one
            // rebuilds the list. Auth state is reduced to its class so that only a change of state
            // type triggers a rebuild, not data changes within the same type.
            combine(
                getAllMaterialsCombined(),
                purchasedWorkspaceIds,
                _customSubjects,
                marketplaceCatalog,
                identityCoordinator.userAuthState.map { it::class }.distinctUntilChanged()
            ) { _, purchased, _, catalog, _ ->
                catalog.filter { it.id in purchased }
            }.collect { purchasedWorkspaces ->
                availableWorkspaces.value =
                    listOf(coreWorkspaceAdapter.workspace, personalWorkspaceAdapter.workspace) + purchasedWorkspaces
            }
        }

        // Reacts to later eligibility changes, skipping the initial value
        coroutineScope.launch {
            // A StateFlow replays its current value to new collectors, so drop(1) skips the
            // startup value. Only a later change to ineligible moves a user off the personal
            // workspace; the selection at construction is left as it is.
            isGoogleWorkspaceEligible.drop(1).collect { eligible ->
                if (!eligible && activeWorkspaceId.value == personalWorkspaceAdapter.workspace.id) {
                    activeWorkspaceId.value = "core_precious"
                }
            }
        }
    }
}
