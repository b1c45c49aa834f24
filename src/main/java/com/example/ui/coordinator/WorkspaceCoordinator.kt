/*
 * Keeps the app's workspace state and carries out workspace actions: which workspaces the user may
 * open, the marketplace catalog, purchases, creator payout details, custom subjects, flashcards
 * and workspace materials. The catalog comes from a Firestore snapshot listener and from a worker
 * HTTP fetch. Purchases, payout details and subjects are stored in private SharedPreferences, and
 * a combine started in init rebuilds availableWorkspaces whenever materials, purchases, subjects,
 * catalog or the signed-in user change. UI code reads the StateFlows and dialog flags, and calls
 * selectWorkspace or openWorkspace, which check eligibility or ownership before switching the
 * active id, library source and RAG scope. Network, database and Drive work runs in coroutines on
 * coroutineScope, and most callbacks are switched to the main dispatcher before they run.
 */
package com.example.ui.coordinator

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.data.LibraryMaterialWithStats
import com.example.data.LibrarySource
import com.example.data.QuizDao
import com.example.data.QuizQuestion
import com.example.data.QuizRepository
import com.example.data.WorkspaceMaterial
import com.example.data.toQuizQuestion
import com.example.rag.PreAnsweredExamParser
import com.example.rag.RagPipelineEngine
import com.example.sync.GoogleDriveSyncManager
import com.example.sync.SubjectVaultDirectSync
import com.example.sync.deleteWorkspaceFlashcardsFromDrive
import com.example.sync.deleteWorkspacePdfFromDrive
import com.example.sync.syncSubjectFlashcardsDirectly
import com.example.ui.Screen
import com.example.workspace.CoreWorkspaceAdapter
import com.example.workspace.PersonalWorkspaceAdapter
import com.example.workspace.marketplace.AntiPlagiarismEngine
import com.example.workspace.marketplace.CreatorListingContract
import com.example.workspace.marketplace.MarketplaceListingState
import com.example.workspace.model.RagScope
import com.example.workspace.model.UnifiedWorkspace
import com.example.workspace.model.WorkspaceTier
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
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
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The function-typed parameters are called when needed, not once at construction.
 * getAllMaterialsCombined is read during construction: init calls loadPurchasedWorkspaces, which
 * calls refreshAvailableWorkspaces. That read is wrapped in a try, so a flow that is not ready yet
 * gives an empty material list instead of failing construction. navigateTo is only called after
 * the eligibility or purchase checks in openWorkspace have passed.
 */
class WorkspaceCoordinator(
    internal val application: Application,
    private val coroutineScope: CoroutineScope,
    internal val repository: QuizRepository,
    private val quizDao: QuizDao,
    internal val identityCoordinator: IdentitySecurityCoordinator,
    internal val googleDriveSyncManager: GoogleDriveSyncManager,
    internal val getRagEngine: () -> RagPipelineEngine,
    private val getAllMaterialsCombined: () -> StateFlow<List<LibraryMaterialWithStats>>,
    internal val getEffectiveApiKey: () -> String,
    internal val getLocalPdfFile: (String, String) -> File,
    internal val getSubjectId: (String) -> String,
    internal val scheduleDebouncedDriveSync: () -> Unit,
    private val navigateTo: (Screen) -> Unit
) {
    companion object {
        private const val TAG = "WorkspaceCoordinator"
    }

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
    /** Show hidden core materials in the workspace list. Not persisted. */
    val showHiddenCoreItems = MutableStateFlow(false)

    // --- UNIFIED WORKSPACE ENGINE STATE ---
    val coreWorkspaceAdapter = CoreWorkspaceAdapter(repository, quizDao)
    val personalWorkspaceAdapter = PersonalWorkspaceAdapter(repository, quizDao)

    /**
     * This list is seeded with the two adapter workspaces so the UI has entries before the first
     * rebuild. refreshAvailableWorkspaces later replaces the whole list: the core workspace first,
     * then personal, then owned marketplace entries. selectWorkspace can also append an entry that
     * is missing.
     */
    val availableWorkspaces = MutableStateFlow<List<UnifiedWorkspace>>(
        listOf(coreWorkspaceAdapter.workspace, personalWorkspaceAdapter.workspace)
    )

    /**
     * The active id is held only in memory. Each new coordinator starts on the core id, and the
     * eligibility collector in init resets it to the core id when vault access is lost.
     */
    val activeWorkspaceId = MutableStateFlow("core_precious")

    /**
     * The active id is resolved against the current list. If the id is not found, the first entry
     * is used; if the list is empty, the core adapter's workspace is used. For example, id "ws_x"
     * with the list [core, personal] resolves to the core entry. Because the flow starts Eagerly,
     * .value stays current even when nothing collects it.
     */
    val activeWorkspace: StateFlow<UnifiedWorkspace> = combine(activeWorkspaceId, availableWorkspaces) { id, list ->
        list.find { it.id == id } ?: list.firstOrNull() ?: coreWorkspaceAdapter.workspace
    }.stateIn(coroutineScope, SharingStarted.Eagerly, coreWorkspaceAdapter.workspace)

    /**
     * Only setRagScope writes this value, and selectWorkspace is the caller here. Assigning
     * activeWorkspaceId directly, as the eligibility collector does, leaves the scope pointing at
     * the previous workspace.
     */
    val activeRagScope = MutableStateFlow<RagScope>(RagScope.Isolated("core_precious"))

    // Marketplace purchased workspace IDs (loaded from persistent preferences)
    val purchasedWorkspaceIds = MutableStateFlow(getInitialPurchasedWorkspaceIds())

    /**
     * A mutable copy of the stored set is made before editing it, so the instance that
     * SharedPreferences returned is never changed. This runs while the property initializers
     * execute, which is why marketplacePrefs has to be declared above purchasedWorkspaceIds.
     */
    private fun getInitialPurchasedWorkspaceIds(): Set<String> {
        val savedSet = marketplacePrefs.getStringSet("purchased_ids", setOf()) ?: setOf()
        val mappedSet = savedSet.toMutableSet()
        // Ownership of the core workspace is decided by the device access flag in
        // isWorkspacePurchased and never by this registry, so a stored core id is dropped here.
        mappedSet.remove("core_precious")
        return mappedSet
    }

    // --- BACKGROUND STREAMING PROGRESS ---
    val streamIngestionProgress = MutableStateFlow<StreamIngestionProgress?>(null)

    // --- MARKETPLACE CATALOG & CREATOR PAYOUT STATES ---
    val marketplaceCatalog = MutableStateFlow<List<UnifiedWorkspace>>(listOf(CoreWorkspaceAdapter.createCoreWorkspace()))

    /**
     * All four payout fields start as the empty string when nothing has been saved.
     * saveCreatorPaystackAccount writes them back together, so the flows and the prefs stay in
     * step.
     */
    val creatorSubaccountCode = MutableStateFlow(marketplacePrefs.getString("creator_subaccount_code", "") ?: "")
    val creatorBankName = MutableStateFlow(marketplacePrefs.getString("creator_bank_name", "") ?: "")
    val creatorAccountNumber = MutableStateFlow(marketplacePrefs.getString("creator_account_number", "") ?: "")
    val creatorAccountName = MutableStateFlow(marketplacePrefs.getString("creator_account_name", "") ?: "")
    /**
     * publishWorkspaceListing passes this flag into CreatorListingContract, and its evaluated
     * state decides whether a listing may go out.
     */
    val creatorDmcaAccepted = MutableStateFlow(marketplacePrefs.getBoolean("creator_dmca_accepted", false))

    // --- CUSTOM USER-DEFINED WORKSPACE SUBJECTS ---
    // Falls back to the older "custom_clinical_subjects" key when the current one is missing
    private val _customSubjects = MutableStateFlow(
        workspacePrefs.getStringSet("custom_workspace_subjects", workspacePrefs.getStringSet("custom_clinical_subjects", emptySet())) 
            ?.toList()?.sorted() ?: emptyList<String>()
    )
    /**
     * Only four functions change the backing list: ensureCustomSubjectExists, addCustomSubject,
     * renameCustomSubject and deleteCustomSubject. Each one keeps the list sorted and saves it
     * under "custom_workspace_subjects". The older key is read at startup but never written or
     * removed here.
     */
    val customSubjects: StateFlow<List<String>> = _customSubjects.asStateFlow()

    // Eligible when the publisher admin is unlocked or a recurring subscription is active
    val isGoogleWorkspaceEligible: StateFlow<Boolean> = combine(
        identityCoordinator.isPublisherAdminUnlocked,
        identityCoordinator.isRecurringSubscriptionActive
    ) { isPublisherAdmin, isActiveSub ->
        isPublisherAdmin || isActiveSub
    }.stateIn(coroutineScope, SharingStarted.Eagerly, identityCoordinator.isPublisherAdminUnlocked.value || identityCoordinator.isRecurringSubscriptionActive.value)

    /**
     * This is the same flow object as isGoogleWorkspaceEligible, not a separate rule, so vault
     * access follows publisher admin status or subscription status exactly.
     */
    val hasPersonalVaultAccess: StateFlow<Boolean> = isGoogleWorkspaceEligible

    /**
     * Set to true by every gate that refuses an ineligible user. It is cleared only by
     * dismissWorkspaceRestrictedDialog.
     */
    private val _showWorkspaceRestrictedDialog = MutableStateFlow(false)
    val showWorkspaceRestrictedDialog: StateFlow<Boolean> = _showWorkspaceRestrictedDialog.asStateFlow()

    /**
     * A non-null value is the workspace to show in the purchase dialog. It is set by
     * initiateWorkspacePurchase for signed-in users and cleared on dismissal or after a successful
     * core unlock.
     */
    private val _showWorkspacePurchaseDialog = MutableStateFlow<UnifiedWorkspace?>(null)
    val showWorkspacePurchaseDialog: StateFlow<UnifiedWorkspace?> = _showWorkspacePurchaseDialog.asStateFlow()

    /**
     * A non-null value asks the UI to prompt sign-in before a purchase. initiateWorkspacePurchase
     * sets either this or the purchase dialog, never both.
     */
    private val _showSignInRequiredForPurchaseDialog = MutableStateFlow<UnifiedWorkspace?>(null)
    val showSignInRequiredForPurchaseDialog: StateFlow<UnifiedWorkspace?> = _showSignInRequiredForPurchaseDialog.asStateFlow()

    /**
     * Kotlin runs property initializers and init blocks in the order they appear. Everything this
     * block touches, such as the prefs, purchasedWorkspaceIds, _customSubjects, marketplaceCatalog
     * and the eligibility flow, must therefore be declared above it.
     */
    init {
        // This runs before the catalog fetch, so the first rebuild sees a catalog holding only the
        // core workspace. The first available list is therefore core plus personal.
        loadPurchasedWorkspaces()
        // This registers the Firestore listener and starts the worker fetch. Their results arrive
        // later and in no set order, and each one replaces or merges into marketplaceCatalog.
        fetchMarketplaceCatalogFromBackend()

        // Rebuilds the available workspaces whenever materials, purchases, subjects, catalog or sign-in state change
        coroutineScope.launch {
            // Only the emissions matter here, not their values; each one rebuilds the list. Auth
            // state is reduced to its user id so that only signing in, out or to another account
            // triggers a rebuild, not data changes within the same account.
            combine(
                getAllMaterialsCombined(),
                purchasedWorkspaceIds,
                _customSubjects,
                marketplaceCatalog,
                UidMapFlow(identityCoordinator.userAuthState).distinctUntilChanged()
            ) { _, _, _, _, _ -> }.collect(WorkspaceRefreshCollector<Unit>(this@WorkspaceCoordinator))
        }

        // Reacts to later eligibility changes, skipping the initial value
        coroutineScope.launch {
            // drop(1) skips the value that stateIn already holds, so only real changes reach this
            // block. Losing eligibility while the personal vault is active switches back to the
            // core id. Every later value, true or false, is also emitted to
            // LibraryEligibilityCollector.
            isGoogleWorkspaceEligible.drop(1).collect { eligible ->
                if (!eligible && activeWorkspaceId.value == personalWorkspaceAdapter.workspace.id) {
                    activeWorkspaceId.value = "core_precious"
                }
                LibraryEligibilityCollector(this@WorkspaceCoordinator).emit(eligible)
            }
        }
    }

    val suppressWorkspaceVaultRefreshUntilMillis = kotlinx.coroutines.flow.MutableStateFlow(0L)

    /**
     * Two remote steps run in order, and each has its own try. The Firestore delete is started but
     * not awaited, and the worker POST waits only for a status code. Neither outcome changes what
     * is reported: UnpublishRemovalCompletion runs on Main after both. The outer catch only sees
     * exceptions thrown outside the two inner blocks, such as one from that completion call.
     */
    internal suspend fun unpublishWorkspaceListingCoroutine(
        workspaceId: String,
        onComplete: (Boolean, String) -> Unit
    ): Unit = withContext(Dispatchers.IO) {
        try {
            // Remove the Firestore listing; the outcome is only logged
            try {
                val firestore = FirebaseFirestore.getInstance()
                // delete() returns a Task, and its listeners run later. They may run after the
                // completion below has already been reported, so the log lines can follow the
                // callback.
                firestore.collection("marketplace_workspaces").document(workspaceId)
                    .delete()
                    .addOnSuccessListener {
                        Log.i("WorkspaceCoordinator", "Deleted $workspaceId from Firestore marketplace_workspaces")
                    }
                    .addOnFailureListener { fe ->
                        Log.w("WorkspaceCoordinator", "Firestore unpublish error: ${fe.message}")
                    }
            } catch (fe: Exception) {
                Log.w("WorkspaceCoordinator", "Firestore unpublish exception: ${fe.message}")
            }

            // Notify the worker backend; failures here do not fail the unpublish
            try {
                // The base address comes from the marketplace_url setting in cloud_sync_prefs when
                // one is set, and otherwise from the default given here.
                val workerUrl = "${serviceUrl("marketplace_url", "https://marketplace-worker.example")}/v1/marketplace/workspaces/$workspaceId/unpublish"
                
                val url = URL(workerUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 10000
                connection.readTimeout = 12000
                // doOutput must be true before outputStream is used, or HttpURLConnection will not
                // send a request body.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")

                val postData = JSONObject().apply {
                    put("workspaceId", workspaceId)
                }.toString()

                // Closing the writer through use flushes the JSON body. Reading responseCode on
                // the next step then completes the exchange. The response body itself is never
                // read.
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(postData)
                }

                val responseCode = connection.responseCode
                Log.i("WorkspaceCoordinator", "Worker unpublish returned HTTP $responseCode")
            } catch (we: Exception) {
                Log.w("WorkspaceCoordinator", "Worker unpublish notice: ${we.message}")
            }

            // The completion is switched to Main so the callback and the state changes made by
            // UnpublishRemovalCompletion run on the UI thread.
            withContext(Dispatchers.Main) {
                UnpublishRemovalCompletion(this@WorkspaceCoordinator, onComplete, workspaceId)()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                UnpublishFailureRemovalCompletion(this@WorkspaceCoordinator, onComplete, e, workspaceId)()
            }
        }
    }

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
        val authState = identityCoordinator.userAuthState.value
        val isSignedIn = authState.user != null

        // For signed-out users only the sign-in dialog is set, and a purchase dialog that is
        // already open is left as it is.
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
        // The code is trimmed before use, so " ABC " is checked as "ABC". Blank input fails at
        // once, without calling identityCoordinator.
        val trimmed = keyOrCode.trim()
        if (trimmed.isBlank()) return false

        // Because && short-circuits, cloud sync activation is only attempted for the core
        // workspace. For any other workspace the function returns false whatever code is entered.
        // On success, purchaseWorkspace takes its core branch, which only rebuilds the list and
        // reports ownership.
        if (workspace.id == "core_precious" && identityCoordinator.attemptActivateCloudSync(trimmed)) {
            purchaseWorkspace(workspace.id) { }
            dismissWorkspacePurchaseDialog()
            return true
        }
        
        return false
    }

    /**
     * The personal vault is gated on eligibility, and every other workspace is gated on
     * isWorkspacePurchased. A refusal raises a dialog and returns before any state changes. After
     * the checks pass, the library source is CORE for the core id and WORKSPACE otherwise. This is
     * written directly, so setLibrarySource's own eligibility check does not apply here.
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
            // A later refreshAvailableWorkspaces keeps marketplace entries only if they are
            // present in marketplaceCatalog. A workspace appended here but missing from the
            // catalog disappears on the next rebuild.
            availableWorkspaces.value = availableWorkspaces.value + workspace
        }
        activeWorkspaceId.value = workspace.id
        if (workspace.id == "core_precious") {
            selectedLibrarySource.value = LibrarySource.CORE
            setRagScope(RagScope.Isolated(workspace.id))
        } else {
            selectedLibrarySource.value = LibrarySource.WORKSPACE
            setRagScope(RagScope.Isolated(workspace.id))
        }
    }

    /**
     * The vault branch checks eligibility before calling selectWorkspace, and other workspaces are
     * checked for ownership. Navigation to the study screen only happens after one of those checks
     * passes, so a refused open leaves the screen unchanged and shows a dialog instead.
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

    /**
     * The lookup tries the available list first, then the catalog. An id found in neither, such as
     * "abc", opens the personal vault, which for ineligible users shows the restricted dialog
     * instead.
     */
    fun openWorkspaceById(workspaceId: String) {
        // Unknown ids fall back to the personal workspace
        val ws = availableWorkspaces.value.find { it.id == workspaceId }
            ?: marketplaceCatalog.value.find { it.id == workspaceId }
            ?: personalWorkspaceAdapter.workspace
        openWorkspace(ws)
    }

    /**
     * Only the WORKSPACE source is gated. Switching back to CORE is always allowed.
     */
    fun setLibrarySource(source: LibrarySource) {
        if (source == LibrarySource.WORKSPACE && !isGoogleWorkspaceEligible.value) {
            _showWorkspaceRestrictedDialog.value = true
            return
        }
        selectedLibrarySource.value = source
    }

    /**
     * For eligible users this does nothing; there is no dialog to show them.
     */
    fun showWorkspaceRestrictedNotice() {
        if (!isGoogleWorkspaceEligible.value) {
            _showWorkspaceRestrictedDialog.value = true
        }
    }

    fun dismissWorkspaceRestrictedDialog() {
        _showWorkspaceRestrictedDialog.value = false
    }

    /**
     * Missing fields fall back to defaults and alternative keys. The id falls back to the document
     * id. The counts also accept totalQuestions and quizCount, the field names
     * publishWorkspaceListing writes next to questionCount and documentCount. Both timestamps fall
     * back to the current time. A missing title makes the elvis `return null` leave the whole
     * function. Any getter that throws, for example on a field stored with the wrong type, is
     * logged and also gives null.
     */
    fun parseWorkspaceFromDoc(doc: DocumentSnapshot): UnifiedWorkspace? {
        return try {
            UnifiedWorkspace(
                id = doc.getString("id") ?: doc.id,
                title = doc.getString("title") ?: return null,
                description = doc.getString("description") ?: "",
                authorId = doc.getString("authorId") ?: "",
                authorName = doc.getString("authorName") ?: "Creator",
                authorBio = doc.getString("authorBio"),
                tier = (doc.getLong("tierPrice") ?: doc.getLong("priceNgn") ?: 0L).let { tierPrice ->
                    doc.getString("tier")?.let {
                        // The price is read from tierPrice, then priceNgn, then 0. A tier string
                        // that names no WorkspaceTier constant makes valueOf throw, and the tier
                        // is then taken from that price. A missing tier field also uses the price.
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
            Log.w("WorkspaceCoordinator", "Manual doc parse failed for ${doc.id}", e)
            null
        }
    }

    /**
     * The catalog becomes the core workspace followed by every worker entry whose id differs from
     * the core id, and the list is then rebuilt with the current purchases. Unlike
     * mergeMarketplaceCatalog, this drops any entries that came from a Firestore snapshot.
     */
    private fun applyWorkerCatalogUpdate(workspaceCoordinator: WorkspaceCoordinator, workerList: List<UnifiedWorkspace>) {
        val dynamicList = mutableListOf<UnifiedWorkspace>()
        dynamicList.add(workspaceCoordinator.coreWorkspaceAdapter.workspace)
        for (ws in workerList) {
            if (ws.id != workspaceCoordinator.coreWorkspaceAdapter.workspace.id) {
                dynamicList.add(ws)
            }
        }
        workspaceCoordinator.marketplaceCatalog.value = dynamicList
        workspaceCoordinator.refreshAvailableWorkspaces(workspaceCoordinator.purchasedWorkspaceIds.value, 0)
    }

    /**
     * Listens to the workspace catalog in Firestore and also fetches it from a fallback worker endpoint.
     */
    fun fetchMarketplaceCatalogFromBackend() {
        // Firestore snapshot listener for real-time catalog updates
        try {
            // The ListenerRegistration returned below is not kept, so nothing here removes the
            // listener. init calls this once, and a further call would register a second listener
            // next to the first.
            val schemaDb = FirebaseFirestore.getInstance()
            // At most 100 documents are delivered, so the catalog holds at most 101 entries once
            // the core workspace is added in front.
            schemaDb.collection("marketplace_workspaces")
                .limit(100)
                .addSnapshotListener { snapshot, e ->
                    if (e != null) {
                        Log.w(TAG, "Snapshot listener error on marketplace_workspaces: ${e.message}")
                        // On a listener error the catalog is left as it was, so the last good
                        // list, or the core-only seed, stays visible.
                        return@addSnapshotListener
                    }
                    if (snapshot != null) {
                        val dynamicList = mutableListOf<UnifiedWorkspace>()
                        dynamicList.add(coreWorkspaceAdapter.workspace)
                        // Each snapshot rebuilds the list from scratch: core first, then the
                        // parsed documents. Documents that fail to parse return null and are
                        // skipped, and documents carrying the core id are skipped too.
                        for (doc in snapshot.documents) {
                            parseWorkspaceFromDoc(doc)?.let { ws ->
                                if (ws.id != coreWorkspaceAdapter.workspace.id) {
                                    dynamicList.add(ws)
                                }
                            }
                        }
                        // The whole list is replaced, so entries merged in earlier from the worker
                        // are gone until the worker merges again. The explicit refresh runs at
                        // once with the current purchases. The catalog change also reaches the
                        // combine in init.
                        marketplaceCatalog.value = dynamicList
                        refreshAvailableWorkspaces(purchasedWorkspaceIds.value)
                        Log.d(TAG, "Loaded ${dynamicList.size} marketplace items from Firestore real-time listener")
                    }
                }
        } catch (e: Exception) {
            Log.w(TAG, "Firestore real-time listener unavailable: ${e.message}", e)
        }

        // Fallback fetch of the workspace catalog from the worker endpoint
        coroutineScope.launch(Dispatchers.IO) {
            // This fetch runs on IO at the same time as the listener. Whichever result lands last
            // decides what the catalog holds.
            try {
                val workerUrl = URL("${serviceUrl("marketplace_url", "https://marketplace-worker.example")}/v1/marketplace/workspaces")
                val conn = workerUrl.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 8000
                conn.readTimeout = 10000

                // Any status other than 200 only closes the error stream. The catalog is not
                // touched and nothing is logged.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val jsonResponse = conn.inputStream.bufferedReader().use { it.readText() }
                    val jsonObj = JSONObject(jsonResponse)
                    // A response without a "workspaces" array is treated as empty, and an empty
                    // result is never merged below.
                    val jsonArr = jsonObj.optJSONArray("workspaces") ?: JSONArray()

                    val workerList = mutableListOf<UnifiedWorkspace>()
                    for (i in 0 until jsonArr.length()) {
                        val item = jsonArr.getJSONObject(i)
                        // The id is read from workspaceId first, then id, and optString gives ""
                        // when both are missing. Such items are skipped by the blank check. For
                        // example, {"id":"abc"} yields "abc".
                        val id = item.optString("workspaceId", item.optString("id"))
                        if (id.isNotBlank() && id != coreWorkspaceAdapter.workspace.id) {
                            // The tier is taken only from priceNgn. A missing price reads as 0 and
                            // goes through WorkspaceTier.fromPrice(0).
                            val priceNgn = item.optLong("priceNgn", 0L)
                            val dynamicTier = WorkspaceTier.fromPrice(priceNgn)

                            // Parse sample previews if provided
                            val samplePreviewIds = mutableListOf<String>()
                            val previewArr = item.optJSONArray("samplePreviewQuestionIds")
                            if (previewArr != null) {
                                for (j in 0 until previewArr.length()) {
                                    samplePreviewIds.add(previewArr.getString(j))
                                }
                            }

                            // Worker entries carry only these fields, and everything else takes
                            // UnifiedWorkspace's own defaults. The counts prefer totalQuestions
                            // and quizCount, which is the reverse of the order
                            // parseWorkspaceFromDoc uses.
                            workerList.add(
                                UnifiedWorkspace(
                                    id = id,
                                    title = item.optString("title", "Community Workspace"),
                                    description = item.optString("description", ""),
                                    authorId = item.optString("authorId", ""),
                                    authorName = item.optString("authorName", "Creator"),
                                    tier = dynamicTier,
                                    questionCount = item.optInt("totalQuestions", item.optInt("questionCount", 0)),
                                    documentCount = item.optInt("quizCount", item.optInt("documentCount", 0)),
                                    samplePreviewQuestionIds = samplePreviewIds
                                )
                            )
                        }
                    }
                    // An empty result never clears the catalog, so a failed or empty worker reply
                    // leaves the Firestore entries in place.
                    if (workerList.isNotEmpty()) {
                        // Catalog writes are done on the main thread, where Firestore snapshot
                        // callbacks are delivered by default. Worker entries are merged in; a
                        // later snapshot replaces the whole list.
                        withContext(Dispatchers.Main) {
                            mergeMarketplaceCatalog(this@WorkspaceCoordinator, workerList)
                        }
                    }
                } else conn.errorStream?.close()
            } catch (e: Exception) {
                // Any failure, including malformed JSON, is only logged at debug level and is not
                // reported to the user.
                Log.d(TAG, "Worker catalog fallback unreachable: ${e.message}")
            }
        }
    }

    /**
     * Loads the user's purchased workspace ids, saves them to preferences and refreshes the available list.
     */
    fun loadPurchasedWorkspaces() {
        // The stored set is read with the core id removed and written straight back. A stored
        // "core_precious" is therefore removed from prefs for good: {core_precious, ws_a} is saved
        // as {ws_a}.
        val purchasedSet = getInitialPurchasedWorkspaceIds().toMutableSet()
        marketplacePrefs.edit().putStringSet("purchased_ids", purchasedSet).apply()
        purchasedWorkspaceIds.value = purchasedSet

        refreshAvailableWorkspaces(purchasedSet)
    }

    /**
     * Reconstructs [availableWorkspaces] combining the Core, Personal, and Marketplace items.
     */
    fun refreshAvailableWorkspaces(
        purchasedIds: Set<String> = purchasedWorkspaceIds.value,
        cloudDocCount: Int = 0
    ) {
        // Collect all combined materials (core and workspace imported)
        val allMats = try {
            // This reads the flow's current value and does not collect it. The try covers a
            // provider that is not ready, which happens when this runs during construction.
            getAllMaterialsCombined().value
        } catch (e: Exception) {
            emptyList()
        }

        // 1. Calculate Master Core WS (PreciousCore)
        val coreMats = allMats.filter { it.source == LibrarySource.CORE }
        // The core workspace counts are fixed numbers here and do not depend on the materials read
        // above.
        val dynamicCoreWorkspace = CoreWorkspaceAdapter.createCoreWorkspace(
            questionCount = 15000,
            flashcardCount = 0,
            documentCount = 150
        )

        // 2. Calculate Personal Workspace (CustomSubjects)
        val userMats = allMats.filter { it.source == LibrarySource.WORKSPACE }
        // Personal counts come from materials whose source is WORKSPACE. For example, two such
        // materials with 10 and 5 questions give questionCount 15 and documentCount 2. The
        // subjects are the current custom subject list.
        val dynamicPersonalWorkspace = CoreWorkspaceAdapter.createPersonalWorkspace(
            questionCount = userMats.sumOf { it.questionCount },
            documentCount = userMats.size,
            subjects = _customSubjects.value
        )

        // 3. Combine together
        val combinedList = mutableListOf<UnifiedWorkspace>()
        // The core workspace is always first, so activeWorkspace's fallback to the list's first
        // entry lands on it.
        combinedList.add(dynamicCoreWorkspace)
        combinedList.add(dynamicPersonalWorkspace)

        // 4. Add marketplace items the user purchased or authored
        val currentUid = try {
            // The uid is null when signed out or when reading the auth state throws. A null uid
            // means nothing counts as authored by this user.
            identityCoordinator.userAuthState.value.user?.uid
        } catch (e: Throwable) {
            null
        }
        for (ws in marketplaceCatalog.value) {
            // An entry counts as owned if it is in the purchased ids or was authored by the
            // current non-blank uid. For example, with uid "u1", an unpurchased entry whose
            // authorId is "u1" is included.
            val isPurchased = purchasedIds.contains(ws.id) || (currentUid?.isNotBlank() == true && ws.authorId == currentUid)
            // The two built-in ids are already in the list as the rebuilt core and personal
            // entries, so catalog copies of them are skipped. The none check keeps one entry per
            // id.
            if (isPurchased && ws.id != "core_precious" && ws.id != "user_vault_personal") {
                if (combinedList.none { it.id == ws.id }) {
                    combinedList.add(ws)
                }
            }
        }

        // The list is replaced in full, so anything selectWorkspace appended that failed these
        // checks is dropped here.
        availableWorkspaces.value = combinedList
    }

    /**
     * Re-evaluates whether a specific workspace is owned by the current user.
     */
    fun isWorkspacePurchased(workspaceId: String): Boolean {
        // The personal vault has no purchase record. Access follows eligibility alone.
        if (workspaceId == "user_vault_personal") {
            return isGoogleWorkspaceEligible.value
        }

        // The core workspace is decided by the device access flag only. The registry never holds
        // its id, because getInitialPurchasedWorkspaceIds removes it.
        val isFreeTier = workspaceId == "core_precious"
        if (isFreeTier) {
            return identityCoordinator.userAuthState.value.access.hasWorkspaceZeroOnThisDevice
        }

        val currentUid = try {
            identityCoordinator.userAuthState.value.user?.uid
        } catch (e: Throwable) {
            null
        }
        val ws = try {
            marketplaceCatalog.value.find { it.id == workspaceId }
        } catch (e: Throwable) {
            null
        }

        // 1. Guard: Creator owns all their published work
        if (ws != null && currentUid?.isNotBlank() == true && ws.authorId == currentUid) {
            // The authorship check needs the workspace to be present in marketplaceCatalog. A
            // self-authored workspace missing from the catalog counts only if it is also in the
            // registry.
            return true
        }

        // 2. Purchase registry
        return try {
            purchasedWorkspaceIds.value.contains(workspaceId)
        } catch (e: Throwable) {
            false
        }
    }

    // --- Action Methods ---

    fun purchaseWorkspace(workspaceId: String, onComplete: (Boolean) -> Unit) {
        // The target is looked up in the catalog first, then in the available list. It is only
        // needed to decide whether a deck import runs and to label its progress.
        val targetWs = marketplaceCatalog.value.find { it.id == workspaceId }
            ?: availableWorkspaces.value.find { it.id == workspaceId }

        // Nothing is recorded for the core workspace. The callback reports whether the device
        // access flag is already set.
        if (workspaceId == "core_precious") {
            refreshAvailableWorkspaces(purchasedWorkspaceIds.value)
            onComplete(isWorkspacePurchased(workspaceId))
            return
        }

        // The registry is saved before any import starts. Ownership therefore holds even if the
        // download or import later fails, and selectWorkspace in the completion passes its check.
        val currentPurchased = purchasedWorkspaceIds.value.toMutableSet()
        currentPurchased.add(workspaceId)
        marketplacePrefs.edit().putStringSet("purchased_ids", currentPurchased).apply()
        purchasedWorkspaceIds.value = currentPurchased

        // When the workspace is known, its deck is imported and progress is published. While the
        // import runs, the progress stays at 0.5 with each stage text. The final state is 1 on
        // success or 0 on failure, and an error message is set only on failure. When the workspace
        // is unknown, no import runs and the callback reports true after the rebuild.
        if (targetWs != null) {
            // The deck is downloaded and imported (official decks from the worker), its steps and
            // message shown as the installation progress. Once done, refresh the list and switch
            // to the newly bought workspace
            coroutineScope.launch {
                unlockAndImportWorkspaceDeck(workspaceId, targetWs.isOfficial, onProgress = { stage ->
                    streamIngestionProgress.value = StreamIngestionProgress(workspaceId, targetWs.title, stage, 0.5f)
                }) { success, message ->
                    streamIngestionProgress.value = StreamIngestionProgress(workspaceId, targetWs.title, message,
                        if (success) 1f else 0f, isComplete = success, errorMessage = message.takeUnless { success })
                    // The list is rebuilt with the updated set before the workspace is looked up.
                    // The selected entry is therefore the rebuilt one when the workspace is in the
                    // catalog, and targetWs when it is not.
                    refreshAvailableWorkspaces(currentPurchased)
                    val purchasedWs = availableWorkspaces.value.find { it.id == workspaceId } ?: targetWs
                    selectWorkspace(purchasedWs)
                    onComplete(success)
                }
            }
        } else {
            refreshAvailableWorkspaces(currentPurchased)
            onComplete(true)
        }
    }

    /**
     * Completely delete a synced workspace: removes Room data, user library entry, Drive flashcards and local files.
     */
    fun deleteWorkspace(workspaceId: String, onComplete: ((Boolean) -> Unit)? = null) {
        // The two built-in ids are refused straight away, on the caller's thread, with false and
        // no background work.
        if (workspaceId == "core_precious" || workspaceId == "user_vault_personal") {
            // Built-in workspaces cannot be deleted
            onComplete?.invoke(false)
            return
        }
        // Steps 3 to 5 each catch their own errors, so a Firestore, Drive or file failure does not
        // stop the steps after it. If the Room deletion or the prefs update throws, nothing after
        // it runs and false is reported on Main.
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
            // The Firestore arrayRemove is started but not awaited. Its failure after dispatch is
            // neither logged nor reported.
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
                // If the Drive token cannot be fetched it becomes null, and step 4 is then skipped
                // without a log line.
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
                // Local files for a workspace are kept under
                // filesDir/workspace_cache/<workspaceId>, and the whole directory is removed.
                val wsDir = application.filesDir.resolve("workspace_cache").resolve(workspaceId)
                if (wsDir.exists()) wsDir.deleteRecursively()
            } catch (e: Throwable) {
                android.util.Log.w("WorkspaceCoordinator", "Could not clean local workspace files: ${e.message}")
            }
            // 6. Update UI state
            kotlinx.coroutines.withContext(Dispatchers.Main) {
                // The filter also removes an entry that refresh kept because the current user
                // authored it. A later rebuild, such as the one the purchasedWorkspaceIds change
                // triggers, can add that entry back while it stays in the catalog.
                refreshAvailableWorkspaces(current)
                val newList = availableWorkspaces.value.filter { it.id != workspaceId }
                availableWorkspaces.value = newList
                finishWorkspaceDeletion(this@WorkspaceCoordinator, current, workspaceId, onComplete)
            }
        } catch (e: Exception) {
            android.util.Log.e("WorkspaceCoordinator", "Error deleting workspace $workspaceId", e)
            kotlinx.coroutines.withContext(Dispatchers.Main) {
                onComplete?.invoke(false)
            }
        }
    }}

    /**
     * Decrypts and unpacks a .meddeck archive and stores its questions and flashcards
     * under the given workspace, publishing progress states along the way.
     * Without [customInputStream], a sample deck is built and encrypted for the workspace.
     */
    fun ingestPurchasedMeddeck(
        workspace: UnifiedWorkspace,
        customInputStream: java.io.InputStream? = null,
        onComplete: (success: Boolean) -> Unit
    ) {
        // Progress is published at 0.15, 0.5, 0.85 and 1.0 as the steps pass. Any exception moves
        // it to a failed state at 0 and reports false on Main.
        coroutineScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                // 1. Signal downloading status
                streamIngestionProgress.value = StreamIngestionProgress(
                    workspaceId = workspace.id,
                    workspaceTitle = workspace.title,
                    stage = "Connecting to Secure Stream...",
                    progress = 0.15f
                )

                // A supplied stream is used as it is. Without one, a sample deck is built,
                // encrypted and read back, so both cases take the same unpack path.
                val actualInputStream = if (customInputStream != null) {
                    customInputStream
                } else {
                    // 2. Build a sample deck payload and encrypt it with the workspace key
                    val simulatedJsonPayload = org.json.JSONObject().apply {
                        put("workspaceId", workspace.id)
                        put("title", workspace.title)
                        put("description", workspace.description)
                        put("materials", org.json.JSONArray())
                        
                        // A workspace with no subjects gets two default subject names, so the
                        // sample always has at least one subject to loop over.
                        val subjects = if (workspace.subjects.isNotEmpty()) {
                            workspace.subjects
                        } else {
                            listOf("Clinical Core", "Board Essentials")
                        }
                        
                        val qArr = org.json.JSONArray()
                        subjects.forEachIndexed { subIdx, subName ->
                            val qCountForInitialSchema = if (workspace.questionCount > 0) {
                                // Each subject gets min(questionCount / subjectCount, 25)
                                // questions, or 12 when questionCount is 0 or less. For example,
                                // 100 questions over 3 subjects gives 33, capped to 25; 40 over 3
                                // gives 13; 2 over 3 gives 0, so the loop below adds none. max(…,
                                // 1) only guards the division.
                                kotlin.math.min(workspace.questionCount / kotlin.math.max(subjects.size, 1), 25)
                            } else 12
                            for (qIdx in 1..qCountForInitialSchema) {
                                qArr.put(org.json.JSONObject().apply {
                                    put("materialName", "${workspace.title} - $subName")
                                    // The id is subIdx * 100 + qIdx, so subject 0 uses ids 1 to 25
                                    // and subject 1 uses 101 to 125. Because qIdx never exceeds
                                    // 25, ids never collide across subjects.
                                    put("id", subIdx * 100 + qIdx)
                                    // Even-numbered questions are vignettes and odd-numbered ones
                                    // are recall.
                                    put("type", if (qIdx % 2 == 0) "vignette" else "recall")
                                    put("question", "[$subName] A 45-year-old patient presents with clinical signs relating to $subName. What is the standard evidence-based management step?")
                                    put("optionA", "Immediate fluid resuscitation and baseline investigation panel")
                                    put("optionB", "High-dose corticosteroid therapy with observation")
                                    put("optionC", "Surgical exploratory laparotomy")
                                    put("optionD", "Empiric broad-spectrum antibiotic therapy only")
                                    put("correctOption", "A")
                                    put("answer", "Immediate fluid resuscitation and baseline investigation panel")
                                    put("explanation", "Stabilization and initial diagnostic stratification represent standard clinical practice before definitive intervention.")
                                    put("tagsJson", org.json.JSONArray(listOf(subName, "management")).toString())
                                })
                            }
                        }
                        put("questions", qArr)
                        
                        val fArr = org.json.JSONArray()
                        subjects.forEach { subName ->
                            for (fIdx in 1..5) {
                                fArr.put(org.json.JSONObject().apply {
                                    put("id", java.util.UUID.randomUUID().toString())
                                    put("deckName", subName)
                                    put("frontText", "[$subName High-Yield] Key diagnostic feature for specialty case #$fIdx?")
                                    put("backText", "Diagnostic standard: Evaluate clinical presentation alongside verified lab and radiological criteria.")
                                    put("tagsJson", org.json.JSONArray(listOf(subName)).toString())
                                })
                            }
                        }
                        put("flashcards", fArr)
                    }
                    
                    // The JSON is rendered with an indent of 2 and encoded as UTF-8 before
                    // compression and encryption.
                    val plainBytes = simulatedJsonPayload.toString(2).toByteArray(Charsets.UTF_8)
                    val sourceStream = java.io.ByteArrayInputStream(plainBytes)
                    val cipherOut = java.io.ByteArrayOutputStream()
                    // The key comes from deriveKey with the workspace id. The encrypted bytes are
                    // wrapped as the input stream that unpackMedDeckArchive reads below.
                    val sessionKey = com.example.workspace.storage.MedDeckStreamingEngine.deriveKey(workspace.id)
                    
                    com.example.workspace.storage.MedDeckStreamingEngine.streamCompressAndEncrypt(
                        plainInputStream = sourceStream,
                        encryptedOutputStream = cipherOut,
                        key = sessionKey
                    )
                    
                    java.io.ByteArrayInputStream(cipherOut.toByteArray())
                }

                // 3. Signal decryption status
                streamIngestionProgress.value = StreamIngestionProgress(
                    workspaceId = workspace.id,
                    workspaceTitle = workspace.title,
                    stage = "Decrypting AES-256-GCM in 8KB Stream...",
                    progress = 0.50f
                )

                // 4. Decrypt and unpack the archive
                val unpackedDeck = com.example.workspace.storage.MedDeckStreamingEngine.unpackMedDeckArchive(
                    encryptedInputStream = actualInputStream,
                    workspaceId = workspace.id
                )

                // 5. Write unpacked questions and flashcards to the database
                streamIngestionProgress.value = StreamIngestionProgress(
                    workspaceId = workspace.id,
                    workspaceTitle = workspace.title,
                    stage = "Ingesting ${unpackedDeck.questions.size} Questions & ${unpackedDeck.flashcards.size} Flashcards...",
                    progress = 0.85f
                )

                // Set target workspace IDs 
                val targetQuestions = unpackedDeck.questions.map { q ->
                    q.copy(workspaceId = workspace.id) // Inject proper workspace key
                }
                // Every question and card is stamped with this workspace's id, whatever id the
                // archive held, so they are stored under the workspace being ingested.
                quizDao.insertWorkspaceQuestions(targetQuestions)

                val targetCards = unpackedDeck.flashcards.map { f ->
                    f.copy(workspaceId = workspace.id) // Inject proper workspace key
                }
                quizDao.insertFlashcards(targetCards)

                // 6. Report 100% completion
                streamIngestionProgress.value = StreamIngestionProgress(
                    workspaceId = workspace.id,
                    workspaceTitle = workspace.title,
                    stage = "Ingestion Complete! Ready for Offline Study.",
                    progress = 1.0f,
                    isComplete = true
                )

                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    onComplete(true)
                }
            } catch (e: Exception) {
                // The failure state keeps the workspace id and title, so the UI can say which
                // ingestion failed. The message falls back to a fixed text when the exception has
                // none.
                Log.e("WorkspaceCoordinator", "Error during .meddeck stream ingestion", e)
                streamIngestionProgress.value = StreamIngestionProgress(
                    workspaceId = workspace.id,
                    workspaceTitle = workspace.title,
                    stage = "Ingestion Failed",
                    progress = 0.0f,
                    isComplete = false,
                    errorMessage = e.localizedMessage ?: "Unknown streaming error"
                )
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    onComplete(false)
                }
            }
        }
    }

    /**
     * Setting the value to null clears the progress UI. Any later ingestion or purchase publishes
     * a new state.
     */
    fun dismissIngestionProgress() {
        streamIngestionProgress.value = null
    }

    /**
     * Adds an inaccuracy flag to a marketplace workspace. Official workspaces cannot be flagged;
     * from the third flag on, the report is confirmed as quarantining the workspace.
     */
    fun reportWorkspaceInaccuracy(
        workspaceId: String,
        reason: String,
        details: String,
        onComplete: (success: Boolean, message: String) -> Unit
    ) {
        // The change is made on a copy of the catalog, which then replaces the StateFlow value so
        // collectors see a new list.
        val currentList = marketplaceCatalog.value.toMutableList()
        val idx = currentList.indexOfFirst { it.id == workspaceId }
        if (idx != -1) {
            val ws = currentList[idx]
            // Refusal uses three tests: the isOfficial flag, one fixed id, and any id starting
            // with "core_". A refused flag changes neither the catalog nor the prefs.
            if (ws.isOfficial || workspaceId == "official_precious_deck" || workspaceId.startsWith("core_")) {
                onComplete(false, "The Precious Official Flagship Workspace is verified and maintained by the medical faculty and cannot be flagged.")
                return
            }

            // The catalog count and the prefs counter "flags_<id>" are incremented separately. For
            // example, a catalog entry at 2 flags becomes 3 and gets the quarantine message, while
            // the prefs counter counts only reports made on this device. The next Firestore
            // snapshot rebuilds the entry from its document, replacing this count.
            val newFlagCount = ws.flagCount + 1
            val updatedWs = ws.copy(flagCount = newFlagCount)
            currentList[idx] = updatedWs
            marketplaceCatalog.value = currentList

            // Also count the flag in prefs
            val prefFlagCount = marketplacePrefs.getInt("flags_$workspaceId", 0) + 1
            marketplacePrefs.edit().putInt("flags_$workspaceId", prefFlagCount).apply()

            // Reaching 3 flags changes only the message returned here. The quarantine state itself
            // is decided by whatever reads flagCount, such as CreatorListingContract at publish
            // time.
            if (newFlagCount >= 3) {
                onComplete(true, "Report recorded. Workspace has reached 3 flags and is now quarantined from the marketplace under clinical review.")
            } else {
                onComplete(true, "Inaccuracy report submitted to the medical review committee ($newFlagCount/3 flags).")
            }
        } else {
            onComplete(false, "Workspace not found.")
        }
    }

    /**
     * Records a creator's clinical accuracy appeal with its citations and rationale,
     * and resets the workspace's flag count to 0.
     */
    fun submitCreatorAppeal(
        workspaceId: String,
        citations: String,
        clinicalRationale: String,
        onComplete: (success: Boolean, message: String) -> Unit
    ) {
        // The reset applies to the in-memory catalog entry and to the prefs counter. The
        // citations, rationale and time are kept in marketplacePrefs on this device. A later
        // snapshot restores the document's flagCount.
        val currentList = marketplaceCatalog.value.toMutableList()
        val idx = currentList.indexOfFirst { it.id == workspaceId }
        if (idx != -1) {
            val ws = currentList[idx]
            val updatedWs = ws.copy(flagCount = 0) // Reset to 0 to unquarantine the workspace
            currentList[idx] = updatedWs
            marketplaceCatalog.value = currentList
            
            // Store appeal log in prefs
            marketplacePrefs.edit()
                .putInt("flags_$workspaceId", 0)
                .putString("appeal_${workspaceId}_citations", citations)
                .putString("appeal_${workspaceId}_rationale", clinicalRationale)
                .putLong("appeal_${workspaceId}_timestamp", System.currentTimeMillis())
                .apply()

            onComplete(true, "Clinical accuracy appeal submitted! Your deck has been unquarantined pending review.")
        } else {
            onComplete(false, "Workspace not found.")
        }
    }

    /**
     * The blocking HTTP call runs on IO, so callers can use this from the main thread.
     */
    suspend fun resolveNigerianBankAccount(bankCode: String, accountNumber: String): Result<String> = withContext(Dispatchers.IO) {
        resolveNigerianBankAccountRequest(bankCode, accountNumber)
    }

    // Asks the creator API for the name on the account; a missing name or an error status fails.
    private fun resolveNigerianBankAccountRequest(bankCode: String, accountNumber: String): Result<String> = try {
        // Both values are trimmed and URL-encoded as form values before being placed in the query.
        val query = "account_number=${java.net.URLEncoder.encode(accountNumber.trim(), "UTF-8")}&bank_code=${java.net.URLEncoder.encode(bankCode.trim(), "UTF-8")}"
        val conn = URL("${serviceUrl("creator_url", "https://creator-api.example")}/api/creator/resolve-account?$query").openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        val code = conn.responseCode
        // The body is read from inputStream on a 2xx status and from errorStream otherwise. A null
        // error stream leaves body null, which is treated as "{}" below.
        val body = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        val resJson = JSONObject(body?.takeIf { it.isNotBlank() } ?: "{}")
        val accountName = resJson.optString("account_name")
        // Success needs both a 2xx status and a non-blank account_name. A 200 reply without
        // account_name fails with the server's message, or the default text when there is none.
        if (code in 200..299 && accountName.isNotBlank()) Result.success(accountName)
        else Result.failure(Exception(resJson.optString("message", "Could not resolve the bank account.")))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * A signed-out user sends an empty uid and email. The request is a JSON POST and the answer is
     * read from the input or error stream by status.
     */
    suspend fun createAndLinkPaystackSubaccount(
        bankName: String,
        bankCode: String,
        accountNumber: String,
        accountName: String
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val backendUrl = "${serviceUrl("creator_url", "https://creator-api.example")}/api/creator/subaccount"
            val user = identityCoordinator.userAuthState.value.user
            val uid = user?.uid ?: ""
            val email = user?.email ?: ""

            val bodyJson = JSONObject().apply {
                put("account_number", accountNumber.trim())
                put("bank_code", bankCode.trim())
                put("bank_name", bankName.trim())
                put("account_name", accountName.trim())
                put("uid", uid)
                put("email", email)
                put("percentage_charge", 25.0)
            }

            val url = URL(backendUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")

            conn.outputStream.use { os ->
                val inputBytes = bodyJson.toString().toByteArray(Charsets.UTF_8)
                os.write(inputBytes)
            }

            val code = conn.responseCode
            val responseStream = if (code in 200..299) conn.inputStream else conn.errorStream
            val responseText = responseStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            // An empty response, for example when the error stream is null, makes JSONObject
            // throw. The catch below then returns that exception as the failure.
            val resJson = JSONObject(responseText)
            val success = resJson.optBoolean("success", false)

            // Either a success flag in the body or a 2xx status is enough to continue, but a
            // non-blank subaccount_code is still required for a successful result.
            if (success || code in 200..299) {
                val subCode = resJson.optString("subaccount_code")
                // The server's account_name is preferred over the name passed in. That verified
                // name is what gets saved and shown.
                val verifiedName = resJson.optString("account_name", accountName)
                
                if (subCode.isNotBlank()) {
                    // The details are saved before the success result is returned, so the payout
                    // flows are already updated when the caller resumes.
                    saveCreatorPaystackAccount(bankName, accountNumber, verifiedName, subCode)
                    return@withContext Result.success(subCode)
                } else {
                    val msg = resJson.optString("message", "Failed to create Paystack subaccount.")
                    return@withContext Result.failure(Exception(msg))
                }
            } else {
                val msg = resJson.optString("message", "Failed to create Paystack subaccount.")
                return@withContext Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Log.e("WorkspaceCoordinator", "Error creating subaccount", e)
            return@withContext Result.failure(e)
        }
    }

    /**
     * The flows are updated first, so the UI sees the new values at once. The prefs are then
     * written with apply, which stores them asynchronously.
     */
    fun saveCreatorPaystackAccount(bankName: String, accountNumber: String, accountName: String, subaccountCode: String) {
        creatorBankName.value = bankName
        creatorAccountNumber.value = accountNumber
        creatorAccountName.value = accountName
        creatorSubaccountCode.value = subaccountCode

        marketplacePrefs.edit()
            .putString("creator_bank_name", bankName)
            .putString("creator_account_number", accountNumber)
            .putString("creator_account_name", accountName)
            .putString("creator_subaccount_code", subaccountCode)
            .apply()
    }

    fun setCreatorDmcaAccepted(accepted: Boolean) {
        creatorDmcaAccepted.value = accepted
        marketplacePrefs.edit().putBoolean("creator_dmca_accepted", accepted).apply()
    }

    // Publishes a workspace as a marketplace listing: checks the creator's
    // eligibility state, then gathers questions and materials, runs the
    // originality check, uploads the bundle and mirrors the listing to Firestore.
    fun publishWorkspaceListing(
        workspace: UnifiedWorkspace,
        onComplete: (Boolean, String) -> Unit
    ) {
        // A signed-out user is evaluated under the fixed creator id "creator_anonymous".
        val currentUid = identityCoordinator.userAuthState.value.user?.uid ?: "creator_anonymous"
        val contract = CreatorListingContract(
            workspaceId = workspace.id,
            creatorId = currentUid,
            hasAcceptedDmcaTerms = creatorDmcaAccepted.value,
            isSubscriptionActive = isGoogleWorkspaceEligible.value,
            flagCount = workspace.flagCount
        )

        // The contract's evaluated state decides whether publishing goes ahead. Only ACTIVE starts
        // the upload, and any other state gets an immediate failure message without network work.
        when (val evalState = contract.evaluateState()) {
            MarketplaceListingState.DRAFT -> {
                onComplete(false, "You must accept the DMCA & Medical Copyright Declaration before listing.")
            }
            MarketplaceListingState.SUBSCRIPTION_LAPSED -> {
                onComplete(false, "An active Cloud Workspace Subscription is required to publish marketplace decks.")
            }
            MarketplaceListingState.UNDER_REVIEW -> {
                onComplete(false, "Workspace is currently under quarantine or moderation review.")
            }
            MarketplaceListingState.ACTIVE -> {
                // Proceed with network sync
                coroutineScope.launch(Dispatchers.IO) {
                    try {

                        // Questions are gathered from several places: ones linked to the
                        // workspace, ones in its linked materials, and ones whose material is
                        // named after the workspace title or id. If no materials are linked, they
                        // are picked from all workspace materials. The personal vault takes every
                        // material. A workspace with subjects matches them case-insensitively, for
                        // example "Cardio" matches "cardio". If that finds nothing, or there are
                        // no subjects, materials named or subjected after the title are used.
                        val allDirectQuestions = repository.getWorkspaceQuestionsByWorkspace(workspace.id)

                        var allForgedMaterials = repository.getWorkspaceMaterialsByWorkspace(workspace.id)

                        if (allForgedMaterials.isEmpty()) {
                            val allMaterials = repository.getAllWorkspaceMaterials()

                            allForgedMaterials = when {
                                workspace.id == "user_vault_personal" -> {
                                    allMaterials
                                }
                                workspace.subjects.isNotEmpty() -> {
                                    val filtered = allMaterials.filter { material ->
                                        workspace.subjects.any { subject ->
                                            subject.equals(material.subject, ignoreCase = true)
                                        }
                                    }
                                    if (filtered.isNotEmpty()) filtered
                                    else allMaterials.filter {
                                        it.materialName.equals(workspace.title, ignoreCase = true) ||
                                                it.subject.equals(workspace.title, ignoreCase = true)
                                    }
                                }
                                else -> {
                                    allMaterials.filter {
                                        it.materialName.equals(workspace.title, ignoreCase = true) ||
                                                it.subject.equals(workspace.title, ignoreCase = true)
                                    }
                                }
                            }
                        }

                        val allQuestionsByMaterials = if (allForgedMaterials.isNotEmpty()) {
                            val materialNames = allForgedMaterials.map { it.materialName }
                            repository.getWorkspaceQuestionsForMaterials(materialNames)
                        } else emptyList()

                        val allQuestionsByTitle = repository.getWorkspaceQuestionsForMaterial(workspace.title)
                        val allQuestionsById = repository.getWorkspaceQuestionsForMaterial(workspace.id)

                        // The four sources are joined in order and deduplicated by id, keeping the
                        // first. Two questions that share an id count once, and the one from the
                        // workspace itself is preferred.
                        val allWorkspaceQuestions = (allDirectQuestions + allQuestionsByMaterials + allQuestionsByTitle + allQuestionsById)
                            .distinctBy { it.id }

                        // When no materials were found, they are recovered from the gathered
                        // questions by case-insensitive material name.
                        val validForgedMaterials = if (allForgedMaterials.isNotEmpty()) {
                            allForgedMaterials
                        } else {
                            repository.getAllWorkspaceMaterials().filter { forgedMat ->
                                allWorkspaceQuestions.any { q ->
                                    q.materialName.equals(forgedMat.materialName, ignoreCase = true)
                                }
                            }
                        }

                        // Run the originality check before uploading to R2
                        val localCoreQuestions = quizDao.getAllQuestions()
                        // A violation calls back with its reason on Main and ends the coroutine.
                        // Nothing is uploaded and nothing is mirrored to Firestore.
                        when (val plagiarismCheck = AntiPlagiarismEngine.verifyContentOriginality(
                            candidateQuestions = allWorkspaceQuestions,
                            candidateMaterials = validForgedMaterials,
                            referenceCoreQuestions = localCoreQuestions
                        )) {
                            is AntiPlagiarismEngine.PlagiarismVerificationResult.Violation -> {
                                withContext(Dispatchers.Main) {
                                    showPlagiarismViolation(onComplete, plagiarismCheck)
                                }
                                return@launch // Halt upload immediately
                            }
                            else -> {
                                // Compliant! Proceed with sync
                            }
                        }

                        // Extract sample question IDs for universal previewing (first 5 questions)
                        val samplePreviewIds = allWorkspaceQuestions.take(5).map { it.id.toString() }

                        val quizzesJson = org.json.JSONArray()
                        // Questions are grouped by material name, and each group becomes one quiz
                        // object. quizCount is therefore the number of distinct material names,
                        // not the number of materials found.
                        val groupedQuestionsMap = allWorkspaceQuestions.groupBy { it.materialName }

                        for ((materialName, questions) in groupedQuestionsMap) {
                            val questionsArray = org.json.JSONArray().apply {
                                questions.forEach { q ->
                                    val qObj = org.json.JSONObject().apply {
                                        put("id", q.id)
                                        put("materialName", q.materialName)
                                        put("question", q.question)
                                        put("optionA", q.optionA)
                                        put("optionB", q.optionB)
                                        put("optionC", q.optionC)
                                        put("optionD", q.optionD)
                                        put("correctOption", q.correctOption)
                                        put("answer", q.answer)
                                        put("explanation", q.explanation)
                                    }
                                    put(qObj)
                                }
                            }
                            val quizObj = org.json.JSONObject().apply {
                                put("material_name", materialName)
                                put("question_count", questions.size)
                                put("questions", questionsArray)
                            }
                            quizzesJson.put(quizObj)
                        }

                        // Counts are recomputed from what was gathered. Subjects come from the
                        // materials, distinct and non-blank, only when the workspace has none of
                        // its own.
                        val updatedWorkspace = workspace.copy(
                            questionCount = allWorkspaceQuestions.size,
                            documentCount = validForgedMaterials.size,
                            samplePreviewQuestionIds = samplePreviewIds,
                            subjects = if (workspace.subjects.isEmpty()) {
                                validForgedMaterials.map { it.subject }.distinct().filter { it.isNotBlank() }
                            } else {
                                workspace.subjects
                            }
                        )

                        var successStatus = false
                        // Endpoint failures are caught and only logged here. The Firestore mirror
                        // still runs after a timeout or an error status; the caller is told it failed.
                        try {
                            val endpointUrl = "${serviceUrl("publisher_url", "https://marketplace-publisher.example")}/v1/marketplace/workspaces/${workspace.id}/publish"
                            val connection = java.net.URL(endpointUrl).openConnection() as java.net.HttpURLConnection
                            connection.requestMethod = "POST"
                            connection.connectTimeout = 15000
                            connection.readTimeout = 20000
                            connection.doOutput = true
                            connection.setRequestProperty("Content-Type", "application/json")

                            val payload = org.json.JSONObject().apply {
                                put("workspaceId", updatedWorkspace.id)
                                put("title", updatedWorkspace.title)
                                // Only the tier's price is sent. The worker catalog fetch derives
                                // the tier back from priceNgn.
                                put("priceNgn", updatedWorkspace.tier.priceNgn)
                                put("authorName", updatedWorkspace.authorName)
                                put("totalQuestions", allWorkspaceQuestions.size)
                                put("quizCount", quizzesJson.length())
                                put("quizzes", quizzesJson)
                                put("samplePreviewQuestionIds", org.json.JSONArray(samplePreviewIds))
                            }

                            connection.outputStream.bufferedWriter().use { writer ->
                                writer.write(payload.toString())
                            }

                            val r2ResponseCode = connection.responseCode
                            // successStatus becomes true only for a 2xx status. A thrown exception
                            // leaves it false.
                            successStatus = r2ResponseCode in 200..299
                            android.util.Log.i("WorkspaceCoordinator", "Published workspace ${updatedWorkspace.id} with ${allWorkspaceQuestions.size} questions across ${quizzesJson.length()} quizzes to R2: HTTP $r2ResponseCode")
                        } catch (workerEx: Exception) {
                            android.util.Log.w("WorkspaceCoordinator", "Worker publish endpoint notice: ${workerEx.message}")
                        }

                        // Also mirror to Firestore marketplace_workspaces collection
                        try {
                            // Both spellings of the price, question count and document count are
                            // written. This lets parseWorkspaceFromDoc and the worker reader each
                            // find their preferred key. Null text fields are stored as "", and
                            // merge keeps any fields not listed here.
                            val docData = hashMapOf<String, Any?>(
                                "id" to updatedWorkspace.id,
                                "title" to updatedWorkspace.title,
                                "description" to updatedWorkspace.description,
                                "authorId" to updatedWorkspace.authorId,
                                "authorName" to updatedWorkspace.authorName,
                                "authorBio" to (updatedWorkspace.authorBio ?: ""),
                                "tier" to updatedWorkspace.tier.name,
                                "tierPrice" to updatedWorkspace.tier.priceNgn,
                                "priceNgn" to updatedWorkspace.tier.priceNgn,
                                "isOfficial" to updatedWorkspace.isOfficial,
                                "version" to updatedWorkspace.version,
                                "questionCount" to updatedWorkspace.questionCount,
                                "totalQuestions" to updatedWorkspace.questionCount,
                                "flashcardCount" to updatedWorkspace.flashcardCount,
                                "documentCount" to updatedWorkspace.documentCount,
                                "quizCount" to updatedWorkspace.documentCount,
                                "samplePreviewQuestionIds" to updatedWorkspace.samplePreviewQuestionIds,
                                "subjects" to updatedWorkspace.subjects,
                                "paymentLink" to (updatedWorkspace.paymentLink ?: ""),
                                "downloadUrl" to (updatedWorkspace.downloadUrl ?: ""),
                                "checksumMd5" to (updatedWorkspace.checksumMd5 ?: ""),
                                "isPaused" to updatedWorkspace.isPaused,
                                "flagCount" to updatedWorkspace.flagCount,
                                "createdAtEpoch" to updatedWorkspace.createdAtEpoch,
                                "updatedAtEpoch" to System.currentTimeMillis()
                            )
                            com.google.firebase.firestore.FirebaseFirestore.getInstance()
                                .collection("marketplace_workspaces")
                                .document(updatedWorkspace.id)
                                .set(docData, com.google.firebase.firestore.SetOptions.merge())
                                .addOnSuccessListener {
                                    android.util.Log.i("WorkspaceCoordinator", "Successfully mirrored ${updatedWorkspace.id} to Firestore marketplace_workspaces")
                                }
                                .addOnFailureListener { firestoreError ->
                                    android.util.Log.w("WorkspaceCoordinator", "Firestore marketplace mirror failure", firestoreError)
                                }
                        } catch (ex: Exception) {
                            android.util.Log.w("WorkspaceCoordinator", "Firestore mirror exception: ${ex.message}")
                        }

                        withContext(Dispatchers.Main) {
                            // The outcome depends only on the worker status. The Firestore mirror
                            // is not awaited and does not change what is reported.
                            if (successStatus) notifyPublished(updatedWorkspace, onComplete, allWorkspaceQuestions, quizzesJson)
                            else onComplete(false, "'${updatedWorkspace.title}' could not be uploaded to the marketplace.")
                        }
                    } catch (e: Exception) {
                        // Errors here come before the worker call, for example from the repository
                        // or from building the JSON. The workspace is then kept with at least one
                        // question: a count of 0 becomes 1, so the fallback entry never shows zero
                        // questions.
                        android.util.Log.e("WorkspaceCoordinator", "Error publishing to R2, saving locally", e)
                        val updatedWorkspace = workspace.copy(
                            questionCount = if (workspace.questionCount > 0) workspace.questionCount else 1
                        )
                        withContext(Dispatchers.Main) {
                            notifyFallback(updatedWorkspace, onComplete, e)
                        }
                    }
                }
            }
            else -> {
                onComplete(false, "Unable to publish listing in state: $evalState")
            }
        }
    }

    private fun showPlagiarismViolation(
        onComplete: (Boolean, String) -> Unit,
        violation: AntiPlagiarismEngine.PlagiarismVerificationResult.Violation
    ) = onComplete(false, violation.reason)

    // The published listing replaces any catalog entry with its id.
    private fun notifyPublished(
        workspace: UnifiedWorkspace,
        onComplete: (Boolean, String) -> Unit,
        questions: List<com.example.data.WorkspaceQuestion>,
        quizzes: JSONArray
    ) {
        // Any entry with the same id is removed and the new one is appended, so a republished
        // workspace moves to the end of the catalog. The next Firestore snapshot rebuilds the list
        // from documents.
        marketplaceCatalog.value = marketplaceCatalog.value.filter { it.id != workspace.id } + workspace
        onComplete(true, "'${workspace.title}' is listed with ${questions.size} questions in ${quizzes.length()} quizzes.")
    }

    // The listing is kept in this device's catalog only.
    private fun notifyFallback(workspace: UnifiedWorkspace, onComplete: (Boolean, String) -> Unit, e: Exception) {
        // The entry exists only in memory. The next Firestore snapshot drops it unless a document
        // with that id exists.
        marketplaceCatalog.value = marketplaceCatalog.value.filter { it.id != workspace.id } + workspace
        onComplete(true, "'${workspace.title}' was saved locally; the marketplace upload failed (${e.message}).")
    }

// Coordinates workspace listing removal, custom subject management, and
// flashcard save, delete and Drive sync operations.

    fun unpublishWorkspaceListing(workspaceId: String, onComplete: (Boolean, String) -> Unit) {
        // The built-in ids are refused synchronously, on the caller's thread, before any coroutine
        // starts.
        if (workspaceId == "core_precious" || workspaceId == "user_vault_personal") {
            onComplete(false, "System core workspaces cannot be unpublished.")
            return
        }
        coroutineScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            unpublishWorkspaceListingCoroutine(workspaceId, onComplete)
        }
    }

    /**
     * Matching ignores case, so "cardio" is not added when "Cardio" exists, and the existing
     * spelling is kept. Unlike addCustomSubject, there is no eligibility check and no error
     * callback. The callbacks and Drive sync run only when a subject was actually added.
     */
    fun ensureCustomSubjectExists(subjectName: String, onSubjectsUpdated: () -> Unit = {}) {
        val trimmedName = subjectName.trim()
        if (trimmedName.isEmpty()) return
        
        val currentList = _customSubjects.value.toMutableList()
        if (currentList.none { it.equals(trimmedName, ignoreCase = true) }) {
            currentList.add(trimmedName)
            _customSubjects.value = currentList.sorted()
            // A Set is stored, so the saved order is not kept. The sorted order is restored when
            // the prefs are read at startup.
            workspacePrefs.edit().putStringSet("custom_workspace_subjects", currentList.toSet()).apply()
            
            onSubjectsUpdated()
            scheduleDebouncedDriveSync()
        }
    }

    /**
     * The checks run in order: eligibility, then empty name, then a case-insensitive duplicate.
     * Each failure reports through onError and changes nothing. onSubjectsUpdated runs before
     * onSuccess.
     */
    fun addCustomSubject(
        subjectName: String, 
        onSubjectsUpdated: () -> Unit,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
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
        // The optional onSuccess is wrapped in a non-null lambda, so SaveFlashcardCoroutine can
        // call it whether or not the caller supplied one.
        coroutineScope.launch {
            SaveFlashcardCoroutine(
                cardId,
                subjectName,
                frontText,
                backText,
                tagsJson,
                this@WorkspaceCoordinator,
                { onSuccess?.invoke() }
            )()
        }
    }

    /**
     * The card is deleted first, then the subject's flashcards are synced to Drive directly and a
     * debounced sync is scheduled as well. onSuccess goes through notifyFlashcardDeleted on Main.
     */
    fun deleteFlashcard(cardId: String, subjectName: String, onSuccess: (() -> Unit)? = null) {
        coroutineScope.launch {
            repository.deleteFlashcard(cardId)
            // Without a usable token the sync still runs with a null token
            val driveToken = try { identityCoordinator.authManager.getOrRefreshDriveToken() } catch (e: Exception) { null }
            googleDriveSyncManager.syncSubjectFlashcardsDirectly(subjectName, driveToken)
            scheduleDebouncedDriveSync()
            
            withContext(Dispatchers.Main) {
                notifyFlashcardDeleted(onSuccess)
            }
        }
    }

    fun syncSubjectFlashcardsToDrive(subjectName: String, onComplete: (Boolean, String) -> Unit) {
        coroutineScope.launch {
            try {
                val driveToken = identityCoordinator.authManager.getOrRefreshDriveToken()
                // With no usable token nothing is synced. The caller gets the needs-sign-in
                // completion on Main.
                if (driveToken.isNullOrBlank()) {
                    withContext(Dispatchers.Main) { SyncNeedsAuthCoroutine(onComplete)() }
                    return@launch
                }

                val res = googleDriveSyncManager.syncSubjectFlashcardsDirectly(subjectName, driveToken)
                withContext(Dispatchers.Main) { SyncResultCoroutine(res, onComplete)() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { SyncErrorCoroutine(onComplete, e)() }
            }
        }
    }

    fun renameCustomSubject(
        oldName: String,
        newName: String,
        onSubjectsUpdated: () -> Unit,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // Both names are trimmed before any check, so " Cardio " and "Cardio" are the same name.
        val oldTrimmed = oldName.trim()
        val newTrimmed = newName.trim()

        if (newTrimmed.isEmpty()) {
            onError?.invoke("New subject name cannot be empty.")
            return
        }

        // A rename that differs only in case, such as "cardio" to "Cardio", counts as success and
        // changes nothing.
        if (oldTrimmed.equals(newTrimmed, ignoreCase = true)) {
            onSuccess?.invoke()
            return
        }

        val currentList = _customSubjects.value.toMutableList()
        // The earlier case check guarantees that any match here is a different subject, so a
        // rename onto another existing subject is refused.
        if (currentList.any { it.equals(newTrimmed, ignoreCase = true) }) {
            onError?.invoke("Subject '$newTrimmed' already exists in your workspace.")
            return
        }

        // Update subjects list
        currentList.removeAll { it.equals(oldTrimmed, ignoreCase = true) }
        currentList.add(newTrimmed)
        _customSubjects.value = currentList.sorted()
        workspacePrefs.edit().putStringSet("custom_workspace_subjects", currentList.toSet()).apply()
        onSubjectsUpdated()

        coroutineScope.launch {
            repository.renameWorkspaceSubject(oldTrimmed, newTrimmed)
            // The subject's flashcards follow it: their deck is the subject's name
            repository.getFlashcardsForSubject(oldTrimmed).forEach { repository.insertFlashcard(it.copy(deckName = newTrimmed)) }
            scheduleDebouncedDriveSync()
            withContext(Dispatchers.Main) {
                onSuccess?.invoke()
            }
        }
    }

    // ── Custom subject delete & hide ops ─────────────────────────────────────

    fun deleteCustomSubject(subjectName: String, onSubjectsUpdated: () -> Unit, onSuccess: (() -> Unit)? = null) {
        val trimmed = subjectName.trim()
        val currentList = _customSubjects.value.toMutableList()
        // Removes every case-insensitive match; with no match, prefs are still rewritten and the
        // subject wipe still runs.
        currentList.removeAll { it.equals(trimmed, ignoreCase = true) }
        _customSubjects.value = currentList.sorted()
        workspacePrefs.edit().putStringSet("custom_workspace_subjects", currentList.toSet()).apply()
        onSubjectsUpdated()

        coroutineScope.launch {
            // The stored data is wiped with the trimmed name, even when no subject in the list
            // matched it.
            wipeCustomSubjectData(trimmed) { onSuccess?.invoke() }
        }
    }

    // ── Core material hide/unhide ────────────────────────────────────────────

    /** Shows or hides hidden core materials in the workspace list. */
    fun toggleShowHiddenCoreItems() { showHiddenCoreItems.value = !showHiddenCoreItems.value }

    /**
     * The call returns without waiting and has no callback. The repository work runs on
     * coroutineScope.
     */
    fun hideCoreMaterial(materialName: String) {
        coroutineScope.launch {
            repository.hideCoreMaterial(materialName)
        }
    }

    fun unhideCoreMaterial(materialName: String) {
        coroutineScope.launch {
            repository.unhideCoreMaterial(materialName)
        }
    }

    fun unhideAllCoreMaterials() {
        coroutineScope.launch {
            repository.unhideAllCoreMaterials()
        }
    }

    fun createWorkspaceMaterial(
        materialName: String,
        subject: String,
        isPastQuestion: Boolean,
        studyText: String,
        isAnsweredExam: Boolean,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        val eligible = isGoogleWorkspaceEligible.value
        if (!eligible) {
            _showWorkspaceRestrictedDialog.value = true
            onError?.invoke("Workspace features require Google Sign-In activation.")
            return
        }
        val trimmedName = materialName.trim()
        // A blank subject is stored as "General".
        val trimmedSubj = subject.trim().takeIf { it.isNotEmpty() } ?: "General"

        if (trimmedName.isEmpty()) {
            onError?.invoke("Material name cannot be empty.")
            return
        }

        // Parsing runs on the caller's thread before any coroutine starts. When no question is
        // found, at most the first three validation errors are listed: five errors show three.
        if (isAnsweredExam) {
            val parseResult = PreAnsweredExamParser.parse(studyText, trimmedName)
            if (parseResult.questions.isEmpty()) {
                val errorMsg = if (parseResult.validationErrors.isNotEmpty()) {
                    "\nIssues detected:\n• " + parseResult.validationErrors.take(3).joinToString("\n• ")
                } else ""
                onError?.invoke(
                    "No valid answered questions detected in the text.$errorMsg\n\nPlease ensure your exam follows the standard format:\n" +
                    "1. Question stem\nA. Option A\nB. Option B\nC. Option C\nD. Option D\nCorrect Answer: A\nExplanation: (Optional notes)"
                )
                return
            }

            coroutineScope.launch {
                try {
                    // The subject is created if missing, without the eligibility check that
                    // addCustomSubject makes, and its callback is the default that does nothing.
                    ensureCustomSubjectExists(trimmedSubj)
                    // Answered exams are always stored as past questions, whatever isPastQuestion
                    // was passed.
                    val material = WorkspaceMaterial(
                        materialName = trimmedName,
                        subject = trimmedSubj,
                        isPastQuestion = true,
                        studyText = studyText.trim(),
                        createdAt = System.currentTimeMillis(),
                        lastModifiedAt = System.currentTimeMillis()
                    )
                    repository.insertWorkspaceMaterial(material)
                    repository.insertWorkspaceQuestions(parseResult.questions)

                    // Save text to local internal folder
                    try {
                        val internalDir = application.filesDir.resolve("workspace_docs").apply {
                            if (!exists()) mkdirs()
                        }
                        // Each character outside letters, digits, dot, underscore and hyphen
                        // becomes "_", so "Renal Phys 2/3" is saved as Renal_Phys_2_3.txt. Names
                        // that map to the same file overwrite each other.
                        val safeName = trimmedName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                        val docFile = File(internalDir, "$safeName.txt")
                        docFile.writeText(studyText.trim())
                    } catch (e: Exception) {
                        Log.w("WorkspaceCoordinator", "Local document file creation warning: ${e.message}")
                    }

                    // Store the document in the background
                    launch(Dispatchers.IO) {
                        IndexWorkspaceMaterialAction(this@WorkspaceCoordinator, trimmedName, studyText, parseResult).invoke()
                    }

                    scheduleDebouncedDriveSync()
                    withContext(Dispatchers.Main) {
                        onSuccess?.invoke()
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        onError?.invoke(e.message ?: "Unknown error")
                    }
                }
            }
            return
        }

        coroutineScope.launch {
            try {
                ensureCustomSubjectExists(trimmedSubj)
                // For ordinary materials the repository builds and stores the material itself. No
                // questions are parsed or indexed on this path.
                repository.createWorkspaceMaterial(
                    materialName = trimmedName,
                    subject = trimmedSubj,
                    isPastQuestion = isPastQuestion,
                    studyText = studyText.trim()
                )

                // Save text to local internal folder
                try {
                    val internalDir = application.filesDir.resolve("workspace_docs").apply {
                        if (!exists()) mkdirs()
                    }
                    val safeName = trimmedName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                    val docFile = File(internalDir, "$safeName.txt")
                    docFile.writeText(studyText.trim())
                } catch (e: Exception) {
                    Log.w("WorkspaceCoordinator", "Local document file creation warning: ${e.message}")
                }

                scheduleDebouncedDriveSync()
                withContext(Dispatchers.Main) {
                    onSuccess?.invoke()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onError?.invoke(e.message ?: "Unknown error")
                }
            }
        }
    }

    fun addWorkspaceQuestion(
        materialName: String,
        questionText: String,
        optionA: String,
        optionB: String,
        optionC: String = "",
        optionD: String = "",
        optionE: String? = null,
        optionF: String? = null,
        correctOption: String = "A",
        answer: String = "",
        explanation: String = "",
        type: String = "recall",
        onSuccess: (() -> Unit)? = null
    ) {
        val eligible = isGoogleWorkspaceEligible.value
        // An ineligible caller only gets the restricted dialog. onSuccess is not called and there
        // is no error callback.
        if (!eligible) {
            _showWorkspaceRestrictedDialog.value = true
            return
        }
        coroutineScope.launch {
            AddWorkspaceQuestionAction(
                materialName,
                type,
                questionText,
                optionA,
                optionB,
                optionC,
                optionD,
                optionE,
                optionF,
                correctOption,
                answer,
                explanation,
                this@WorkspaceCoordinator,
                onSuccess
            ).invoke()
        }
    }

    fun deleteWorkspaceMaterial(materialName: String, onSuccess: () -> Unit) {
        coroutineScope.launch {
            try {
                val mat = repository.getWorkspaceMaterialByName(materialName)
                val subjectName = mat?.subject
                // Without a stored material, the quiz file name falls back to the material name
                // and no subject is known. Local PDFs, Drive and the vault sync are then skipped,
                // and only the database rows are removed.
                val quizFileName = mat?.quizFileName ?: materialName

                if (subjectName != null) {
                    val localPdf = getLocalPdfFile(subjectName, quizFileName)
                    // A second copy may be stored under the material name instead of quizFileName,
                    // so both paths are removed. Looked up first: once the first file is gone, the
                    // lookup's loose match could return another document's PDF.
                    val altLocalPdf = getLocalPdfFile(subjectName, materialName)
                    if (localPdf.exists()) {
                        localPdf.delete()
                    }
                    if (altLocalPdf.exists()) {
                        altLocalPdf.delete()
                    }
                }

                var driveToken: String? = null
                // Drive deletion is attempted only for eligible users with a non-blank token, and
                // both possible PDF names are passed. A token failure is logged and leaves
                // driveToken null for the vault sync below.
                if (subjectName != null && isGoogleWorkspaceEligible.value) {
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

                // The database rows are removed before the RAG embeddings. An embedding cleanup
                // failure is logged and does not undo the deletion.
                repository.deleteWorkspaceMaterial(materialName)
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
                Log.e("WorkspaceCoordinator", "Error deleting workspace material: $materialName", e)
                // After any failure the database delete is tried once more. If that also throws,
                // the exception leaves this catch, but the finally still runs.
                repository.deleteWorkspaceMaterial(materialName)
            } finally {
                withContext(Dispatchers.Main) {
                    // The finally block always calls onSuccess on Main, even after a failed
                    // deletion.
                    onSuccess()
                }
            }
        }
    }

    fun deleteWorkspaceQuestion(materialName: String, questionId: Int, onSuccess: (() -> Unit)? = null) {
        coroutineScope.launch {
            // Unlike most actions here, onSuccess is called on the coroutine's own dispatcher, not
            // switched to Main.
            repository.deleteWorkspaceQuestion(materialName, questionId)
            onSuccess?.invoke()
        }
    }

    /**
     * Unlocks a marketplace deck and imports it: official decks through the worker API, the
     * others as a .meddeck package (importUnlockedWorkspaceDeck).
     */
    suspend fun unlockAndImportWorkspaceDeck(
        workspaceId: String,
        isOfficial: Boolean = true,
        onProgress: (String) -> Unit = {},
        onComplete: (Boolean, String) -> Unit = { _, _ -> }
    ) = withContext(Dispatchers.IO) {
        // The deck import runs on IO. Whether the deck comes through the worker or as a package is
        // decided by isOfficial, which defaults to true.
        importUnlockedWorkspaceDeck(this@WorkspaceCoordinator, isOfficial, workspaceId, onProgress, onComplete)
    }

    /**
     * Fetches preview questions: up to 5 random ones from the local Workspace DB,
     * otherwise the list served by the remote worker API.
     */
    suspend fun fetchRemoteWorkspacePreview(workspaceId: String): List<QuizQuestion> {
        // The local lookups run in order and stop at the first one with results. First questions
        // linked to the workspace; then, if the workspace is in the catalog, questions whose
        // material is named after its title; then questions from its linked materials. Each
        // returns at most five, shuffled. The remote list is not shuffled or trimmed.
        return withContext(Dispatchers.IO) {
            // Try local cache first
            try {
                val repo = this@WorkspaceCoordinator.repository
                val localDirect = repo.getWorkspaceQuestionsByWorkspace(workspaceId)
                if (localDirect.isNotEmpty()) {
                    return@withContext localDirect.shuffled().take(5).map { it.toQuizQuestion() }
                }
                
                val targetWs = marketplaceCatalog.value.firstOrNull { it.id == workspaceId }
                if (targetWs != null) {
                    val byName = repo.getWorkspaceQuestionsForMaterial(targetWs.title)
                    if (byName.isNotEmpty()) {
                        return@withContext byName.shuffled().take(5).map { it.toQuizQuestion() }
                    }
                    
                    val relations = repo.getWorkspaceMaterialsByWorkspace(workspaceId)
                    if (relations.isNotEmpty()) {
                        val mats = relations.map { it.materialName }
                        val byMats = repo.getWorkspaceQuestionsForMaterials(mats)
                        if (byMats.isNotEmpty()) {
                            return@withContext byMats.shuffled().take(5).map { it.toQuizQuestion() }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Local question lookup for preview deferred: ${e.message}")
            }

            // Fetch remote preview
            val targetUrl = "${serviceUrl("marketplace_url", "https://marketplace-worker.example")}/v1/marketplace/workspaces/$workspaceId/preview"
            return@withContext try {
                val url = java.net.URL(targetUrl)
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.setRequestProperty("Accept", "application/json")
                val code = connection.responseCode
                // Only status 200 is parsed. Any other status closes the error stream and yields
                // an empty list, as does any exception.
                if (code == 200) {
                    val inputStream = connection.inputStream
                    val reader = java.io.InputStreamReader(inputStream, Charsets.UTF_8).buffered()
                    val res = reader.use { it.readText() }
                    
                    val jsonObj = JSONObject(res)
                    val qArr = jsonObj.optJSONArray("questions") ?: JSONArray()
                    
                    val qList = mutableListOf<QuizQuestion>()
                    val targetWs = marketplaceCatalog.value.firstOrNull { it.id == workspaceId }
                    
                    for (i in 0 until qArr.length()) {
                        val qObj = qArr.getJSONObject(i)
                        // Each missing field gets a default. The material name falls back to the
                        // catalog title or a fixed label, and a missing id becomes its position
                        // plus one, so the third item gets id 3.
                        val q = QuizQuestion(
                            materialName = qObj.optString("materialName", targetWs?.title ?: "Workspace Preview"),
                            id = qObj.optInt("id", i + 1),
                            type = qObj.optString("type", "recall"),
                            sourceSection = qObj.optString("sourceSection", "High-Yield Clinical"),
                            question = qObj.optString("question", ""),
                            optionA = qObj.optString("optionA", ""),
                            optionB = qObj.optString("optionB", ""),
                            optionC = qObj.optString("optionC", ""),
                            optionD = qObj.optString("optionD", ""),
                            optionE = qObj.optString("optionE", ""),
                            correctOption = qObj.optString("correctOption", "A"),
                            answer = qObj.optString("answer", ""),
                            explanation = qObj.optString("explanation", "")
                        )
                        qList.add(q)
                    }
                    qList
                } else {
                    Log.w(TAG, "Preview API returned non-200 code: $code")
                    connection.errorStream?.close()
                    emptyList()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching preview questions for $workspaceId", e)
                emptyList()
            }
        }
    }
}
