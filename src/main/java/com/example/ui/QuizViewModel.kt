package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.auth.AuthAndPaystackManager
import com.example.batch.BatchMaterialIngestionManager
import com.example.data.EncryptedFileCache
import com.example.data.LruStorageManager
import com.example.data.MaterialWithStats
import com.example.data.QuizDatabase
import com.example.data.QuizRepository
import com.example.data.StudyMaterialCatalog
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import com.example.meddeck.MeddeckEngine
import com.example.rag.DraftGeneratedQuiz
import com.example.rag.GenerationProgressState
import com.example.rag.MedicalDifficultyLevel
import com.example.rag.RagPipelineEngine
import com.example.rag.RagSearchResult
import com.example.rag.semantic.RelatedQuestionRanker
import com.example.security.SecureLicenseVault
import com.example.sync.DiscoveredSender
import com.example.sync.DriveSyncStatus
import com.example.sync.GoogleDriveSyncManager
import com.example.sync.WirelessSyncManager
import com.example.ui.coordinator.AiAssistantCoordinator
import com.example.ui.coordinator.AnalyticsCoordinator
import com.example.ui.coordinator.ClassExamCoordinator
import com.example.ui.coordinator.CloudCatalogCoordinator
import com.example.ui.coordinator.IdentitySecurityCoordinator
import com.example.ui.coordinator.OsceSimulationCoordinator
import com.example.ui.coordinator.PendingOsceUpload
import com.example.ui.coordinator.QuizExecutionCoordinator
import com.example.ui.coordinator.RagQuizGenCoordinator
import com.example.ui.coordinator.StoragePdfCoordinator
import com.example.ui.coordinator.UniversalImportExportCoordinator
import com.example.ui.coordinator.WorkspaceCoordinator
import com.example.workspace.CoreWorkspaceAdapter
import com.example.workspace.PersonalWorkspaceAdapter
import com.example.workspace.model.RagScope
import com.example.workspace.model.UnifiedWorkspace
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class QuizViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val PRICE_MONTHLY_NGN = 2030.46
        const val PRICE_YEARLY_NGN = 15329.95
        const val PRICE_FULL_DISCOUNTED_NGN = 2030.46
        const val PRICE_YEARLY_ORIGINAL_NGN = 24000.00
        const val PRICE_FULL_ORIGINAL_NGN = 12000.00
        const val PRICE_UPGRADE_ORIGINAL_NGN = 2030.46
        const val PRICE_UPGRADE_DISCOUNTED_NGN = 2030.46
        /**
         * Kobo values are the NGN prices times 100 as whole numbers, e.g. 2030.46 NGN gives 203046
         * kobo. Keep each pair in step when a price changes.
         */
        const val PRICE_MONTHLY_KOBO = 203046L
        const val PRICE_YEARLY_KOBO = 1532995L
        // Paystack payment links and plan codes
        const val PAYSTACK_MONTHLY_PAYMENT_URL = "https://paystack.shop/pay/example-standard"
        const val PAYSTACK_YEARLY_PAYMENT_URL = "https://paystack.shop/pay/example-yearly"
        const val PAYSTACK_STANDARD_PAYMENT_URL = "https://paystack.shop/pay/example-standard"
        const val PAYSTACK_UPGRADE_PAYMENT_URL = "https://paystack.shop/pay/example-standard"
        const val PAYSTACK_MONTHLY_PLAN_CODE = "PLN_MONTHLY_PLACEHOLDER"
        const val PAYSTACK_YEARLY_PLAN_CODE = "PLN_YEARLY_PLACEHOLDER"

    }

    // Pending debounced Drive sync
    private var debouncedDriveSyncJob: Job? = null

    private val database = QuizDatabase.getDatabase(application)
    internal val repository = QuizRepository(database.quizDao())
    /**
     * Stored values are keyed by these file names. Renaming one leaves earlier data behind in the
     * old file.
     */
    private val prefs = application.getSharedPreferences("active_mock_exam_prefs", android.content.Context.MODE_PRIVATE)
    private val cloudPrefs = application.getSharedPreferences("cloud_repository_prefs", android.content.Context.MODE_PRIVATE)
    private val workspacePrefs = application.getSharedPreferences("workspace_prefs", android.content.Context.MODE_PRIVATE)

    private val encryptedFileCache = EncryptedFileCache(application)
    private val googleDriveSyncManager = GoogleDriveSyncManager(application, encryptedFileCache)

    val driveSyncStatus: StateFlow<DriveSyncStatus> = googleDriveSyncManager.syncStatus

    // Initialize Local Wireless Sync Manager
    private val wirelessSyncManager = WirelessSyncManager(application, repository)

    // Search and Sort
    private val searchQuery = MutableStateFlow("")
    /**
     * Oldest-first is the initial order until the user picks another option.
     */
    private val sortOption = MutableStateFlow(SortOption.DATE_OLDEST)

    /**
     * WhileSubscribed(5000) keeps the database query alive for 5 seconds after the last collector
     * leaves, so a quick resubscribe reuses it. Collectors see an empty list until the first
     * emission.
     */
    private val allWorkspaceMaterials = database.workspaceDao().getWorkspaceMaterials()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    private val coreMaterialsWithStats = repository.allMaterials
    /**
     * Recomputes whenever the query, the sort option or the repository list emits. A blank or
     * whitespace-only query returns the list unfiltered.
     */
    val materials = combine(
        searchQuery,
        sortOption,
        coreMaterialsWithStats
    ) { query, sort, matList ->
        val filtered = if (query.isBlank()) {
            matList
        } else {
            // Matches the query anywhere in the title or the subject, ignoring case.
            matList.filter {
                it.title.contains(query, ignoreCase = true) ||
                it.subject.contains(query, ignoreCase = true)
            }
        }
        // Kotlin's sortedBy and sortedByDescending are stable, so ties keep the repository order.
        // Title sorting uses natural String order, so "Zoology" comes before "anatomy".
        when (sort) {
            SortOption.DATE_NEWEST -> filtered.sortedByDescending { it.createdAt }
            SortOption.DATE_OLDEST -> filtered.sortedBy { it.createdAt }
            SortOption.TITLE_ASC -> filtered.sortedBy { it.title }
            SortOption.TITLE_DESC -> filtered.sortedByDescending { it.title }
            SortOption.ACCURACY_DESC -> filtered.sortedByDescending { it.masteryPercentage }
            SortOption.ACCURACY_ASC -> filtered.sortedBy { it.masteryPercentage }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Workspace materials (Stats for both core and IAP-unlocked workspaces)
    private val workspaceMaterials = allWorkspaceMaterials.map { allMats ->
        allMats.filter { mat ->
            mat.packId == "MAIN_WORKSPACE" || purchasedWorkspaceIds.value.contains(mat.packId)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * This combine's lambda reads purchasedWorkspaceIds, which is declared further down. That
     * works only because the lambda first runs when a collector subscribes, after construction.
     * Purchases are read as a snapshot, so this list recomputes only when one of the three flows
     * emits.
     */
    val workspaceMaterialsWithStats = combine(
        repository.allMaterials,
        workspaceMaterials.map { list -> list.map { it.materialId }.toSet() },
        allWorkspaceMaterials
    ) { coreMats, wkIds, allWkMats ->
        val coreOnes = coreMats.filter { it.id in wkIds }
        // Workspace-only materials have no stats in this ViewModel, so they get zero question and
        // answer counts. Entries from MAIN_WORKSPACE are excluded because they arrive through
        // coreOnes.
        val workOnes = allWkMats.filter { (it.packId != "MAIN_WORKSPACE") && (purchasedWorkspaceIds.value.contains(it.packId)) }.map { wm ->
            MaterialWithStats(
                id = wm.materialId,
                title = wm.title,
                subject = wm.subject,
                createdAt = wm.addedAt,
                totalQuestions = 0,
                correctAnswers = 0
            )
        }
        coreOnes + workOnes
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Orchestration modules
    val identitySecurityCoordinator = IdentitySecurityCoordinator(application)
    val userAuthState = identitySecurityCoordinator.userAuthState
    val deviceId = identitySecurityCoordinator.deviceId
    val showPaywallDialog = identitySecurityCoordinator.showPaywallDialog
    val paywallTriggerFeature = identitySecurityCoordinator.paywallTriggerFeature
    val userDisplayName = identitySecurityCoordinator.userDisplayName
    val userStudentId = identitySecurityCoordinator.userStudentId
    val userIdentityPreference = identitySecurityCoordinator.userIdentityPreference

    /**
     * Property initialisers run top to bottom. identitySecurityCoordinator must stay above this
     * line, and cloudCatalogCoordinator above storagePdfCoordinator.
     */
    val cloudCatalogCoordinator = CloudCatalogCoordinator(repository, identitySecurityCoordinator)
    val cloudCatalog = cloudCatalogCoordinator.cloudCatalog
    val cloudSyncStatus = cloudCatalogCoordinator.cloudSyncStatus

    val allMaterialsCombined = cloudCatalogCoordinator.allMaterialsCombined

    val workspaceCoordinator = WorkspaceCoordinator(application, repository)
    val selectedLibrarySource = workspaceCoordinator.selectedLibrarySource
    val showHiddenCoreItems = workspaceCoordinator.showHiddenCoreItems
    val isGoogleWorkspaceEligible = workspaceCoordinator.isGoogleWorkspaceEligible
    val hasPersonalVaultAccess = workspaceCoordinator.hasPersonalVaultAccess
    val isRecurringSubscriptionActive = workspaceCoordinator.isRecurringSubscriptionActive
    val purchasedWorkspaceIds = workspaceCoordinator.purchasedWorkspaceIds
    
    // Unified workspace state streams
    private val availableWorkspaces = MutableStateFlow<List<UnifiedWorkspace>>(emptyList())
    /**
     * Defaults to the same "MAIN_WORKSPACE" id that the material filters treat as always
     * available.
     */
    private val activeWorkspaceId = MutableStateFlow("MAIN_WORKSPACE")
    /**
     * Fallback order is the requested id, then the first available workspace, then a built-in main
     * workspace. An unknown id or an empty list never yields null.
     */
    private val activeWorkspace = combine(availableWorkspaces, activeWorkspaceId) { list, activeId ->
        list.find { it.id == activeId } ?: list.firstOrNull() ?: UnifiedWorkspace(
            id = "MAIN_WORKSPACE",
            name = "LoenM Main Workspace",
            description = "Cleared MCQs, Exams, and Study Guides",
            type = com.example.ui.PackType.STANDARD,
            isLocked = false,
            packContent = com.example.ui.PackContent.CORE
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UnifiedWorkspace(
        id = "MAIN_WORKSPACE",
        name = "LoenM Main Workspace",
        description = "Cleared MCQs, Exams, and Study Guides",
        type = com.example.ui.PackType.STANDARD,
        isLocked = false,
        packContent = com.example.ui.PackContent.CORE
    ))
    
    /**
     * This is built once from activeWorkspaceId's value at construction, which is
     * "MAIN_WORKSPACE". It does not follow later changes to activeWorkspaceId.
     */
    private val activeRagScope = MutableStateFlow(RagScope.currentWorkspace(activeWorkspaceId.value))

    private val marketplaceCatalog = MutableStateFlow<List<UnifiedWorkspace>>(emptyList())
    
    /**
     * Unlike workspaceMaterialsWithStats, purchasedWorkspaceIds is a real input here, so buying a
     * pack re-emits at once. It also starts from every core material instead of only those listed
     * in a workspace.
     */
    val allMaterials: StateFlow<List<MaterialWithStats>> = combine(
        repository.allMaterials,
        allWorkspaceMaterials,
        purchasedWorkspaceIds
    ) { coreMats, allWkMats, purchasedIds ->
        val coreOnes = coreMats.filter { 
            // The prefix test is case-sensitive, so a category such as "Hidden" is still shown.
            val isHidden = it.category.startsWith("hidden")
            // Filter out hidden core packs
            !isHidden
        }
        val workOnes = allWkMats.filter { (it.packId != "MAIN_WORKSPACE") && (purchasedIds.contains(it.packId)) }.map { wm ->
            MaterialWithStats(
                id = wm.materialId,
                title = wm.title,
                subject = wm.subject,
                createdAt = wm.addedAt,
                totalQuestions = 0,
                correctAnswers = 0
            )
        }
        // No deduplication is done: a core material and a workspace material sharing an id both
        // appear.
        coreOnes + workOnes
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The source is passed as a lambda so the coordinator reads the selection at call time, not
     * the value at construction.
     */
    val storagePdfCoordinator = StoragePdfCoordinator(
        application, viewModelScope, repository, identitySecurityCoordinator, cloudCatalogCoordinator,
        { selectedLibrarySource.value }, { _ ->  }
    )
    val quizExecutionCoordinator = QuizExecutionCoordinator(repository)
    val analyticsCoordinator = AnalyticsCoordinator(application, viewModelScope, repository, prefs, { _ ->  })
    val universalImportExportCoordinator = UniversalImportExportCoordinator(
        application, viewModelScope, repository, encryptedFileCache, identitySecurityCoordinator, { _ ->  }
    )
    val aiAssistantCoordinator = AiAssistantCoordinator(viewModelScope, identitySecurityCoordinator, { _ ->  }, { _ ->  })
    val osceSimulationCoordinator = OsceSimulationCoordinator(application, viewModelScope, repository, identitySecurityCoordinator, { _ ->  })
    /**
     * Takes aiAssistantCoordinator, so this must stay declared after it.
     */
    val ragQuizGenCoordinator = RagQuizGenCoordinator(application, viewModelScope, repository, identitySecurityCoordinator, aiAssistantCoordinator, { _ ->  })
    val classExamCoordinator = ClassExamCoordinator(application, viewModelScope, identitySecurityCoordinator, { _ ->  }, { _ -> Unit }, { _ -> Unit }, { })

    val secureLicenseVault = SecureLicenseVault(application)
    private val authManager = AuthAndPaystackManager(
        application = application,
        db = database,
        secureVault = secureLicenseVault,
        googleWebClientId = "YOUR_GOOGLE_WEB_CLIENT_ID"
    )

    private val isCloudSyncActivated = MutableStateFlow(false)

    private val isManualActivation = MutableStateFlow(false)
    private val isUnlocked = MutableStateFlow(false)
    private val requiredUpdateUrl = MutableStateFlow<String?>(null)

    private val isPublisherAdminUnlocked = authManager.isPublisherAdminUnlocked
    private val adminLicenseInfo = authManager.adminLicenseInfo
    
    private val paystackPublicKey = MutableStateFlow("YOUR_PAYSTACK_PUBLIC_KEY")

    // Workspace adapters
    val coreWorkspaceAdapter = CoreWorkspaceAdapter(repository)
    /**
     * Upload permission is read from isUnlocked on each call, not captured once. The paywall event
     * writes both dialog flows directly.
     */
    val personalWorkspaceAdapter = PersonalWorkspaceAdapter(
        isUploadAllowed = { isUnlocked.value },
        paywallEvent = { feature -> showPaywallDialog.value = true; paywallTriggerFeature.value = feature },
        repository = repository
    )

    val showWorkspaceRestrictedDialog = workspaceCoordinator.showWorkspaceRestrictedDialog
    val showWorkspacePurchaseDialog = workspaceCoordinator.showWorkspacePurchaseDialog
    val showSignInRequiredForPurchaseDialog = workspaceCoordinator.showSignInRequiredForPurchaseDialog
    val streamIngestionProgress = workspaceCoordinator.streamIngestionProgress
    val creatorSubaccountCode = workspaceCoordinator.creatorSubaccountCode
    val creatorBankName = workspaceCoordinator.creatorBankName
    val creatorAccountNumber = workspaceCoordinator.creatorAccountNumber
    val creatorAccountName = workspaceCoordinator.creatorAccountName
    val creatorDmcaAccepted = workspaceCoordinator.creatorDmcaAccepted

    // Settings
    val customSubjects = repository.allSubjects.map { subs ->
        subs.map { it.name }.sortedBy { it.lowercase() }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    
    // Remote admin switch
    private val isRemoteAdminEnabled = MutableStateFlow(false)

    // Unified subject list for both custom and core subjects
    private val coreSubjects = repository.allMaterials.map { list ->
        list.map { it.subject }.distinct().sorted()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    
    /**
     * Blank names are dropped and duplicates removed by exact match, so "Anatomy" and "anatomy"
     * both stay. The final sort uses natural String order, which replaces customSubjects'
     * case-insensitive order, so uppercase initials come first.
     */
    private val allSubjects = combine(customSubjects, coreSubjects) { a, b ->
        (a + b).filter { it.isNotBlank() }.distinct().sorted()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    
    // Quiz download states
    private val quizDownloadStates = MutableStateFlow<Map<String, DownloadState>>(emptyMap())

    // Study material catalog state
    private val studyMaterialCatalogs = MutableStateFlow<Map<String, StudyMaterialCatalog>>(emptyMap())
    private val studyMaterialCatalogLoading = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    private val studyMaterialCatalogErrors = MutableStateFlow<Map<String, String?>>(emptyMap())

    // LRU storage cache manager
    private val lruStorageManager = LruStorageManager(application)
    /**
     * Holds zero counts until stats are read from lruStorageManager.
     */
    val lruCacheStats = MutableStateFlow(LruStorageManager.CacheStats(0, 0))

    // PDF download progress
    private val pdfDownloadProgress = MutableStateFlow<Map<String, Float>>(emptyMap())
    private val pdfDownloadErrors = MutableStateFlow<Map<String, String?>>(emptyMap())

    // Upload progress and status text
    private val uploadOperationStatus = MutableStateFlow("")
    private val isUploadingDoc = MutableStateFlow(false)

    private val retrievingDriveDocName = MutableStateFlow<String?>(null)

    // Incoming shared files
    private val _pendingIncomingSharedFile = MutableStateFlow<IncomingSharedFile?>(null)
    val pendingIncomingSharedFile: StateFlow<IncomingSharedFile?> = _pendingIncomingSharedFile
    /**
     * Passing this here hands the manager a ViewModel whose later properties are not yet
     * initialised. Its constructor must not read anything declared below this line.
     */
    val batchIngestionManager = BatchMaterialIngestionManager(this)
    val batchProgress = batchIngestionManager.progress
    
    // Quiz Settings
    private val autoShowExplanations = MutableStateFlow(true)

    /**
     * 3600 seconds is a 60-minute default exam.
     */
    val defaultExamTimerSeconds = MutableStateFlow(3600)
    private val meddeckEngine = MeddeckEngine(application)

    private val meddeckOperationStatus = MutableStateFlow("")

    private val shuffleOptionsEnabled = MutableStateFlow(false)
    private val hapticFeedbackEnabled = MutableStateFlow(true)

    private val importState = universalImportExportCoordinator.importState
    // Local WiFi sharing and discovery
    private val localIp = MutableStateFlow("0.0.0.0")
    private val isSharing = MutableStateFlow(false)
    private val sharingMaterialName = MutableStateFlow("")
    private val discoveredSenders = MutableStateFlow<List<DiscoveredSender>>(emptyList())
    private val isScanning = MutableStateFlow(false)

    val syncProgress = MutableStateFlow("")
    
    // Support and calculator dialogs
    val showCustomerSupportDialog = MutableStateFlow(false)
    val showScientificCalculator = MutableStateFlow(false)

    // AI assistant state
    private val aiUserApiKey = aiAssistantCoordinator.aiUserApiKey
    private val forceOnDeviceMode = aiAssistantCoordinator.forceOnDeviceMode
    private val showAiSheet = aiAssistantCoordinator.showAiSheet
    private val aiMessages = aiAssistantCoordinator.aiMessages
    private val aiIsLoading = aiAssistantCoordinator.aiIsLoading

    private val customOsceCases = osceSimulationCoordinator.customOsceCases
    private val allOsceCases = osceSimulationCoordinator.allOsceCases
    private val activeOsceCase = osceSimulationCoordinator.activeOsceCase
    private val oscePatientAffect = osceSimulationCoordinator.oscePatientAffect
    private val osceMessages = osceSimulationCoordinator.osceMessages
    private val osceTimerSecondsLeft = osceSimulationCoordinator.osceTimerSecondsLeft
    private val osceSelectedTimerMinutes = osceSimulationCoordinator.osceSelectedTimerMinutes
    private val osceIsActive = osceSimulationCoordinator.osceIsActive
    private val osceIsPatientThinking = osceSimulationCoordinator.osceIsPatientThinking
    private val osceIsEvaluating = osceSimulationCoordinator.osceIsEvaluating
    private val osceEvaluationResult = osceSimulationCoordinator.osceEvaluationResult
    private val osceAudioEnabled = osceSimulationCoordinator.osceAudioEnabled
    private val osceIsSpeaking = osceSimulationCoordinator.osceIsSpeaking
    private val osceIsListening = osceSimulationCoordinator.osceIsListening

    val pendingOsceUpload: StateFlow<PendingOsceUpload?> = osceSimulationCoordinator.pendingOsceUpload

    // ===============================================
    // RAG MODULE (Retrieval-Augmented Generation)
    // ===============================================

    // Semantic search engine
    val ragEngine = RagPipelineEngine(application)

    // Student Search query & results feeds
    private val ragQueryText = MutableStateFlow("")
    private val ragSearchResults = MutableStateFlow<List<RagSearchResult>>(emptyList())
    private val ragIsSearching = MutableStateFlow(false)

    // Generation flow & Staging metrics
    val ragGenerationProgress = MutableStateFlow<GenerationProgressState>(GenerationProgressState.Idle)
    val ragDraftQuiz = MutableStateFlow<DraftGeneratedQuiz?>(null)

    // Generation parameters
    private val ragSelectedDifficulty = MutableStateFlow(MedicalDifficultyLevel.MEDIUM)
    private val ragCustomInstructions = MutableStateFlow("")
    private val ragSourceNotes = MutableStateFlow("")
    private val ragMaterialTitle = MutableStateFlow("")
    private val ragSelectedSubject = MutableStateFlow("")
    private val ragIsPastQuestionMode = MutableStateFlow(false)
    val ragPromptStyleMode = MutableStateFlow(1)
    val ragStyleFallbackNotification = MutableStateFlow<String?>(null)

    // Source PDF as Base64
    val ragPdfBase64 = MutableStateFlow<String?>(null)

    // Question generation for a target material
    val targetGenMaterial = MutableStateFlow<WorkspaceMaterial?>(null)
    val isGenInProgress = MutableStateFlow(false)
    val genErrorMessage = MutableStateFlow<String?>(null)
    val genStrategyMode = MutableStateFlow(1)
    val genCustomPrompt = MutableStateFlow("")
    val genProgressMessage = MutableStateFlow("Starting generation...")
    val genQuestionCount = MutableStateFlow(10)

    // Related past questions
    val relatedPastQuestionsMaterial = MutableStateFlow<WorkspaceMaterial?>(null)
    val relatedPastQuestionsQuery = MutableStateFlow("")
    val relatedPastQuestionsResults = MutableStateFlow<List<WorkspaceQuestion>>(emptyList())
    val relatedPastQuestionsTiers = MutableStateFlow<Map<String, RelatedQuestionRanker.Tier>>(emptyMap())
    private val relatedPastQuestionsDisplayLimit = MutableStateFlow(3)
    val isRelatedPastQuestionsLoading = MutableStateFlow(false)
    val relatedPastQuestionsIsGlobal = MutableStateFlow(false)

    // ===============================================
    // CLASS EXAMS
    // ===============================================
    val userClasses = repository.allClasses.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    val teacherClasses = classExamCoordinator.teacherClasses
    val classExams = repository.allClassExams.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    val isRefreshingTeacherClasses = MutableStateFlow(false)

    val isWifiHubHosting = classExamCoordinator.isWifiHubHosting
    val hostingConnectedStudents = classExamCoordinator.hostingConnectedStudents
    val hostingExam = classExamCoordinator.hostingExam
    val hostingIpAddress = classExamCoordinator.hostingIpAddress
    val isScanningWifiHubs = classExamCoordinator.isScanningWifiHubs
    val discoveredExamHubs = classExamCoordinator.discoveredExamHubs
    val activeExamHubIp = classExamCoordinator.activeExamHubIp
    val isSyncingCloudExams = classExamCoordinator.isSyncingCloudExams

    private val _currentScreen = MutableStateFlow(Screen.DASHBOARD)
    val currentScreen: StateFlow<Screen> = _currentScreen

    // Back navigation stack
    val backStack = mutableListOf<Screen>()
    val libraryMaterials = cloudCatalogCoordinator.libraryMaterials
    val globalStats = analyticsCoordinator.globalStats
    private val dailyQuestionsGoal = analyticsCoordinator.dailyQuestionsGoal
    private val subjectPerformances = analyticsCoordinator.subjectPerformances
    private val todayAnsweredCount = analyticsCoordinator.todayAnsweredCount
    private val studyStreakDays = analyticsCoordinator.studyStreakDays
    private val osceEvaluatedPassRate = analyticsCoordinator.osceEvaluatedPassRate
    val examReadinessMetrics = analyticsCoordinator.examReadinessMetrics

    val activeMaterialName = quizExecutionCoordinator.activeMaterialName
    private val activeMaterial = quizExecutionCoordinator.activeMaterial
    private val rawQuestions = quizExecutionCoordinator.rawQuestions
    private val quizFilter = quizExecutionCoordinator.quizFilter
    private val isShuffleMode = quizExecutionCoordinator.isShuffleMode
    private val isShuffleOptions = quizExecutionCoordinator.isShuffleOptions
    val displayedQuestions = quizExecutionCoordinator.displayedQuestions
    private val currentQuestionIndex = quizExecutionCoordinator.currentQuestionIndex
    private val isTimerActive = quizExecutionCoordinator.isTimerActive
    private val timeLeft = quizExecutionCoordinator.timeLeft
    val currentQuestion = quizExecutionCoordinator.currentQuestion
    private val driveConsentIntent = repository.driveConsentIntent
}
