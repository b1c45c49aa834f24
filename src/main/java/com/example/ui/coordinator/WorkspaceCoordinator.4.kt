package com.example.ui.coordinator

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.data.LibrarySource
import com.example.workspace.CoreWorkspaceAdapter
import com.example.workspace.model.UnifiedWorkspace
import com.example.workspace.model.WorkspaceTier
import com.google.firebase.firestore.FirebaseFirestore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.json.JSONArray
import org.json.JSONObject

class WorkspaceCoordinator(
    private val coroutineScope: CoroutineScope,
    context: Context,
    internal val identityCoordinator: IdentitySecurityCoordinator,
    private val getAllMaterialsCombined: () -> StateFlow<List<com.example.data.LibraryMaterialWithStats>>
) {
    companion object {
        private const val TAG = "WorkspaceCoordinator"
    }

    val coreWorkspaceAdapter = CoreWorkspaceAdapter(context)

    private val _customSubjects = MutableStateFlow<List<String>>(emptyList())

    private val availableWorkspaces = MutableStateFlow<List<UnifiedWorkspace>>(emptyList())

    private val purchasedWorkspaceIds = MutableStateFlow<Set<String>>(emptySet())

    private val marketplaceCatalog = MutableStateFlow<List<UnifiedWorkspace>>(emptyList())

    /**
     * Starts as false and stays false until the auth state first emits, so the personal vault
     * reads as unowned during that window.
     */
    private val isGoogleWorkspaceEligible: StateFlow<Boolean> = identityCoordinator.userAuthState
        .map { state ->
            val user = state.user
            val isGoogle = user?.providerData?.any { it.providerId == "google.com" } == true
            val isWorkspaceEdu = user?.email?.endsWith(".edu.ng") == true || user?.email?.endsWith(".edu") == true
            (isGoogle || isWorkspaceEdu) && user != null && !user.isAnonymous
        }
        .stateIn(coroutineScope, SharingStarted.Eagerly, false)

    internal val marketplacePrefs: SharedPreferences = context.getSharedPreferences("paper_sage_marketplace_prefs", Context.MODE_PRIVATE)
    private fun applyWorkerCatalogUpdate(workspaceCoordinator: WorkspaceCoordinator, workerList: List<UnifiedWorkspace>) {
        val dynamicList = mutableListOf<UnifiedWorkspace>()
        // The core workspace always comes first, and any incoming entry with its id is dropped so
        // it appears only once.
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
            val schemaDb = FirebaseFirestore.getInstance()
            // The real-time catalog is capped at 100 documents, plus the core entry.
            schemaDb.collection("marketplace_workspaces")
                .limit(100)
                .addSnapshotListener { snapshot, e ->
                    if (e != null) {
                        Log.w(TAG, "Snapshot listener error on marketplace_workspaces: ${e.message}")
                        // On a listener error the previous catalog stays in place.
                        return@addSnapshotListener
                    }
                    if (snapshot != null) {
                        val dynamicList = mutableListOf<UnifiedWorkspace>()
                        dynamicList.add(coreWorkspaceAdapter.workspace)
                        for (doc in snapshot.documents) {
                            parseWorkspaceFromDoc(doc)?.let { ws ->
                                if (ws.id != coreWorkspaceAdapter.workspace.id) {
                                    dynamicList.add(ws)
                                }
                            }
                        }
                        marketplaceCatalog.value = dynamicList
                        refreshAvailableWorkspaces(purchasedWorkspaceIds.value)
                        Log.d(TAG, "Loaded ${dynamicList.size} marketplace items from Firestore real-time listener")
                    }
                }
        } catch (e: Exception) {
            // This only catches failures while registering the listener. The worker fetch below
            // still runs.
            Log.w(TAG, "Firestore real-time listener unavailable: ${e.message}", e)
        }

        // Fallback fetch of the workspace catalog from the worker endpoint
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val workerUrl = URL("${serviceUrl("marketplace_url", "https://marketplace-worker.example")}/v1/marketplace/workspaces")
                val conn = workerUrl.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 8000
                conn.readTimeout = 10000

                // Any status other than 200 is ignored without logging.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val jsonResponse = conn.inputStream.bufferedReader().use { it.readText() }
                    val jsonObj = JSONObject(jsonResponse)
                    val jsonArr = jsonObj.optJSONArray("workspaces") ?: JSONArray()

                    val workerList = mutableListOf<UnifiedWorkspace>()
                    for (i in 0 until jsonArr.length()) {
                        val item = jsonArr.getJSONObject(i)
                        // Prefers "workspaceId" and falls back to "id". If both are missing the
                        // result is "", which the blank check skips.
                        val id = item.optString("workspaceId", item.optString("id"))
                        if (id.isNotBlank() && id != coreWorkspaceAdapter.workspace.id) {
                            // A missing price counts as 0 and gets whatever tier fromPrice(0)
                            // returns.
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

                            workerList.add(
                                UnifiedWorkspace(
                                    id = id,
                                    title = item.optString("title", "Community Workspace"),
                                    description = item.optString("description", ""),
                                    authorId = item.optString("authorId", ""),
                                    authorName = item.optString("authorName", "Creator"),
                                    tier = dynamicTier,
                                    totalQuestions = item.optInt("totalQuestions", item.optInt("questionCount", 0)),
                                    totalDocuments = item.optInt("quizCount", item.optInt("documentCount", 0)),
                                    samplePreviewQuestionIds = samplePreviewIds
                                )
                            )
                        }
                    }
                    // An empty or failed worker response leaves the catalog untouched, so it never
                    // wipes entries already loaded from Firestore.
                    if (workerList.isNotEmpty()) {
                        // Catalog writes are done on the main thread, where Firestore snapshot
                        // callbacks are delivered by default. Whichever source writes last
                        // replaces the whole list.
                        withContext(Dispatchers.Main) {
                            applyWorkerCatalogUpdate(this@WorkspaceCoordinator, workerList)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "Worker catalog fallback unreachable: ${e.message}")
            }
        }
    }

    /**
     * Loads the user's purchased workspace ids, saves them to preferences and refreshes the available list.
     */
    fun loadPurchasedWorkspaces() {
        val purchasedSet = getInitialPurchasedWorkspaceIds().toMutableSet()
        // Saved to preferences before the flow is updated, so the stored set matches what
        // observers see.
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
            // A failing supplier is treated as no materials, which gives the personal workspace
            // zero counts.
            getAllMaterialsCombined().value
        } catch (e: Exception) {
            emptyList()
        }

        // 1. Calculate Master Core WS (PreciousCore)
        val coreMats = allMats.filter { it.source == LibrarySource.CORE }
        // The core figures are fixed and do not depend on the loaded materials.
        val dynamicCoreWorkspace = CoreWorkspaceAdapter.createCoreWorkspace(
            rawQuestionCount = 15000,
            rankedSubjectsCount = 0,
            rawDocCount = 150
        )

        // 2. Calculate Personal Workspace (CustomSubjects)
        val userMats = allMats.filter { it.source == LibrarySource.WORKSPACE }
        val dynamicPersonalWorkspace = CoreWorkspaceAdapter.createPersonalWorkspace(
            totalImportedQuestions = userMats.sumOf { it.questionCount },
            rawDocumentsCount = userMats.size,
            customSubjects = _customSubjects.value
        )

        // 3. Combine together
        val combinedList = mutableListOf<UnifiedWorkspace>()
        combinedList.add(dynamicCoreWorkspace)
        combinedList.add(dynamicPersonalWorkspace)

        // 4. Add marketplace items the user purchased or authored
        val currentUid = try {
            identityCoordinator.userAuthState.value.user?.uid
        } catch (e: Throwable) {
            null
        }
        for (ws in marketplaceCatalog.value) {
            // Authorship counts as ownership. The blank check matters because worker entries
            // without an authorId default to "", so a blank uid would otherwise match them.
            val isPurchased = purchasedIds.contains(ws.id) || (currentUid?.isNotBlank() == true && ws.authorId == currentUid)
            // These reserved ids are already added above, so a catalog entry reusing them cannot
            // show up a second time.
            if (isPurchased && ws.id != "core_precious" && ws.id != "user_vault_personal") {
                // If the catalog repeats an id, only its first entry is kept.
                if (combinedList.none { it.id == ws.id }) {
                    combinedList.add(ws)
                }
            }
        }

        // Replaced in one assignment, so observers never see a partially built list.
        availableWorkspaces.value = combinedList
    }

    /**
     * Re-evaluates whether a specific workspace is owned by the current user.
     */
    fun isWorkspacePurchased(workspaceId: String): Boolean {
        // Personal vault access comes from account eligibility, not from the purchase set.
        if (workspaceId == "user_vault_personal") {
            return isGoogleWorkspaceEligible.value
        }

        val isFreeTier = workspaceId == "core_precious"
        if (isFreeTier) {
            // Core access depends only on this device's access flag.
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
            return true
        }

        // 2. Purchase registry
        return try {
            purchasedWorkspaceIds.value.contains(workspaceId)
        } catch (e: Throwable) {
            false
        }
    }
}
