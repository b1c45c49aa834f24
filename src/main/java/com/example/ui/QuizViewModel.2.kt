package com.example.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.auth.AuthAndPaystackManager
import com.example.auth.UserAuthState
import com.example.batch.BatchMaterialIngestionManager
import com.example.data.CloudCatalog
import com.example.data.EncryptedFileCache
import com.example.data.GlobalStats
import com.example.data.LibraryMaterialWithStats
import com.example.data.LibrarySource
import com.example.data.MaterialWithStats
import com.example.data.QuizDatabase
import com.example.data.QuizRepository
import com.example.data.StudyMaterialCatalog
import com.example.data.WorkspaceMaterial
import com.example.rag.RagPipelineEngine
import com.example.security.SecureLicenseVault
import com.example.sync.DriveSyncStatus
import com.example.sync.GoogleDriveSyncManager
import com.example.sync.WirelessSyncManager
import com.example.ui.coordinator.AiAssistantCoordinator
import com.example.ui.coordinator.AnalyticsCoordinator
import com.example.ui.coordinator.ClassExamCoordinator
import com.example.ui.coordinator.CloudCatalogCoordinator
import com.example.ui.coordinator.IdentitySecurityCoordinator
import com.example.ui.coordinator.OsceSimulationCoordinator
import com.example.ui.coordinator.QuizExecutionCoordinator
import com.example.ui.coordinator.RagQuizGenCoordinator
import com.example.ui.coordinator.StoragePdfCoordinator
import com.example.ui.coordinator.StreamIngestionProgress
import com.example.ui.coordinator.UniversalImportExportCoordinator
import com.example.ui.coordinator.WorkspaceCoordinator
import com.example.workspace.CoreWorkspaceAdapter
import com.example.workspace.PersonalWorkspaceAdapter
import com.example.workspace.model.RagScope
import com.example.workspace.model.UnifiedWorkspace
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Wires the feature coordinators together and re-exposes their state to the UI. Properties
 * initialise from top to bottom, so a coordinator can only be given another coordinator declared
 * above it. Anything declared below is passed in as a lambda, and that lambda must not be called
 * until construction has finished.
 */
class QuizViewModel(application: Application) : AndroidViewModel(application) {
    private val database: QuizDatabase = QuizDatabase.getDatabase(application)
    private val repository: QuizRepository = QuizRepository(database.quizDao())

    /**
     * Holds the quiz preference keys read further down and the one-time "bundled_seeded" flag set
     * in init.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("precious_prefs", Context.MODE_PRIVATE)
    private val cloudPrefs: SharedPreferences = application.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE)
    private val workspacePrefs: SharedPreferences = application.getSharedPreferences("workspace_custom_prefs", Context.MODE_PRIVATE)

    // Cloud Drive Sync Manager
    val encryptedFileCache: EncryptedFileCache = EncryptedFileCache(application)
    /**
     * The same EncryptedFileCache instance is also passed to the storage and import/export
     * coordinators and used for the TTL eviction in init, so all of them work on one cache.
     */
    val googleDriveSyncManager: GoogleDriveSyncManager = GoogleDriveSyncManager(application, repository, encryptedFileCache)
    val driveSyncStatus: StateFlow<DriveSyncStatus> = googleDriveSyncManager.syncStatus


    // Wireless Exchange Sync Service
    private val wirelessSyncManager: WirelessSyncManager = WirelessSyncManager()

    private val searchQuery: MutableStateFlow<String> = MutableStateFlow("")
    private val sortOption: MutableStateFlow<SortOption> = MutableStateFlow(SortOption.RECENTLY_STUDIED)

    /**
     * WhileSubscribed(5000) keeps the upstream query running for five seconds after the last
     * collector leaves, so a configuration change does not restart it. Until the first emission
     * the value is an empty list, which looks the same as having no materials. This holds for
     * every stateIn in this class.
     */
    private val allWorkspaceMaterials: StateFlow<List<WorkspaceMaterial>> = repository.getAllWorkspaceMaterialsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val coreMaterialsWithStats: StateFlow<List<MaterialWithStats>> = repository.getMaterialsWithStats()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val workspaceMaterials: StateFlow<List<WorkspaceMaterial>> = repository.getAllWorkspaceMaterialsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val workspaceMaterialsWithStats: StateFlow<List<MaterialWithStats>> = repository.getWorkspaceMaterialsWithStats()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Identity & Security Coordinator
    val identitySecurityCoordinator: IdentitySecurityCoordinator = IdentitySecurityCoordinator(application, viewModelScope, repository) {
        // The coordinator calls this back to reload the cached cloud catalog.
        loadCachedCloudCatalog()
    }
    val userAuthState: StateFlow<UserAuthState> = identitySecurityCoordinator.userAuthState
    val deviceId: String = identitySecurityCoordinator.deviceId
    /**
     * This is the coordinator's own flow, not a copy. The paywall lambdas below set it to true on
     * that same instance.
     */
    private val showPaywallDialog: MutableStateFlow<Boolean> = identitySecurityCoordinator.showPaywallDialog
    val paywallTriggerFeature: MutableStateFlow<String> = identitySecurityCoordinator.paywallTriggerFeature
    private val userDisplayName: MutableStateFlow<String> = identitySecurityCoordinator.userDisplayName
    private val userStudentId: MutableStateFlow<String> = identitySecurityCoordinator.userStudentId
    private val userIdentityPreference: MutableStateFlow<String> = identitySecurityCoordinator.userIdentityPreference

    // Cloud Catalog Coordinator
    private val cloudCatalogCoordinator: CloudCatalogCoordinator = CloudCatalogCoordinator(application, viewModelScope, repository) { filename, checkSum ->
        identitySecurityCoordinator.isAssetVerified(filename, checkSum)
    }
    /**
     * The catalog coordinator verifies assets through identitySecurityCoordinator.isAssetVerified,
     * so identitySecurityCoordinator must stay declared above it.
     */
    private val cloudCatalog: StateFlow<CloudCatalog> = cloudCatalogCoordinator.cloudCatalog
    private val cloudSyncStatus: StateFlow<CloudSyncStatus> = cloudCatalogCoordinator.cloudSyncStatus

    /**
     * Passing true includes hidden items, so this list ignores the showHiddenCoreItems toggle. The
     * workspace and analytics coordinators read it directly, and the storage coordinator reads it
     * through allMaterials.
     */
    private val allMaterialsCombined: StateFlow<List<LibraryMaterialWithStats>> = repository.getAllUnifiedMaterialsWithStatsFlow(true)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Workspace Coordinator
    private val workspaceCoordinator: WorkspaceCoordinator = WorkspaceCoordinator(application, viewModelScope, repository, database.quizDao(), identitySecurityCoordinator, googleDriveSyncManager,
        { userAuthState.value },
        { allMaterialsCombined.value },
        { getEffectiveApiKey() },
        { feature, _ ->
            paywallTriggerFeature.value = feature
            // The paywall callback ignores its second argument; only the feature name is recorded
            // before the dialog flag is raised.
            showPaywallDialog.value = true
        },
        { subject -> ensureCustomSubjectExists(subject) },
        { loadCachedCloudCatalog() },
        { screen: Screen -> _currentScreen.value = screen }
    )
    /**
     * The last lambda passed above sets _currentScreen directly and does not push onto backStack.
     */
    val selectedLibrarySource: StateFlow<LibrarySource> = workspaceCoordinator.selectedLibrarySource
    val showHiddenCoreItems: StateFlow<Boolean> = workspaceCoordinator.showHiddenCoreItems
    val isGoogleWorkspaceEligible: StateFlow<Boolean> = workspaceCoordinator.isGoogleWorkspaceEligible
    /**
     * Points at the same flow as isGoogleWorkspaceEligible, so the two always report the same
     * value.
     */
    val hasPersonalVaultAccess: StateFlow<Boolean> = workspaceCoordinator.isGoogleWorkspaceEligible
    val isRecurringSubscriptionActive: StateFlow<Boolean> = identitySecurityCoordinator.isRecurringSubscriptionActive
    private val purchasedWorkspaceIds: MutableStateFlow<Set<String>> = workspaceCoordinator.purchasedWorkspaceIds
    private val availableWorkspaces: MutableStateFlow<List<UnifiedWorkspace>> = workspaceCoordinator.availableWorkspaces
    private val activeWorkspaceId: MutableStateFlow<String> = workspaceCoordinator.activeWorkspaceId
    private val activeWorkspace: StateFlow<UnifiedWorkspace> = workspaceCoordinator.activeWorkspace
    val activeRagScope: MutableStateFlow<RagScope> = workspaceCoordinator.activeRagScope
    private val marketplaceCatalog: MutableStateFlow<List<UnifiedWorkspace>> = workspaceCoordinator.marketplaceCatalog

    // Materials With Progress Stats Combiner
    private val allMaterials: StateFlow<List<MaterialWithStats>> = allMaterialsCombined
        .map { unified ->
            unified.map { libItem ->
                com.example.data.MaterialWithStats(
                    material = com.example.data.StudyMaterial(
                        id = libItem.id,
                        title = libItem.title,
                        subject = libItem.subject,
                        colorHex = libItem.colorHex,
                        emoji = libItem.emoji,
                        originalPdfName = libItem.originalPdfName,
                        timestamp = libItem.timestamp,
                        markForLaterUpdate = libItem.markForLaterUpdate,
                        isAggregateParent = libItem.isAggregateParent
                    ),
                    totalAttempted = libItem.totalAttempted,
                    totalCorrect = libItem.totalCorrect,
                    progressPercentage = libItem.progressPercentage,
                    accuracyPercentage = libItem.accuracyPercentage,
                    xpEarnedInMaterial = libItem.xpEarnedInMaterial,
                    cachedQuestionsJson = libItem.cachedQuestionsJson
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Storage & PDF Coordinator
    private val storagePdfCoordinator: StoragePdfCoordinator = StoragePdfCoordinator(application, viewModelScope, repository, encryptedFileCache, googleDriveSyncManager,
        { allMaterials.value },
        { defaultExamTimerSeconds.value },
        { activeWorkspaceId.value },
        { userAuthState.value },
        { getEffectiveApiKey() },
        { scanLocalPdfMaterialsIntoDatabase() },
        { subject -> ensureCustomSubjectExists(subject) }
    )
    /**
     * The timer lambda above reads defaultExamTimerSeconds, which is declared further down. The
     * coordinator must not call it during its own construction.
     */
    private val lruStorageManager = storagePdfCoordinator.lruStorageManager
    val lruCacheStats = storagePdfCoordinator.lruCacheStats
    private val pdfDownloadProgress = storagePdfCoordinator.pdfDownloadProgress
    val pdfDownloadErrors = storagePdfCoordinator.pdfDownloadErrors
    val uploadOperationStatus = storagePdfCoordinator.uploadOperationStatus
    val isUploadingDoc = storagePdfCoordinator.isUploadingDoc
    val retrievingDriveDocName = storagePdfCoordinator.retrievingDriveDocName


    // Share intent to import file
    private val _pendingIncomingSharedFile = MutableStateFlow<String?>(null)
    /**
     * Null means no shared file is waiting to be imported.
     */
    val pendingIncomingSharedFile: StateFlow<String?> = _pendingIncomingSharedFile.asStateFlow()

    // Quiz Execution Coordinator
    private val quizExecutionCoordinator: QuizExecutionCoordinator = QuizExecutionCoordinator(application, viewModelScope, repository, database,
        { shuffleOptionsEnabled.value },
        { defaultExamTimerSeconds.value },
        { screen: Screen -> _currentScreen.value = screen }
    )
    /**
     * Shuffle and timer settings are passed as lambdas, so a changed preference is picked up at
     * the next read rather than fixed at construction.
     */
    val activeMaterialName = quizExecutionCoordinator.activeMaterialName
    val activeMaterial = quizExecutionCoordinator.activeMaterial
    private val rawQuestions = quizExecutionCoordinator.rawQuestions
    private val quizFilter = quizExecutionCoordinator.quizFilter
    val isShuffleMode = quizExecutionCoordinator.isShuffleMode
    val isShuffleOptions = quizExecutionCoordinator.isShuffleOptions

    private val displayedQuestions = quizExecutionCoordinator.displayedQuestions

    private val currentQuestionIndex = quizExecutionCoordinator.currentQuestionIndex
    val isTimerActive = quizExecutionCoordinator.isTimerActive
    private val timeLeft = quizExecutionCoordinator.timeLeft

    val currentQuestion = quizExecutionCoordinator.currentQuestion

    // Analytics Coordinator
    private val analyticsCoordinator: AnalyticsCoordinator = AnalyticsCoordinator(application, viewModelScope, repository.getGlobalStats(), allMaterialsCombined)
    /**
     * Receives core-only totals from repository.getGlobalStats(). globalStats below adds the
     * workspace totals on top: 10 core materials plus 4 workspace materials is 10 here and 14
     * there.
     */
    val dailyQuestionsGoal = analyticsCoordinator.dailyQuestionsGoal
    val subjectPerformances = analyticsCoordinator.subjectPerformances
    val todayAnsweredCount = analyticsCoordinator.todayAnsweredCount
    val studyStreakDays = analyticsCoordinator.studyStreakDays
    val osceEvaluatedPassRate = analyticsCoordinator.osceEvaluatedPassRate
    val examReadinessMetrics = analyticsCoordinator.examReadinessMetrics

    // MedDeck Universal Sync Strategies Coordinator
    private val universalImportExportCoordinator: UniversalImportExportCoordinator = UniversalImportExportCoordinator(application, viewModelScope, repository, database, encryptedFileCache, wirelessSyncManager,
        { activeWorkspaceId.value },
        { userAuthState.value },
        { feature, _ ->
            paywallTriggerFeature.value = feature
            showPaywallDialog.value = true
        },
        { scanLocalPdfMaterialsIntoDatabase() },
        { subject -> ensureCustomSubjectExists(subject) }
    )
    private val meddeckEngine = universalImportExportCoordinator.meddeckEngine
    private val meddeckOperationStatus = universalImportExportCoordinator.meddeckOperationStatus
    val importState = universalImportExportCoordinator.importState
    val localIp = universalImportExportCoordinator.localIp
    val isSharing = universalImportExportCoordinator.isSharing
    val sharingMaterialName = universalImportExportCoordinator.sharingMaterialName
    val discoveredSenders = universalImportExportCoordinator.discoveredSenders
    val isScanning = universalImportExportCoordinator.isScanning
    val syncProgress = universalImportExportCoordinator.syncProgress

    // Customer Support Dialog State
    private val showCustomerSupportDialog = MutableStateFlow(false)

    // Scientific Calculator Dialog state
    private val showScientificCalculator = MutableStateFlow(false)

    // AI Assistant Coordinator
    val aiAssistantCoordinator: AiAssistantCoordinator = AiAssistantCoordinator(application, viewModelScope, repository, database) {
        // The material name is read when the lambda is called, not at construction.
        activeMaterialName.value
    }
    private val aiUserApiKey = aiAssistantCoordinator.aiUserApiKey
    private val forceOnDeviceMode = aiAssistantCoordinator.forceOnDeviceMode
    val showAiSheet = aiAssistantCoordinator.showAiSheet
    val aiMessages = aiAssistantCoordinator.aiMessages
    private val aiIsLoading = aiAssistantCoordinator.aiIsLoading

    // OSCE Simulation Coordinator
    private val osceSimulationCoordinator: OsceSimulationCoordinator = OsceSimulationCoordinator(application, viewModelScope,
        { subject -> ensureCustomSubjectExists(subject) },
        { screen: Screen -> _currentScreen.value = screen },
        { getEffectiveApiKey() },
        { forceOnDeviceMode.value },
        { hapticFeedbackEnabled.value },
        { prompt, key ->
            aiAssistantCoordinator.callGeminiApi(prompt, key) ?: ""
        }
    )
    /**
     * A null reply from callGeminiApi is turned into an empty string before it reaches the OSCE
     * coordinator. The on-device and haptic flags passed above are read at call time.
     */
    val customOsceCases = osceSimulationCoordinator.customOsceCases
    private val allOsceCases = osceSimulationCoordinator.allOsceCases
    val activeOsceCase = osceSimulationCoordinator.activeOsceCase
    val oscePatientAffect = osceSimulationCoordinator.oscePatientAffect
    private val osceMessages = osceSimulationCoordinator.osceMessages
    val osceTimerSecondsLeft = osceSimulationCoordinator.osceTimerSecondsLeft
    private val osceSelectedTimerMinutes = osceSimulationCoordinator.osceSelectedTimerMinutes
    val osceIsActive = osceSimulationCoordinator.osceIsActive
    val osceIsPatientThinking = osceSimulationCoordinator.osceIsPatientThinking
    val osceIsEvaluating = osceSimulationCoordinator.osceIsEvaluating
    val osceEvaluationResult = osceSimulationCoordinator.osceEvaluationResult
    val osceAudioEnabled = osceSimulationCoordinator.osceAudioEnabled
    val osceIsSpeaking = osceSimulationCoordinator.osceIsSpeaking
    val osceIsListening = osceSimulationCoordinator.osceIsListening
    val pendingOsceUpload = osceSimulationCoordinator.pendingOsceUpload

    // RAG & Auto-Quiz Generator Coordinator
    private val ragQuizGenCoordinator: RagQuizGenCoordinator = RagQuizGenCoordinator(application, viewModelScope, repository, database,
        { getEffectiveApiKey() },
        { forceOnDeviceMode.value },
        { activeWorkspaceId.value },
        { feature, _ ->
            paywallTriggerFeature.value = feature
            showPaywallDialog.value = true
        },
        { activeRagScope.value },
        { subject -> ensureCustomSubjectExists(subject) },
        { _, subject -> ensureCustomSubjectExists(subject) }
    )
    /**
     * The same engine instance is handed to batchIngestionManager, so RAG search and batch
     * ingestion share one engine.
     */
    val ragEngine: RagPipelineEngine = ragQuizGenCoordinator.ragEngine
    val ragQueryText = ragQuizGenCoordinator.ragQueryText
    val ragSearchResults = ragQuizGenCoordinator.ragSearchResults
    private val ragIsSearching = ragQuizGenCoordinator.ragIsSearching
    val ragGenerationProgress = ragQuizGenCoordinator.ragGenerationProgress
    val ragDraftQuiz = ragQuizGenCoordinator.ragDraftQuiz
    val ragSelectedDifficulty = ragQuizGenCoordinator.ragSelectedDifficulty
    private val ragCustomInstructions = ragQuizGenCoordinator.ragCustomInstructions
    private val ragSourceNotes = ragQuizGenCoordinator.ragSourceNotes
    private val ragMaterialTitle = ragQuizGenCoordinator.ragMaterialTitle
    private val ragSelectedSubject = ragQuizGenCoordinator.ragSelectedSubject
    private val ragIsPastQuestionMode = ragQuizGenCoordinator.ragIsPastQuestionMode
    val ragPromptStyleMode = ragQuizGenCoordinator.ragPromptStyleMode
    val ragStyleFallbackNotification = ragQuizGenCoordinator.ragStyleFallbackNotification
    private val ragPdfBase64 = ragQuizGenCoordinator.ragPdfBase64

    // AI Generator Engine State
    private val targetGenMaterial = ragQuizGenCoordinator.targetGenMaterial
    val isGenInProgress = ragQuizGenCoordinator.isGenInProgress
    private val genErrorMessage = ragQuizGenCoordinator.genErrorMessage
    val genStrategyMode = ragQuizGenCoordinator.genStrategyMode
    val genCustomPrompt = ragQuizGenCoordinator.genCustomPrompt
    val genProgressMessage = ragQuizGenCoordinator.genProgressMessage
    val genQuestionCount = ragQuizGenCoordinator.genQuestionCount

    // Related Past Questions Search Popup State
    private val relatedPastQuestionsMaterial = ragQuizGenCoordinator.relatedPastQuestionsMaterial
    private val relatedPastQuestionsQuery = ragQuizGenCoordinator.relatedPastQuestionsQuery
    val relatedPastQuestionsResults = ragQuizGenCoordinator.relatedPastQuestionsResults
    private val relatedPastQuestionsTiers = ragQuizGenCoordinator.relatedPastQuestionsTiers
    val relatedPastQuestionsDisplayLimit = ragQuizGenCoordinator.relatedPastQuestionsDisplayLimit
    val isRelatedPastQuestionsLoading = ragQuizGenCoordinator.isRelatedPastQuestionsLoading
    val relatedPastQuestionsIsGlobal = ragQuizGenCoordinator.relatedPastQuestionsIsGlobal

    // Quiz preference flows
    private val autoShowExplanations = MutableStateFlow(prefs.getBoolean("pref_auto_show_explanations", true))
    /**
     * These defaults apply when a key has never been written: explanations shown, options not
     * shuffled, haptics on.
     */
    private val shuffleOptionsEnabled = MutableStateFlow(prefs.getBoolean("pref_shuffle_options", false))
    private val hapticFeedbackEnabled = MutableStateFlow(prefs.getBoolean("pref_haptic_feedback", true))
    /**
     * The default exam timer is 60 seconds. The storage and quiz coordinators declared above read
     * it through lambdas.
     */
    private val defaultExamTimerSeconds = MutableStateFlow(prefs.getInt("pref_default_exam_timer_sec", 60))

    // Additional identity state
    private val secureLicenseVault: SecureLicenseVault = identitySecurityCoordinator.secureLicenseVault
    val authManager: AuthAndPaystackManager = identitySecurityCoordinator.authManager
    val isCloudSyncActivated: MutableStateFlow<Boolean> = identitySecurityCoordinator.isCloudSyncActivated
    val isManualActivation: MutableStateFlow<Boolean> = identitySecurityCoordinator.isManualActivation
    val isUnlocked: MutableStateFlow<Boolean> = identitySecurityCoordinator.isUnlocked
    private val requiredUpdateUrl: MutableStateFlow<String> = identitySecurityCoordinator.requiredUpdateUrl
    val isPublisherAdminUnlocked: StateFlow<Boolean> = identitySecurityCoordinator.isPublisherAdminUnlocked
    private val adminLicenseInfo: StateFlow<String> = identitySecurityCoordinator.adminLicenseInfo
    private val paystackPublicKey: MutableStateFlow<String> = identitySecurityCoordinator.paystackPublicKey

    // Additional workspace state
    private val coreWorkspaceAdapter: CoreWorkspaceAdapter = workspaceCoordinator.coreWorkspaceAdapter
    private val personalWorkspaceAdapter: PersonalWorkspaceAdapter = workspaceCoordinator.personalWorkspaceAdapter
    private val showWorkspaceRestrictedDialog: StateFlow<Boolean> = workspaceCoordinator.showWorkspaceRestrictedDialog
    private val showWorkspacePurchaseDialog: StateFlow<UnifiedWorkspace> = workspaceCoordinator.showWorkspacePurchaseDialog
    private val showSignInRequiredForPurchaseDialog: StateFlow<UnifiedWorkspace> = workspaceCoordinator.showSignInRequiredForPurchaseDialog
    private val streamIngestionProgress: MutableStateFlow<StreamIngestionProgress> = workspaceCoordinator.streamIngestionProgress
    private val creatorSubaccountCode: MutableStateFlow<String> = workspaceCoordinator.creatorSubaccountCode
    private val creatorBankName: MutableStateFlow<String> = workspaceCoordinator.creatorBankName
    private val creatorAccountNumber: MutableStateFlow<String> = workspaceCoordinator.creatorAccountNumber
    private val creatorAccountName: MutableStateFlow<String> = workspaceCoordinator.creatorAccountName
    private val creatorDmcaAccepted: MutableStateFlow<Boolean> = workspaceCoordinator.creatorDmcaAccepted
    private val customSubjects: StateFlow<List<String>> = workspaceCoordinator.customSubjects

    // Additional cloud catalog state
    val isRemoteAdminEnabled: MutableStateFlow<Boolean> = cloudCatalogCoordinator.isRemoteAdminEnabled

    private val coreSubjects: StateFlow<List<String>> = cloudCatalogCoordinator.coreSubjects
    private val allSubjects: StateFlow<List<String>> = cloudCatalogCoordinator.allSubjects
    private val quizDownloadStates: StateFlow<Map<String, DownloadState>> = cloudCatalogCoordinator.quizDownloadStates
    private val studyMaterialCatalogs: StateFlow<Map<String, StudyMaterialCatalog>> = cloudCatalogCoordinator.studyMaterialCatalogs
    private val studyMaterialCatalogLoading = cloudCatalogCoordinator.studyMaterialCatalogLoading
    private val studyMaterialCatalogErrors = cloudCatalogCoordinator.studyMaterialCatalogErrors

    // Class & Exams State
    val classExamCoordinator: ClassExamCoordinator = ClassExamCoordinator(application, viewModelScope, repository, database, wirelessSyncManager) {
        // Auth state is read on each call, so sign-in changes made after construction are seen.
        userAuthState.value
    }
    private val userClasses = classExamCoordinator.userClasses
    val teacherClasses = classExamCoordinator.teacherClasses
    val classExams = classExamCoordinator.classExams
    val isRefreshingTeacherClasses = classExamCoordinator.isRefreshingTeacherClasses
    val isWifiHubHosting = classExamCoordinator.isWifiHubHosting
    val hostingConnectedStudents = classExamCoordinator.hostingConnectedStudents
    val hostingExam = classExamCoordinator.hostingExam
    val hostingIpAddress = classExamCoordinator.hostingIpAddress
    val isScanningWifiHubs = classExamCoordinator.isScanningWifiHubs
    val discoveredExamHubs = classExamCoordinator.discoveredExamHubs
    val activeExamHubIp = classExamCoordinator.activeExamHubIp
    val isSyncingCloudExams = classExamCoordinator.isSyncingCloudExams

    // Batch material ingestion
    val batchIngestionManager: BatchMaterialIngestionManager = BatchMaterialIngestionManager(application, repository,
        ragQuizGenCoordinator.ragEngine, googleDriveSyncManager,
        { identitySecurityCoordinator.authManager.getOrRefreshDriveToken() },
        { getEffectiveApiKey() }
    )
    val batchProgress = batchIngestionManager.progress

    // Routing back stack
    private val _currentScreen = MutableStateFlow<Screen>(Screen.Dashboard)
    /**
     * _currentScreen is declared after every coordinator that was given a navigation lambda. Those
     * lambdas only work once construction has finished, because before that this field is not yet
     * set.
     */
    val currentScreen: StateFlow<Screen> = _currentScreen.asStateFlow()

    /**
     * Starts with the same screen as _currentScreen, so the bottom of the stack matches the
     * initial screen.
     */
    private val backStack = mutableListOf<Screen>(Screen.Dashboard)

    // Library view filtered by the selected source, visibility, search text and sort order
    @OptIn(ExperimentalCoroutinesApi::class)
    val libraryMaterials: StateFlow<List<LibraryMaterialWithStats>> = combine(
        workspaceCoordinator.selectedLibrarySource,
        workspaceCoordinator.showHiddenCoreItems,
        searchQuery,
        sortOption
    ) { source, showHidden, query, sort ->
        Triple(source, showHidden, query to sort)
    }.flatMapLatest { (_, showHidden, querySort) ->
        repository.getAllUnifiedMaterialsWithStatsFlow(showHidden).map { list ->
            list.filter { querySort.first.isBlank() || it.title.contains(querySort.first, ignoreCase = true) }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Inherits the search filter of libraryMaterials. A blank or whitespace-only query keeps every
     * item; otherwise titles are matched as case-insensitive substrings, so "card" matches
     * "Cardiology Basics". Any change to the combined inputs makes flatMapLatest cancel the
     * running repository query and start a new one.
     */
    val materials: StateFlow<List<MaterialWithStats>> = libraryMaterials
        .map { unified ->
            unified.map { libItem ->
                com.example.data.MaterialWithStats(
                    material = com.example.data.StudyMaterial(
                        id = libItem.id,
                        title = libItem.title,
                        subject = libItem.subject,
                        colorHex = libItem.colorHex,
                        emoji = libItem.emoji,
                        originalPdfName = libItem.originalPdfName,
                        timestamp = libItem.timestamp,
                        markForLaterUpdate = libItem.markForLaterUpdate,
                        isAggregateParent = libItem.isAggregateParent
                    ),
                    totalAttempted = libItem.totalAttempted,
                    totalCorrect = libItem.totalCorrect,
                    progressPercentage = libItem.progressPercentage,
                    accuracyPercentage = libItem.accuracyPercentage,
                    xpEarnedInMaterial = libItem.xpEarnedInMaterial,
                    cachedQuestionsJson = libItem.cachedQuestionsJson
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Core and workspace totals merged into one summary
    val globalStats: StateFlow<GlobalStats> = combine(repository.getGlobalStats(), repository.getWorkspaceGlobalStats()) { core, workspace ->
        GlobalStats(
            core.totalMaterials + workspace.totalMaterials,
            core.totalQuestions + workspace.totalQuestions,
            core.totalAnswered + workspace.totalAnswered,
            core.totalCorrect + workspace.totalCorrect,
            core.totalXp + workspace.totalXp
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), GlobalStats(0, 0, 0, 0, 0))

    val driveConsentIntent = identitySecurityCoordinator.driveConsentIntent

    /**
     * The launches below run as separate coroutines, so the order in which they start does not fix
     * the order in which they finish.
     */
    init {
        // Seed the bundled materials once per install
        viewModelScope.launch {
            // The flag is written only after seeding returns. If seeding throws, the flag stays
            // false and seeding is attempted again on the next start. apply() writes
            // asynchronously, so a process death right after seeding can also lead to a second
            // run.
            if (!prefs.getBoolean("bundled_seeded", false)) {
                repository.seedBundledMaterials(application.assets)
                prefs.edit().putBoolean("bundled_seeded", true).apply()
            }
        }
        viewModelScope.launch {
            repository.normalizeAllExistingSubjects()
        }
        viewModelScope.launch {
            // Cleanup runs to completion before the scan, so the scan sees the files as cleanup
            // left them.
            performPdfCleanup()
            scanLocalPdfMaterialsIntoDatabase()
            loadCustomOsceChecklists()
            // One snapshot serves both for subject registration and as the eviction guard.
            // Workspace materials added after this read are not in it.
            val workspaceMats = repository.getAllWorkspaceMaterials()
            for (m in workspaceMats) {
                ensureCustomSubjectExists(m.subject)
            }
            // A cached file is evicted only when the sync manager reports it evictable against
            // this snapshot.
            encryptedFileCache.performTtlEviction { fileName ->
                googleDriveSyncManager.isWorkspaceSafeToEvict(fileName, workspaceMats)
            }
            // Any failure in indexing, Errors included, is logged here instead of escaping the
            // coroutine, where an uncaught exception would crash the app. The API key is read
            // once, at this point.
            try {
                ragEngine.indexAllCoreQuestionsIfNeeded(getEffectiveApiKey())
            } catch (e: Throwable) {
                Log.e("QuizVM", "Background Core RAG indexing error", e)
            }
        }
        // Runs synchronously in init, after the coroutines above have been launched.
        loadCachedCloudCatalog()
        viewModelScope.launch {
            // This collect does not complete while the ViewModel is alive. Every emission
            // re-registers all core subjects, including ones already registered.
            repository.getDistinctCoreSubjectsFlow().collect { subjects ->
                subjects.forEach { ensureCustomSubjectExists(it) }
            }
        }
    }

}
