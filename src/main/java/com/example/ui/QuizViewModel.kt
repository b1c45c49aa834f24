/*
 * Acts as the one object the screens talk to: it builds a set of coordinators around one shared
 * database, repository and preference files, republishes their state flows, and forwards each user
 * action to the coordinator that owns it. Coordinators reach each other through lambdas that read
 * fields at call time, so those lambdas must not run until construction has passed the fields they
 * use. Derived flows combine repository data with user inputs such as search text and sort order.
 * Navigation is a back stack of Screen values held here. Drive sync runs either debounced after
 * edits or on demand, and only for a signed-in, licensed user.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.auth.AuthAndPaystackManager
import com.example.auth.UserAuthState
import com.example.batch.BatchMaterialIngestionManager
import com.example.classexam.ClassExam
import com.example.classexam.ExamResult
import com.example.data.CloudCatalog
import com.example.data.CloudCategory
import com.example.data.CloudSubject
import com.example.data.EncryptedFileCache
import com.example.data.Flashcard
import com.example.data.GlobalStats
import com.example.data.LibraryMaterialWithStats
import com.example.data.LibrarySource
import com.example.data.MaterialWithStats
import com.example.data.QuizDatabase
import com.example.data.QuizMaterial
import com.example.data.QuizQuestion
import com.example.data.QuizRepository
import com.example.data.StudyMaterialCatalog
import com.example.data.WorkspaceMaterial
import com.example.importexport.ImportCommitResult
import com.example.importexport.ImportPreviewResult
import com.example.meddeck.MeddeckImportResult
import com.example.rag.MedicalDifficultyLevel
import com.example.rag.RagPipelineEngine
import com.example.security.SecureLicenseVault
import com.example.sync.DiscoveredSender
import com.example.sync.DriveSyncStatus
import com.example.sync.GoogleDriveSyncManager
import com.example.sync.WirelessSyncManager
import com.example.sync.restoreSubjectVaultFromDrive
import com.example.ui.coordinator.AiAssistantCoordinator
import com.example.ui.coordinator.getQuestionImages
import com.example.ui.coordinator.AnalyticsCoordinator
import com.example.ui.coordinator.ClassExamCoordinator
import com.example.ui.coordinator.CloudCatalogCoordinator
import com.example.ui.coordinator.ExamSubmitOutcome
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Property initializers run top to bottom, followed by init, so a coordinator built early can only
 * reach later fields through lambdas invoked afterwards. Work started with viewModelScope.launch
 * is cancelled by the framework when the ViewModel is cleared.
 */
class QuizViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Prices are held both as naira doubles and as kobo longs. Each kobo value is the naira value
     * times 100.
     */
    companion object {
        /**
         * The monthly price, the discounted full price and both upgrade prices share the same
         * value, so changing one of them leaves the others as they are.
         */
        const val PRICE_MONTHLY_NGN = 2030.46
        const val PRICE_YEARLY_NGN = 15329.95
        const val PRICE_FULL_DISCOUNTED_NGN = 2030.46
        const val PRICE_YEARLY_ORIGINAL_NGN = 24000.00
        const val PRICE_FULL_ORIGINAL_NGN = 12000.00
        const val PRICE_UPGRADE_ORIGINAL_NGN = 2030.46
        const val PRICE_UPGRADE_DISCOUNTED_NGN = 2030.46
        /**
         * 2030.46 × 100 = 203046 and 15329.95 × 100 = 1532995, so these Long amounts match
         * PRICE_MONTHLY_NGN and PRICE_YEARLY_NGN exactly with no rounding. Keep both pairs in step
         * when a price changes.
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

    /**
     * QuizDatabase.getDatabase receives the Application. The repository, the DAO handed to the
     * workspace coordinator and the database handed to several other coordinators all come from
     * this one instance.
     */
    private val database: QuizDatabase = QuizDatabase.getDatabase(application)
    /**
     * Every coordinator receives this same repository. Marking it internal lets other code in the
     * module read it.
     */
    internal val repository = QuizRepository(database.quizDao())

    /**
     * Holds the quiz preferences loaded into the flows further down and the one-time
     * bundled_seeded flag checked in init. MODE_PRIVATE limits the file to this app.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("precious_prefs", Context.MODE_PRIVATE)
    private val cloudPrefs: SharedPreferences = application.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE)
    private val workspacePrefs: SharedPreferences = application.getSharedPreferences("workspace_custom_prefs", Context.MODE_PRIVATE)

    // Cloud Drive Sync Manager
    val encryptedFileCache: EncryptedFileCache = EncryptedFileCache(application)
    /**
     * The manager shares the repository and the encrypted cache, so a sync works on the same rows
     * and cached files the screens change. scheduleDebouncedDriveSync, triggerManualDriveSync,
     * restoreSubjectFromDrive and the eviction check in init all go through it.
     */
    val googleDriveSyncManager: GoogleDriveSyncManager = GoogleDriveSyncManager(application, repository, encryptedFileCache)
    /**
     * Both values are the manager's own flows assigned by reference, so collectors see the
     * manager's updates directly.
     */
    val driveSyncStatus: StateFlow<DriveSyncStatus> = googleDriveSyncManager.syncStatus
    val lastDriveSyncTimestamp: StateFlow<Long> = googleDriveSyncManager.lastSyncTimestamp


    // Wireless Exchange Sync Service
    private val wirelessSyncManager: WirelessSyncManager = WirelessSyncManager()

    /**
     * Search text and sort order feed libraryMaterials. Writing either one restarts the library
     * query.
     */
    val searchQuery: MutableStateFlow<String> = MutableStateFlow("")
    /**
     * The library opens sorted by most recently studied until the user picks another option.
     */
    val sortOption: MutableStateFlow<SortOption> = MutableStateFlow(SortOption.RECENTLY_STUDIED)

    /**
     * WhileSubscribed(5000) keeps the repository flow running for five seconds after the last
     * collector leaves, so a quick configuration change does not restart the query. Collectors see
     * an empty list until the first real emission. Every stateIn in this class uses the same
     * window.
     */
    private val allWorkspaceMaterials: StateFlow<List<WorkspaceMaterial>> = repository.getAllWorkspaceMaterialsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Core-only materials with their stats, as the repository computes them.
     */
    private val coreMaterialsWithStats: StateFlow<List<MaterialWithStats>> = repository.materialsWithStats
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val workspaceMaterials: StateFlow<List<WorkspaceMaterial>> = repository.getAllWorkspaceMaterialsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Workspace-only materials with their stats. The combined list used by the screens is
     * allMaterialsCombined, further down.
     */
    private val workspaceMaterialsWithStats: StateFlow<List<MaterialWithStats>> = repository.workspaceMaterialsWithStats
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Identity & Security Coordinator
    val identitySecurityCoordinator: IdentitySecurityCoordinator = IdentitySecurityCoordinator(application, viewModelScope, repository) {
        // Reloading the catalog reaches cloudCatalogCoordinator and workspaceCoordinator through
        // loadCachedCloudCatalog. Both are declared below, so the identity coordinator must not
        // call this lambda while it is being constructed.
        loadCachedCloudCatalog()
    }
    /**
     * The Drive sync methods read user, isPaidInCloud and isActivatedInCloud from this flow's
     * current value to decide whether a sync may run.
     */
    val userAuthState: StateFlow<UserAuthState> = identitySecurityCoordinator.userAuthState
    /**
     * Read once at construction, so it is a plain String and not a flow.
     */
    val deviceId: String = identitySecurityCoordinator.deviceId
    /**
     * This is the coordinator's own flow, not a copy. The coordinators raise it on that same
     * instance through IdentitySecurityCoordinator.openPaywall.
     */
    val showPaywallDialog: MutableStateFlow<Boolean> = identitySecurityCoordinator.showPaywallDialog
    /**
     * These are the coordinator's MutableStateFlows passed by reference, so a screen that writes
     * to them changes the coordinator's state directly.
     */
    val paywallTriggerFeature: MutableStateFlow<String> = identitySecurityCoordinator.paywallTriggerFeature
    val userDisplayName: MutableStateFlow<String> = identitySecurityCoordinator.userDisplayName
    val userStudentId: MutableStateFlow<String> = identitySecurityCoordinator.userStudentId
    val userIdentityPreference: MutableStateFlow<String> = identitySecurityCoordinator.userIdentityPreference

    // Cloud Catalog Coordinator
    private val cloudCatalogCoordinator: CloudCatalogCoordinator = CloudCatalogCoordinator(application, viewModelScope, repository) { subjectName, quizFileName ->
        getLocalPdfFile(subjectName, quizFileName)
    }
    /**
     * The catalog coordinator finds downloaded PDFs through getLocalPdfFile, which reaches the
     * storage coordinator declared below, so it must not be called during construction.
     */
    val cloudCatalog: StateFlow<CloudCatalog?> = cloudCatalogCoordinator.cloudCatalog
    /**
     * Status of catalog fetches made through fetchCloudCatalog and the other catalog methods
     * below.
     */
    val cloudSyncStatus: StateFlow<CloudSyncStatus> = cloudCatalogCoordinator.cloudSyncStatus

    /**
     * Passing true includes hidden items, so this list ignores the showHiddenCoreItems toggle. The
     * workspace and analytics coordinators read it directly, and the screens read it through
     * allMaterials.
     */
    private val allMaterialsCombined: StateFlow<List<LibraryMaterialWithStats>> = repository.getAllUnifiedMaterialsWithStatsFlow(true)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Workspace Coordinator
    private val workspaceCoordinator: WorkspaceCoordinator = WorkspaceCoordinator(application, viewModelScope, repository, database.quizDao(), identitySecurityCoordinator, googleDriveSyncManager,
        { ragEngine },
        { allMaterialsCombined },
        { getEffectiveApiKey() },
        { subjectName, quizFileName -> getLocalPdfFile(subjectName, quizFileName) },
        { subjectName -> cloudCatalogCoordinator.getSubjectId(subjectName) },
        { scheduleDebouncedDriveSync() },
        { screen: Screen -> _currentScreen.value = screen }
    )
    /**
     * The workspace coordinator owns these flows, and setLibrarySource changes the source.
     * libraryMaterials, getSubjects, deleteMaterial, isCorePreviewMode and
     * fetchStudyMaterialsCatalog all read selectedLibrarySource.
     */
    val selectedLibrarySource: StateFlow<LibrarySource> = workspaceCoordinator.selectedLibrarySource
    val showHiddenCoreItems: StateFlow<Boolean> = workspaceCoordinator.showHiddenCoreItems
    val isGoogleWorkspaceEligible: StateFlow<Boolean> = workspaceCoordinator.isGoogleWorkspaceEligible
    /**
     * The same flow object as isGoogleWorkspaceEligible, so the two always hold the same value.
     */
    val hasPersonalVaultAccess: StateFlow<Boolean> = workspaceCoordinator.isGoogleWorkspaceEligible
    /**
     * Comes from the identity coordinator even though it sits among the workspace flows.
     */
    val isRecurringSubscriptionActive: StateFlow<Boolean> = identitySecurityCoordinator.isRecurringSubscriptionActive
    /**
     * Its current value is the default argument of refreshAvailableWorkspaces.
     */
    val purchasedWorkspaceIds: MutableStateFlow<Set<String>> = workspaceCoordinator.purchasedWorkspaceIds
    val availableWorkspaces: MutableStateFlow<List<UnifiedWorkspace>> = workspaceCoordinator.availableWorkspaces
    /**
     * Writable from the screens. activeWorkspace is the coordinator's flow of the matching
     * workspace.
     */
    val activeWorkspaceId: MutableStateFlow<String> = workspaceCoordinator.activeWorkspaceId
    val activeWorkspace: StateFlow<UnifiedWorkspace> = workspaceCoordinator.activeWorkspace
    val activeRagScope: MutableStateFlow<RagScope> = workspaceCoordinator.activeRagScope
    /**
     * fetchCloudCatalog rewrites this list when a catalog fetch reports a document total.
     */
    val marketplaceCatalog: MutableStateFlow<List<UnifiedWorkspace>> = workspaceCoordinator.marketplaceCatalog

    // Materials With Progress Stats Combiner
    val allMaterials: StateFlow<List<MaterialWithStats>> = QuizViewModelSpecialMapFlow2(allMaterialsCombined)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Storage & PDF Coordinator
    private val storagePdfCoordinator: StoragePdfCoordinator = StoragePdfCoordinator(application, viewModelScope, repository, encryptedFileCache, googleDriveSyncManager,
        { workspaceCoordinator },
        { identitySecurityCoordinator },
        { cloudCatalogCoordinator },
        { ragEngine },
        { getEffectiveApiKey() },
        { scheduleDebouncedDriveSync() },
        { screen: Screen -> navigateTo(screen) }
    )
    /**
     * The rag engine lambda above reads ragEngine, which is declared further down. The
     * coordinator must not call it during its own construction.
     */
    private val lruStorageManager = storagePdfCoordinator.lruStorageManager
    /**
     * The storage coordinator owns these flows. The storage methods below act on that same
     * coordinator, so screens can watch download and upload work here.
     */
    val lruCacheStats = storagePdfCoordinator.lruCacheStats
    val pdfDownloadProgress = storagePdfCoordinator.pdfDownloadProgress
    val pdfDownloadErrors = storagePdfCoordinator.pdfDownloadErrors
    val uploadOperationStatus = storagePdfCoordinator.uploadOperationStatus
    val isUploadingDoc = storagePdfCoordinator.isUploadingDoc
    val retrievingDriveDocName = storagePdfCoordinator.retrievingDriveDocName


    // Share intent to import file
    private val _pendingIncomingSharedFile = MutableStateFlow<IncomingSharedFile?>(null)
    /**
     * Null while no share is waiting. handleIncomingSharedFile sets it only after the extension
     * check. A successful confirmImportSharedFile or clearPendingSharedFile clears it, and a
     * failed import leaves it set.
     */
    val pendingIncomingSharedFile: StateFlow<IncomingSharedFile?> = _pendingIncomingSharedFile.asStateFlow()

    // Quiz Execution Coordinator
    private val quizExecutionCoordinator: QuizExecutionCoordinator = QuizExecutionCoordinator(application, viewModelScope, repository, database,
        { workspaceCoordinator.selectedLibrarySource },
        { analyticsCoordinator.recordAnswerActivity() },
        { shuffleOptionsEnabled.value },
        { defaultExamTimerSeconds.value },
        { screen: Screen -> _currentScreen.value = screen }
    )
    /**
     * The library source is read from workspaceCoordinator during construction, so it must stay
     * declared above. The answer-activity lambda reaches analyticsCoordinator, declared below.
     * Shuffle and timer settings are passed as lambdas, so a changed preference is picked up at
     * the next read rather than fixed at construction.
     */
    val activeMaterialName = quizExecutionCoordinator.activeMaterialName
    /**
     * activeMaterial and the flows below come from the quiz coordinator. startQuiz and the other
     * quiz-start methods further down act on that coordinator.
     */
    val activeMaterial = quizExecutionCoordinator.activeMaterial
    val rawQuestions = quizExecutionCoordinator.rawQuestions
    val quizFilter = quizExecutionCoordinator.quizFilter
    val isShuffleMode = quizExecutionCoordinator.isShuffleMode
    val isShuffleOptions = quizExecutionCoordinator.isShuffleOptions

    /**
     * Derived inside the coordinator from rawQuestions with quizFilter and the two shuffle flags
     * applied there.
     */
    val displayedQuestions = quizExecutionCoordinator.displayedQuestions

    /**
     * prevQuestion, nextQuestion, resumeFromLastQuestion and restoreMaterialProgress all act on
     * the coordinator that owns this index.
     */
    val currentQuestionIndex = quizExecutionCoordinator.currentQuestionIndex
    /**
     * navigateTo stops the timer on any screen other than Screen.Quiz, and onCleared stops it when
     * the ViewModel goes away.
     */
    val isTimerActive = quizExecutionCoordinator.isTimerActive
    val timeLeft = quizExecutionCoordinator.timeLeft

    /**
     * getActiveStudyContext reads this value together with the current screen.
     */
    val currentQuestion = quizExecutionCoordinator.currentQuestion

    // Analytics Coordinator
    private val analyticsCoordinator: AnalyticsCoordinator = AnalyticsCoordinator(application, viewModelScope, repository.globalStats, allMaterialsCombined)
    /**
     * Receives core-only totals from repository.globalStats. globalStats below adds the
     * workspace totals on top: 10 core materials plus 4 workspace materials is 10 here and 14
     * there.
     */

    val dailyQuestionsGoal = analyticsCoordinator.dailyQuestionsGoal
    /**
     * setDailyGoal and the answer-activity lambda given to the quiz coordinator both act on the
     * coordinator that owns these flows.
     */
    val subjectPerformances = analyticsCoordinator.subjectPerformances
    val todayAnsweredCount = analyticsCoordinator.todayAnsweredCount
    val studyStreakDays = analyticsCoordinator.studyStreakDays
    /**
     * The OSCE coordinator reports results through the recordOsceResult lambda, so both feed the
     * same analytics coordinator.
     */
    val osceEvaluatedPassRate = analyticsCoordinator.osceEvaluatedPassRate
    val examReadinessMetrics = analyticsCoordinator.examReadinessMetrics

    // MedDeck Universal Sync Strategies Coordinator
    private val universalImportExportCoordinator: UniversalImportExportCoordinator = UniversalImportExportCoordinator(application, viewModelScope, repository, database, encryptedFileCache, wirelessSyncManager,
        { identitySecurityCoordinator },
        { ragEngine },
        { subjectName, quizFileName -> getLocalPdfFile(subjectName, quizFileName) },
        { scheduleDebouncedDriveSync() },
        { screen: Screen -> _currentScreen.value = screen },
        { subject -> ensureCustomSubjectExists(subject) }
    )
    /**
     * The import and export methods further down act on the coordinator that owns these flows.
     */
    val meddeckEngine = universalImportExportCoordinator.meddeckEngine
    val meddeckOperationStatus = universalImportExportCoordinator.meddeckOperationStatus
    val importState = universalImportExportCoordinator.importState
    /**
     * refreshLocalIp asks the coordinator to recompute this address.
     */
    val localIp = universalImportExportCoordinator.localIp
    val isSharing = universalImportExportCoordinator.isSharing
    val sharingMaterialName = universalImportExportCoordinator.sharingMaterialName
    /**
     * startScanning and downloadAndImportQuiz act on the coordinator that publishes
     * discoveredSenders and isScanning.
     */
    val discoveredSenders = universalImportExportCoordinator.discoveredSenders
    val isScanning = universalImportExportCoordinator.isScanning
    val syncProgress = universalImportExportCoordinator.syncProgress

    // Customer Support Dialog State
    val showCustomerSupportDialog = MutableStateFlow(false)

    // Scientific Calculator Dialog state
    val showScientificCalculator = MutableStateFlow(false)

    // AI Assistant Coordinator
    val aiAssistantCoordinator: AiAssistantCoordinator = AiAssistantCoordinator(application, viewModelScope, repository, database) {
        // The coordinator is read when the lambda is called, not at construction.
        identitySecurityCoordinator
    }
    /**
     * getEffectiveApiKey, saveCustomApiKey and setForceOnDeviceMode go through the coordinator
     * that owns these flows.
     */
    val aiUserApiKey = aiAssistantCoordinator.aiUserApiKey
    val forceOnDeviceMode = aiAssistantCoordinator.forceOnDeviceMode
    /**
     * toggleAiSheet below refuses to open the sheet on class exam and OSCE screens before it
     * reaches the coordinator.
     */
    val showAiSheet = aiAssistantCoordinator.showAiSheet
    val aiMessages = aiAssistantCoordinator.aiMessages
    val aiIsLoading = aiAssistantCoordinator.aiIsLoading

    // OSCE Simulation Coordinator
    private val osceSimulationCoordinator: OsceSimulationCoordinator = OsceSimulationCoordinator(application, viewModelScope,
        { result -> analyticsCoordinator.recordOsceResult(result) },
        { subject -> ensureCustomSubjectExists(subject) },
        { allSubjects.value },
        { getDefaultSubjects() },
        { getEffectiveApiKey() },
        { prompt, key ->
            aiAssistantCoordinator.callGeminiApi(prompt, key) ?: ""
        }
    )
    /**
     * A null reply from callGeminiApi is turned into an empty string before it reaches the OSCE
     * coordinator. The subject lists passed above are read at call time.
     */
    val customOsceCases = osceSimulationCoordinator.customOsceCases
    /**
     * startOsceSession receives a case id. The cases it can pick from are published here.
     */
    val allOsceCases = osceSimulationCoordinator.allOsceCases
    val activeOsceCase = osceSimulationCoordinator.activeOsceCase
    val oscePatientAffect = osceSimulationCoordinator.oscePatientAffect
    val osceMessages = osceSimulationCoordinator.osceMessages
    val osceTimerSecondsLeft = osceSimulationCoordinator.osceTimerSecondsLeft
    val osceSelectedTimerMinutes = osceSimulationCoordinator.osceSelectedTimerMinutes

    /**
     * The coordinator sets these session flags during startOsceSession and
     * finishAndEvaluateOsceSession.
     */
    val osceIsActive = osceSimulationCoordinator.osceIsActive
    val osceIsPatientThinking = osceSimulationCoordinator.osceIsPatientThinking
    val osceIsEvaluating = osceSimulationCoordinator.osceIsEvaluating
    val osceEvaluationResult = osceSimulationCoordinator.osceEvaluationResult
    val osceAudioEnabled = osceSimulationCoordinator.osceAudioEnabled
    val osceIsSpeaking = osceSimulationCoordinator.osceIsSpeaking
    val osceIsListening = osceSimulationCoordinator.osceIsListening
    /**
     * prepareUploadedOsceChecklist, commitUploadedOsceChecklist and dismissPendingOsceUpload all
     * act on the coordinator that holds this flow.
     */
    val pendingOsceUpload = osceSimulationCoordinator.pendingOsceUpload

    // RAG & Auto-Quiz Generator Coordinator
    private val ragQuizGenCoordinator: RagQuizGenCoordinator = RagQuizGenCoordinator(application, viewModelScope, repository, database,
        { identitySecurityCoordinator },
        { workspaceCoordinator },
        { getEffectiveApiKey() },
        { subjectName, quizFileName -> getLocalPdfFile(subjectName, quizFileName) },
        { scheduleDebouncedDriveSync() },
        { subject -> ensureCustomSubjectExists(subject) },
        { screen: Screen -> _currentScreen.value = screen },
        { materialName, limit -> startQuiz(materialName, limit) }
    )
    /**
     * Read once here from the RAG coordinator. The init indexing and batchIngestionManager use
     * this instance, and the storage, workspace and import coordinators reach it through lambdas,
     * which must not run before this line.
     */
    val ragEngine: RagPipelineEngine = ragQuizGenCoordinator.ragEngine
    /**
     * The setRag methods further down write these inputs through the coordinator, and
     * performSemanticSearch uses them.
     */
    val ragQueryText = ragQuizGenCoordinator.ragQueryText
    val ragSearchResults = ragQuizGenCoordinator.ragSearchResults
    val ragIsSearching = ragQuizGenCoordinator.ragIsSearching
    val ragGenerationProgress = ragQuizGenCoordinator.ragGenerationProgress
    val ragDraftQuiz = ragQuizGenCoordinator.ragDraftQuiz
    /**
     * setRagSelectedDifficulty takes a MedicalDifficultyLevel for this flow.
     */
    val ragSelectedDifficulty = ragQuizGenCoordinator.ragSelectedDifficulty
    val ragCustomInstructions = ragQuizGenCoordinator.ragCustomInstructions
    val ragSourceNotes = ragQuizGenCoordinator.ragSourceNotes
    val ragMaterialTitle = ragQuizGenCoordinator.ragMaterialTitle
    val ragSelectedSubject = ragQuizGenCoordinator.ragSelectedSubject
    val ragIsPastQuestionMode = ragQuizGenCoordinator.ragIsPastQuestionMode
    val ragPromptStyleMode = ragQuizGenCoordinator.ragPromptStyleMode
    val ragStyleFallbackNotification = ragQuizGenCoordinator.ragStyleFallbackNotification
    /**
     * setRagPdfBase64 accepts null, which clears this value.
     */
    val ragPdfBase64 = ragQuizGenCoordinator.ragPdfBase64

    // AI Generator Engine State
    val targetGenMaterial = ragQuizGenCoordinator.targetGenMaterial
    /**
     * The generation dialog state is opened and closed with openQuizGenDialog and
     * closeQuizGenDialog.
     */
    val isGenInProgress = ragQuizGenCoordinator.isGenInProgress
    val genErrorMessage = ragQuizGenCoordinator.genErrorMessage
    val genStrategyMode = ragQuizGenCoordinator.genStrategyMode
    val genCustomPrompt = ragQuizGenCoordinator.genCustomPrompt
    val genProgressMessage = ragQuizGenCoordinator.genProgressMessage
    /**
     * setGenQuestionCount writes this value through the coordinator.
     */
    val genQuestionCount = ragQuizGenCoordinator.genQuestionCount

    // Related Past Questions Search Popup State
    val relatedPastQuestionsMaterial = ragQuizGenCoordinator.relatedPastQuestionsMaterial
    /**
     * The related past questions sheet works on these flows. It is opened with
     * openRelatedPastQuestionsSheet and closed with closeRelatedPastQuestionsSheet.
     */
    val relatedPastQuestionsQuery = ragQuizGenCoordinator.relatedPastQuestionsQuery
    val relatedPastQuestionsResults = ragQuizGenCoordinator.relatedPastQuestionsResults
    val relatedPastQuestionsTiers = ragQuizGenCoordinator.relatedPastQuestionsTiers
    /**
     * loadMoreRelatedPastQuestions raises this limit by its increment, 20 unless the caller passes
     * another value.
     */
    val relatedPastQuestionsDisplayLimit = ragQuizGenCoordinator.relatedPastQuestionsDisplayLimit
    val isRelatedPastQuestionsLoading = ragQuizGenCoordinator.isRelatedPastQuestionsLoading
    /**
     * setRelatedPastQuestionsScope writes this flag.
     */
    val relatedPastQuestionsIsGlobal = ragQuizGenCoordinator.relatedPastQuestionsIsGlobal

    // Quiz preference flows
    val autoShowExplanations = MutableStateFlow(prefs.getBoolean("pref_auto_show_explanations", true))
    /**
     * The quiz coordinator reads this through a lambda when it needs it, and init copies it once
     * into isShuffleOptions. After that, changing the setting only changes what later quizzes
     * start with.
     */
    val shuffleOptionsEnabled = MutableStateFlow(prefs.getBoolean("pref_shuffle_options", false))
    /**
     * Each of these flows starts from the stored preference, with true, false or true when nothing
     * is stored yet. The matching setters below keep the flow and the file in step.
     */
    val hapticFeedbackEnabled = MutableStateFlow(prefs.getBoolean("pref_haptic_feedback", true))
    /**
     * The default exam timer is 60 seconds.
     */
    val defaultExamTimerSeconds = MutableStateFlow(prefs.getInt("pref_default_exam_timer_sec", 60))

    // Additional identity state
    private val secureLicenseVault: SecureLicenseVault = identitySecurityCoordinator.secureLicenseVault
    /**
     * Supplies getOrRefreshDriveToken and fetchDriveAccessToken to the Drive sync methods and the
     * batch ingestion manager.
     */
    val authManager: AuthAndPaystackManager = identitySecurityCoordinator.authManager
    /**
     * The third way a user counts as licensed in the Drive sync checks, besides isPaidInCloud and
     * isActivatedInCloud.
     */
    val isCloudSyncActivated: MutableStateFlow<Boolean> = identitySecurityCoordinator.isCloudSyncActivated
    val isManualActivation: MutableStateFlow<Boolean> = identitySecurityCoordinator.isManualActivation
    val isUnlocked: MutableStateFlow<Boolean> = identitySecurityCoordinator.isUnlocked
    /**
     * checkForRequiredUpdate acts on the coordinator that owns this value.
     */
    val requiredUpdateUrl: MutableStateFlow<String?> = identitySecurityCoordinator.requiredUpdateUrl
    val isPublisherAdminUnlocked: StateFlow<Boolean> = identitySecurityCoordinator.isPublisherAdminUnlocked
    val adminLicenseInfo: StateFlow<String> = identitySecurityCoordinator.adminLicenseInfo
    /**
     * savePaystackPublicKey writes the key through the same coordinator that publishes it here.
     */
    val paystackPublicKey: MutableStateFlow<String> = identitySecurityCoordinator.paystackPublicKey

    // Additional workspace state
    private val coreWorkspaceAdapter: CoreWorkspaceAdapter = workspaceCoordinator.coreWorkspaceAdapter
    /**
     * getCoreWorkspaceAdapter and getPersonalWorkspaceAdapter hand these instances to callers.
     */
    private val personalWorkspaceAdapter: PersonalWorkspaceAdapter = workspaceCoordinator.personalWorkspaceAdapter
    /**
     * The dismiss methods further down clear these dialogs through the workspace coordinator.
     */
    val showWorkspaceRestrictedDialog: StateFlow<Boolean> = workspaceCoordinator.showWorkspaceRestrictedDialog
    val showWorkspacePurchaseDialog: StateFlow<UnifiedWorkspace?> = workspaceCoordinator.showWorkspacePurchaseDialog
    val showSignInRequiredForPurchaseDialog: StateFlow<UnifiedWorkspace?> = workspaceCoordinator.showSignInRequiredForPurchaseDialog
    /**
     * dismissIngestionProgress acts on the coordinator that holds this progress.
     */
    val streamIngestionProgress: MutableStateFlow<StreamIngestionProgress?> = workspaceCoordinator.streamIngestionProgress
    /**
     * saveCreatorPaystackAccount and setCreatorDmcaAccepted update these creator fields through
     * the coordinator.
     */
    val creatorSubaccountCode: MutableStateFlow<String> = workspaceCoordinator.creatorSubaccountCode
    val creatorBankName: MutableStateFlow<String> = workspaceCoordinator.creatorBankName
    val creatorAccountNumber: MutableStateFlow<String> = workspaceCoordinator.creatorAccountNumber
    val creatorAccountName: MutableStateFlow<String> = workspaceCoordinator.creatorAccountName
    val creatorDmcaAccepted: MutableStateFlow<Boolean> = workspaceCoordinator.creatorDmcaAccepted
    /**
     * Its current value is passed to the catalog coordinator by updateAllSubjects,
     * syncCoreSubjectsFromSources, loadCachedCloudCatalog and fetchCloudCatalog. getSubjects
     * returns it while the WORKSPACE source is selected.
     */
    val customSubjects: StateFlow<List<String>> = workspaceCoordinator.customSubjects

    // Additional cloud catalog state
    val isRemoteAdminEnabled: MutableStateFlow<Boolean> = cloudCatalogCoordinator.isRemoteAdminEnabled

    /**
     * getSubjects returns this list for every source other than WORKSPACE.
     */
    val coreSubjects: StateFlow<List<String>> = cloudCatalogCoordinator.coreSubjects
    /**
     * The OSCE coordinator reads this value through a lambda at call time.
     */
    val allSubjects: StateFlow<List<String>> = cloudCatalogCoordinator.allSubjects
    /**
     * Map from a string key to the DownloadState of each cloud quiz.
     */
    val quizDownloadStates: StateFlow<Map<String, DownloadState>> = cloudCatalogCoordinator.quizDownloadStates
    val studyMaterialCatalogs: StateFlow<Map<String, StudyMaterialCatalog>> = cloudCatalogCoordinator.studyMaterialCatalogs
    val studyMaterialCatalogLoading = cloudCatalogCoordinator.studyMaterialCatalogLoading
    val studyMaterialCatalogErrors = cloudCatalogCoordinator.studyMaterialCatalogErrors

    // Class & Exams State
    val classExamCoordinator: ClassExamCoordinator = ClassExamCoordinator(application, viewModelScope, repository, database, wirelessSyncManager) {
        // The coordinator is read on each call, so sign-in changes made after construction are seen.
        identitySecurityCoordinator
    }
    /**
     * The class exam methods near the end act on the coordinator that owns these flows.
     */
    val userClasses = classExamCoordinator.userClasses
    val teacherClasses = classExamCoordinator.teacherClasses
    val classExams = classExamCoordinator.classExams
    val isRefreshingTeacherClasses = classExamCoordinator.isRefreshingTeacherClasses
    /**
     * startLocalExamHub and stopLocalExamHub act on the coordinator that holds these hosting
     * flows.
     */
    val isWifiHubHosting = classExamCoordinator.isWifiHubHosting
    val hostingConnectedStudents = classExamCoordinator.hostingConnectedStudents
    val hostingExam = classExamCoordinator.hostingExam
    val hostingIpAddress = classExamCoordinator.hostingIpAddress
    val isScanningWifiHubs = classExamCoordinator.isScanningWifiHubs
    /**
     * scanForWifiExamHubs and joinExamFromWifiHub act on the coordinator that publishes these
     * hubs.
     */
    val discoveredExamHubs = classExamCoordinator.discoveredExamHubs
    val activeExamHubIp = classExamCoordinator.activeExamHubIp
    val isSyncingCloudExams = classExamCoordinator.isSyncingCloudExams

    // Batch material ingestion
    val batchIngestionManager: BatchMaterialIngestionManager = BatchMaterialIngestionManager(application, repository,
        ragQuizGenCoordinator.ragEngine, googleDriveSyncManager,
        { identitySecurityCoordinator.authManager.getOrRefreshDriveToken() },
        { scheduleDebouncedDriveSync() }
    )

    /**
     * The manager got ragEngine directly and the Drive token and debounced sync as lambdas. This
     * flow reports the progress of runs started with startBatchIngestion.
     */
    val batchProgress = batchIngestionManager.progress

    // Routing back stack
    private val _currentScreen = MutableStateFlow<Screen>(Screen.Dashboard)
    /**
     * Only navigateTo, navigateBack and the screen lambdas given to the coordinators write
     * _currentScreen. The lambdas set it without touching backStack.
     */
    val currentScreen: StateFlow<Screen> = _currentScreen.asStateFlow()

    /**
     * Starts with Dashboard. navigateTo pushes the screen being left, navigateBack pops it, and
     * arriving at Dashboard shrinks the stack to that single entry. It is a plain list, so screens
     * cannot observe its depth.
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
        combineLibraryInputs(source, showHidden, query, sort)
    }.flatMapLatest { params ->
        flow { emitUnifiedMaterials(this@QuizViewModel, params) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Inherits the search filter and sort order of libraryMaterials. Any change to the combined
     * inputs makes flatMapLatest cancel the running repository query and start a new one.
     */
    val materials: StateFlow<List<MaterialWithStats>> = QuizViewModelSpecialMapFlow1(libraryMaterials)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Core and workspace totals merged into one summary
    val globalStats: StateFlow<GlobalStats> = combine(repository.globalStats, repository.workspaceGlobalStats) { core, workspace ->
        mergeGlobalStats(core, workspace)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), GlobalStats(0, 0, 0, 0, 0))

    /**
     * getDriveConsentIntent returns this flow. clearDriveConsentIntent and onDriveConsentGranted
     * clear it through the identity coordinator.
     */
    private val driveConsentIntent = identitySecurityCoordinator.driveConsentIntent

    /**
     * Runs after every initializer above, so all coordinators and ragEngine exist here. The
     * launched coroutines run independently of each other. Only the steps inside a single launch
     * follow a set order.
     */
    init {
        // The first quiz after the start takes the Settings default for shuffling answers, as later ones do
        isShuffleOptions.value = shuffleOptionsEnabled.value
        // Seed the bundled materials once per install
        viewModelScope.launch {
            // The flag is written only after seedBundledMaterials returns. If seeding throws, the
            // flag stays false and seeding runs again at the next start.
            if (!prefs.getBoolean("bundled_seeded", false)) {
                repository.seedBundledMaterials(application.assets)
                prefs.edit().putBoolean("bundled_seeded", true).apply()
            }
        }
        // Runs in its own coroutine, with no order relative to the seeding above.
        viewModelScope.launch {
            repository.normalizeAllExistingSubjects()
        }
        // One coroutine runs cleanup, the local PDF scan, custom OSCE checklists, subject
        // registration, cache eviction and core RAG indexing in that order.
        viewModelScope.launch {
            performPdfCleanup()
            scanLocalPdfMaterialsIntoDatabase()
            loadCustomOsceChecklists()
            // Read once and reused by the eviction check below, so a workspace material added
            // after this read is not in that list.
            val workspaceMats = repository.getAllWorkspaceMaterials()
            for (m in workspaceMats) {
                ensureCustomSubjectExists(m.subject)
            }
            // For each cached file, the Drive manager decides from the list read above whether the
            // file may be evicted.
            encryptedFileCache.performTtlEviction { fileName ->
                googleDriveSyncManager.isWorkspaceSafeToEvict(fileName, workspaceMats)
            }
            // The API key is resolved just before indexing. Any Throwable from indexing is logged
            // under the QuizVM tag instead of leaving the coroutine.
            try {
                ragEngine.indexAllCoreQuestionsIfNeeded(getEffectiveApiKey())
            } catch (e: Throwable) {
                Log.e("QuizVM", "Background Core RAG indexing error", e)
            }
        }
        // Called directly, not launched, so the cached catalog load starts before init returns.
        loadCachedCloudCatalog()
        // This collection runs for the life of viewModelScope. Each list of distinct core subjects
        // is registered one by one as custom subjects before the list is emitted.
        viewModelScope.launch {
            repository.getDistinctCoreSubjectsFlow().collect { subjects ->
                subjects.forEach { ensureCustomSubjectExists(it) }
                // The catalog coordinator's core subject list also takes the database subjects.
                DbSubjectsCollector(this@QuizViewModel).emit(subjects)
            }
        }
    }

    /**
     * Snapshot of a shared file taken by handleIncomingSharedFile. The display name supplies the
     * default title in confirmImportSharedFile, where "notes.v2.pdf" becomes "notes.v2".
     */
    data class IncomingSharedFile(
        val uri: Uri,
        val displayName: String,
        val mimeType: String?,
        val sizeBytes: Long
    )

    /**
     * Read from the coordinator on each call, not cached here.
     */
    fun getFreeTrialLimit(): Int = identitySecurityCoordinator.freeTrialLimit
    /**
     * Computed by the coordinator at each call.
     */
    fun getOfflineGraceDaysRemaining(): Int = identitySecurityCoordinator.getOfflineGraceDaysRemaining()

    fun checkForRequiredUpdate() = identitySecurityCoordinator.checkForRequiredUpdate()

    fun saveUserDisplayName(name: String) = identitySecurityCoordinator.saveUserDisplayName(name)

    fun saveUserStudentId(id: String) = identitySecurityCoordinator.saveUserStudentId(id)

    fun saveUserIdentityPreference(pref: String) = identitySecurityCoordinator.saveUserIdentityPreference(pref)

    fun getEffectiveDisplayName(preference: String? = null): String = identitySecurityCoordinator.getEffectiveDisplayName(preference)

    fun getFormattedDeviceId(): String = identitySecurityCoordinator.getFormattedDeviceId()

    fun signActivationKeyWithAdminKey(devId: String, adminPrivateKeyB64: String): String? =
        identitySecurityCoordinator.signActivationKeyWithAdminKey(devId, adminPrivateKeyB64)

    /**
     * The coordinator reports back through onSuccess or onFailure. studentEmail may be left null.
     */
    fun activateDeviceInFirestore(targetDeviceId: String, studentEmail: String? = null, onSuccess: () -> Unit, onFailure: (String) -> Unit) =
        identitySecurityCoordinator.activateDeviceInFirestore(targetDeviceId, studentEmail, onSuccess, onFailure)

    /**
     * The Boolean result comes straight from the coordinator. isCloudSyncActivated is the flow
     * that later gates Drive sync.
     */
    fun attemptActivateCloudSync(key: String): Boolean = identitySecurityCoordinator.attemptActivateCloudSync(key)

    fun deactivateCloudSync() = identitySecurityCoordinator.deactivateCloudSync()

    fun checkOfflineGracePeriod() = identitySecurityCoordinator.checkOfflineGracePeriod()

    /**
     * onResult receives a success flag and an optional message from the coordinator.
     */
    fun transferLicenseToThisDevice(onResult: (Boolean, String?) -> Unit) =
        identitySecurityCoordinator.transferLicenseToThisDevice(onResult)

    /**
     * The Boolean result comes straight from the coordinator. isUnlocked is the flow to watch for
     * the new state.
     */
    fun attemptUnlock(code: String): Boolean = identitySecurityCoordinator.attemptUnlock(code)

    /**
     * onResult receives a success flag and an optional message. isPublisherAdminUnlocked and
     * adminLicenseInfo are the flows to watch.
     */
    fun verifyAndImportAdminLicense(rawLicense: String, onResult: (Boolean, String?) -> Unit) {
        identitySecurityCoordinator.verifyAndImportAdminLicense(rawLicense, onResult)
    }

    fun revokePublisherAdminAccess() {
        identitySecurityCoordinator.revokePublisherAdminAccess()
    }

    fun savePaystackPublicKey(publicKey: String) {
        identitySecurityCoordinator.savePaystackPublicKey(publicKey)
    }

    /**
     * Needs an Activity-capable Context rather than the Application this ViewModel holds.
     */
    fun signInWithGoogle(contextActivity: Context, onResult: (Boolean, String?) -> Unit) {
        identitySecurityCoordinator.signInWithGoogle(contextActivity, onResult)
    }

    fun signOutGoogle() {
        // The lambda handed over reloads the purchased workspaces from the workspace coordinator.
        identitySecurityCoordinator.signOutGoogle { workspaceCoordinator.loadPurchasedWorkspaces() }
    }

    fun clearAllQuizDataAndFiles() {
        identitySecurityCoordinator.clearAllQuizDataAndFiles()
    }

    /**
     * Kotlin lets planType's default read amountNgn. 15329.95 is at least 14000.0 and gives
     * YEARLY, while the default 2030.46 gives MONTHLY. An explicit planType overrides the default.
     */
    fun completePaystackPayment(
        reference: String,
        amountNgn: Double = 2030.46,
        planType: String = if (amountNgn >= 14000.0) "YEARLY" else "MONTHLY",
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        identitySecurityCoordinator.completePaystackPayment(
            reference = reference,
            amountNgn = amountNgn,
            planType = planType,
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    fun completeWorkspacePaystackPayment(
        reference: String,
        workspaceId: String,
        amountNgn: Long,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // The Long amount is widened to Double. When the coordinator reports success,
        // purchaseWorkspace runs next, and the caller's onSuccess fires from its completion.
        identitySecurityCoordinator.completeWorkspacePayment(
            reference = reference,
            workspaceId = workspaceId,
            amountNgn = amountNgn.toDouble(),
            onSuccess = {
                purchaseWorkspace(workspaceId) { onSuccess() }
            },
            onFailure = onError
        )
    }

    fun cancelSubscription(
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Callbacks are forwarded unchanged to the identity coordinator.
        identitySecurityCoordinator.cancelSubscription(onSuccess, onFailure)
    }

    fun switchManualToGoogleActivation(onComplete: () -> Unit = {}) {
        // onComplete defaults to doing nothing.
        identitySecurityCoordinator.switchManualToGoogleActivation(onComplete)
    }

    /**
     * The feature defaults to a fixed label.
     */
    fun openPaywall(feature: String = "Curated MBBS Question Bank") {
        // showPaywallDialog and paywallTriggerFeature are the coordinator's flows that the screens
        // observe.
        identitySecurityCoordinator.openPaywall(feature)
    }

    fun closePaywall() {
        // Acts on the same coordinator flows that openPaywall changes.
        identitySecurityCoordinator.closePaywall()
    }

    fun isCorePreviewMode(materialName: String): Boolean {
        // The library source is read at call time, so the same material can give different answers
        // as the user switches sources.
        return identitySecurityCoordinator.isCorePreviewMode(materialName, selectedLibrarySource.value)
    }

    /**
     * Returns the instance read from the workspace coordinator at construction.
     */
    fun getCoreWorkspaceAdapter(): CoreWorkspaceAdapter = coreWorkspaceAdapter

    fun getPersonalWorkspaceAdapter(): PersonalWorkspaceAdapter = personalWorkspaceAdapter

    fun setRagScope(scope: RagScope) {
        // activeRagScope is the flow this changes, through the workspace coordinator.
        workspaceCoordinator.setRagScope(scope)
    }

    fun selectWorkspace(workspace: UnifiedWorkspace) {
        workspaceCoordinator.selectWorkspace(workspace)
    }

    fun openWorkspace(workspace: UnifiedWorkspace) {
        workspaceCoordinator.openWorkspace(workspace)
    }

    fun openWorkspaceById(workspaceId: String) {
        // Takes an id where openWorkspace takes the whole workspace.
        workspaceCoordinator.openWorkspaceById(workspaceId)
    }

    fun setLibrarySource(source: LibrarySource) {
        // Changing the source restarts libraryMaterials and changes what getSubjects,
        // deleteMaterial and fetchStudyMaterialsCatalog do.
        workspaceCoordinator.setLibrarySource(source)
    }

    fun showWorkspaceRestrictedNotice() {
        workspaceCoordinator.showWorkspaceRestrictedNotice()
    }

    fun dismissWorkspaceRestrictedDialog() {
        workspaceCoordinator.dismissWorkspaceRestrictedDialog()
    }

    fun dismissWorkspacePurchaseDialog() {
        workspaceCoordinator.dismissWorkspacePurchaseDialog()
    }

    fun dismissSignInRequiredForPurchaseDialog() {
        workspaceCoordinator.dismissSignInRequiredForPurchaseDialog()
    }

    fun initiateWorkspacePurchase(workspace: UnifiedWorkspace) {
        workspaceCoordinator.initiateWorkspacePurchase(workspace)
    }

    fun attemptPurchaseOrUnlockWorkspace(workspace: UnifiedWorkspace, keyOrCode: String): Boolean {
        // The Boolean result is the coordinator's own.
        return workspaceCoordinator.attemptPurchaseOrUnlockWorkspace(workspace, keyOrCode)
    }

    fun fetchMarketplaceCatalogFromBackend() {
        workspaceCoordinator.fetchMarketplaceCatalogFromBackend()
    }

    // The coordinator may not be assigned yet when this runs during construction.
    fun refreshAvailableWorkspaces(purchasedIds: Set<String> = purchasedWorkspaceIds.value) {
        // cloudDocCount counts, over every subject in the cached catalog, the categories whose id
        // does not contain "past_question" in any letter case. One subject with ids
        // "anatomy_notes" and "Past_Question_2019" counts 1. With no catalog loaded the count is
        // 0.
        workspaceCoordinator?.refreshAvailableWorkspaces(
            purchasedIds = purchasedIds,
            cloudDocCount = cloudCatalog.value?.subjects?.sumOf { subject -> subject.categories.count { category -> !category.id.contains("past_question", ignoreCase = true) } } ?: 0
        )
    }

    fun isWorkspacePurchased(workspaceId: String): Boolean {
        return workspaceCoordinator.isWorkspacePurchased(workspaceId)
    }

    /**
     * completeWorkspacePaystackPayment calls this after a successful payment.
     */
    fun purchaseWorkspace(workspaceId: String, onComplete: (Boolean) -> Unit) {
        workspaceCoordinator.purchaseWorkspace(workspaceId, onComplete)
    }

    fun dismissIngestionProgress() {
        workspaceCoordinator.dismissIngestionProgress()
    }

    fun ingestPurchasedMeddeck(workspace: UnifiedWorkspace, customStream: java.io.InputStream? = null, onComplete: (Boolean) -> Unit = {}) {
        // customStream is optional and may be left null.
        workspaceCoordinator.ingestPurchasedMeddeck(workspace, customStream, onComplete)
    }

    fun reportWorkspaceInaccuracy(workspaceId: String, reason: String, details: String, onComplete: (Boolean, String) -> Unit) {
        workspaceCoordinator.reportWorkspaceInaccuracy(workspaceId, reason, details, onComplete)
    }

    fun submitCreatorAppeal(workspaceId: String, citations: String, clinicalRationale: String, onComplete: (Boolean, String) -> Unit) {
        workspaceCoordinator.submitCreatorAppeal(workspaceId, citations, clinicalRationale, onComplete)
    }

    suspend fun unlockAndImportWorkspaceDeck(
        workspaceId: String,
        isOfficial: Boolean = true,
        onProgress: (String) -> Unit = {},
        onComplete: (Boolean, String) -> Unit = { _, _ -> }
    ) {
        // A suspend function, so the caller's coroutine waits until the coordinator returns.
        // Progress and the outcome also arrive through the two callbacks.
        workspaceCoordinator.unlockAndImportWorkspaceDeck(workspaceId, isOfficial, onProgress, onComplete)
    }

    suspend fun fetchRemoteWorkspacePreview(workspaceId: String): List<QuizQuestion> {
        // Suspends until the coordinator returns the preview questions.
        return workspaceCoordinator.fetchRemoteWorkspacePreview(workspaceId)
    }

    suspend fun resolveNigerianBankAccount(bankCode: String, accountNumber: String): Result<String> {
        // Failures come back inside the Result rather than being thrown here.
        return workspaceCoordinator.resolveNigerianBankAccount(bankCode, accountNumber)
    }

    suspend fun createAndLinkPaystackSubaccount(
        bankName: String,
        bankCode: String,
        accountNumber: String,
        accountName: String
    ): Result<String> {
        // Failures come back inside the Result rather than being thrown here.
        return workspaceCoordinator.createAndLinkPaystackSubaccount(bankName, bankCode, accountNumber, accountName)
    }

    fun saveCreatorPaystackAccount(bankName: String, accountNumber: String, accountName: String, subaccountCode: String) {
        // The four values go to the coordinator, which holds the creatorBankName,
        // creatorAccountNumber, creatorAccountName and creatorSubaccountCode flows.
        workspaceCoordinator.saveCreatorPaystackAccount(bankName, accountNumber, accountName, subaccountCode)
    }

    fun setCreatorDmcaAccepted(accepted: Boolean) {
        workspaceCoordinator.setCreatorDmcaAccepted(accepted)
    }



    fun publishWorkspaceListing(
        workspace: UnifiedWorkspace,
        onComplete: (Boolean, String) -> Unit
    ) {
        // Success and a message are reported through onComplete.
        workspaceCoordinator.publishWorkspaceListing(workspace, onComplete)
    }

    fun unpublishWorkspaceListing(
        workspaceId: String,
        onComplete: (Boolean, String) -> Unit
    ) {
        workspaceCoordinator.unpublishWorkspaceListing(workspaceId, onComplete)
    }
    fun ensureCustomSubjectExists(subjectName: String) {
        // Called from init for every workspace material and core subject, and before admin
        // imports, OSCE work and image-based generation. The callback rebuilds allSubjects from
        // customSubjects through updateAllSubjects.
        workspaceCoordinator.ensureCustomSubjectExists(subjectName) { updateAllSubjects() }
    }

    fun addCustomSubject(
        subjectName: String,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // updateAllSubjects is passed as the refresh step, so a new subject reaches allSubjects.
        // onSuccess and onError are optional.
        workspaceCoordinator.addCustomSubject(subjectName, { updateAllSubjects() }, onSuccess, onError)
    }

    fun renameCustomSubject(
        oldName: String,
        newName: String,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // Passes the same refresh step as addCustomSubject.
        workspaceCoordinator.renameCustomSubject(oldName, newName, { updateAllSubjects() }, onSuccess, onError)
    }

    fun deleteCustomSubject(
        subjectName: String,
        onSuccess: (() -> Unit)? = null
    ) {
        // Passes the same refresh step as addCustomSubject.
        workspaceCoordinator.deleteCustomSubject(subjectName, { updateAllSubjects() }, onSuccess)
    }

    fun getFlashcardsForSubjectFlow(subjectName: String): Flow<List<Flashcard>> {
        // Returns a Flow for the named subject, which the caller collects.
        return workspaceCoordinator.getFlashcardsForSubjectFlow(subjectName)
    }

    suspend fun getAllFlashcards(): List<Flashcard> {
        return workspaceCoordinator.getAllFlashcards()
    }

    /**
     * tagsJson defaults to an empty JSON array, and a null cardId is forwarded as is.
     */
    fun saveFlashcard(
        subjectName: String,
        frontText: String,
        backText: String,
        tagsJson: String = "[]",
        cardId: String? = null,
        onSuccess: (() -> Unit)? = null
    ) {
        workspaceCoordinator.saveFlashcard(subjectName, frontText, backText, tagsJson, cardId, onSuccess)
    }

    fun deleteFlashcard(cardId: String, subjectName: String, onSuccess: (() -> Unit)? = null) {
        workspaceCoordinator.deleteFlashcard(cardId, subjectName, onSuccess)
    }

    fun syncSubjectFlashcardsToDrive(
        subjectName: String,
        onComplete: (Boolean, String) -> Unit
    ) {
        workspaceCoordinator.syncSubjectFlashcardsToDrive(subjectName, onComplete)
    }

    fun toggleShowHiddenCoreItems() {
        // libraryMaterials restarts whenever this toggle changes.
        workspaceCoordinator.toggleShowHiddenCoreItems()
    }

    fun hideCoreMaterial(materialName: String) {
        // deleteMaterial uses this for core materials, so a core item is hidden instead of
        // removed.
        workspaceCoordinator.hideCoreMaterial(materialName)
    }

    fun unhideCoreMaterial(materialName: String) {
        workspaceCoordinator.unhideCoreMaterial(materialName)
    }

    fun unhideAllCoreMaterials() {
        // Acts on every hidden core material at once, through the workspace coordinator.
        workspaceCoordinator.unhideAllCoreMaterials()
    }

    fun createWorkspaceMaterial(
        materialName: String,
        subject: String,
        isPastQuestion: Boolean = false,
        studyText: String = "",
        isAnsweredExam: Boolean = false,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // studyText defaults to an empty string, and both flags default to false.
        workspaceCoordinator.createWorkspaceMaterial(
            materialName, subject, isPastQuestion, studyText, isAnsweredExam, onSuccess, onError
        )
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
        // Only two options are required. C and D default to empty strings, E and F to null, the
        // correct option to "A" and the type to "recall".
        workspaceCoordinator.addWorkspaceQuestion(
            materialName, questionText, optionA, optionB, optionC, optionD,
            optionE, optionF, correctOption, answer, explanation, type, onSuccess
        )
    }

    fun deleteWorkspaceMaterial(materialName: String, onSuccess: (() -> Unit)? = null) {
        // The nullable onSuccess is wrapped in a non-null lambda, so the coordinator always
        // receives a callback.
        workspaceCoordinator.deleteWorkspaceMaterial(materialName) { onSuccess?.invoke() }
    }

    fun deleteWorkspaceQuestion(materialName: String, questionId: Int, onSuccess: (() -> Unit)? = null) {
        workspaceCoordinator.deleteWorkspaceQuestion(materialName, questionId, onSuccess)
    }

    fun deleteWorkspace(workspaceId: String, onComplete: ((Boolean) -> Unit)? = null) {
        // onComplete is optional and may be null.
        workspaceCoordinator.deleteWorkspace(workspaceId, onComplete)
    }


    /**
     * With the CORE source the material is only hidden and can come back through
     * unhideCoreMaterial. Any other source deletes the workspace material.
     */
    fun deleteMaterial(materialName: String) {
        if (selectedLibrarySource.value == LibrarySource.CORE) {
            hideCoreMaterial(materialName)
        } else {
            deleteWorkspaceMaterial(materialName)
        }
    }


    fun getInstalledVersion(subjectId: String, categoryId: String): Int {
        // The version is looked up by the pair of subject id and category id.
        return cloudCatalogCoordinator.getInstalledVersion(subjectId, categoryId)
    }

    fun saveInstalledVersion(subjectId: String, categoryId: String, version: Int) {
        cloudCatalogCoordinator.saveInstalledVersion(subjectId, categoryId, version)
    }

    fun getDefaultSubjects(): List<String> {
        // A fixed list held by the catalog coordinator. The OSCE coordinator receives it through a
        // lambda.
        return cloudCatalogCoordinator.defaultSubjects
    }

    fun getSubjects(): List<String> {
        // Returns the current value of the chosen flow, so callers get a snapshot rather than
        // updates.
        return if (selectedLibrarySource.value == LibrarySource.WORKSPACE) {
            customSubjects.value
        } else {
            coreSubjects.value
        }
    }

    fun updateAllSubjects() {
        // Passed as the refresh step to every custom subject change above.
        cloudCatalogCoordinator.updateAllSubjects(customSubjects.value)
    }

    fun syncCoreSubjectsFromSources(dbSubjects: List<String> = emptyList()) {
        // With the default empty list, only customSubjects is passed alongside.
        cloudCatalogCoordinator.syncCoreSubjectsFromSources(dbSubjects, customSubjects.value)
    }

    fun loadCachedCloudCatalog() {
        // Also run from init and from the identity coordinator's lambda. It reads customSubjects,
        // so it needs workspaceCoordinator to exist.
        cloudCatalogCoordinator.loadCachedCloudCatalog(customSubjects.value)
    }

    fun checkRemoteAdminStatus() {
        cloudCatalogCoordinator.checkRemoteAdminStatus()
    }

    fun fetchCloudCatalog() {
        // The callback receives the total document count of the fetched catalog.
        cloudCatalogCoordinator.fetchCloudCatalog(customSubjects.value) { totalDocs ->
            // Refresh the document count of the core workspace entry in the marketplace listing
            val currentMarketList = marketplaceCatalog.value.toMutableList()
            // If no entry has id "core_precious", indexOfFirst gives -1 and the listing is left as
            // it was.
            val coreIdx = currentMarketList.indexOfFirst { it.id == "core_precious" }
            if (coreIdx >= 0) {
                // copy keeps every other field. A total of 52 replaces the stored count, while a
                // total of 0 keeps the old count, for example 37.
                currentMarketList[coreIdx] = currentMarketList[coreIdx].copy(
                    documentCount = if (totalDocs > 0) totalDocs else currentMarketList[coreIdx].documentCount
                )
                // A new list is assigned instead of mutating the old one. The StateFlow emits only
                // when the new list differs from the old one, so an unchanged count emits nothing.
                marketplaceCatalog.value = currentMarketList
            }
        }
    }

    fun updateCatalogUrl(url: String) {
        cloudCatalogCoordinator.updateCatalogUrl(url)
    }

    fun resetCatalogUrl() {
        cloudCatalogCoordinator.resetCatalogUrl()
    }

    fun fetchStudyMaterialsCatalog(subjectName: String) {
        // The Boolean tells the coordinator whether the WORKSPACE source is selected at call time.
        cloudCatalogCoordinator.fetchStudyMaterialsCatalog(
            subjectName,
            selectedLibrarySource.value == LibrarySource.WORKSPACE
        )
    }

    fun downloadCloudCategory(subject: CloudSubject, category: CloudCategory) {
        // Passes whether the "core_precious" workspace is purchased, checked at call time, with an
        // empty completion callback.
        cloudCatalogCoordinator.downloadCloudCategory(subject, category, isWorkspacePurchased("core_precious")) { }
    }


    fun downloadAllNewCategories(catalog: com.example.data.CloudCatalog) {
        // Uses the same purchase check as downloadCloudCategory, applied to the whole catalog
        // passed in.
        cloudCatalogCoordinator.downloadAllNewCategories(catalog, isWorkspacePurchased("core_precious")) { }
    }

    fun deleteCloudCategory(subjectId: String, categoryId: String, subjectName: String) {
        // Needs both ids and the subject name.
        cloudCatalogCoordinator.deleteCloudCategory(subjectId, categoryId, subjectName)
    }

    // Checks whether embeddings are installed for the given subject
    fun isEmbeddingsInstalled(subjectId: String): Boolean {
        // Checked by subject id, not by subject name.
        return cloudCatalogCoordinator.isEmbeddingsInstalled(subjectId)
    }

    fun sanitizeErrorMessage(msg: String?): String? {
        // Accepts a null message and may return null.
        return cloudCatalogCoordinator.sanitizeErrorMessage(msg)
    }

    // ==========================================
    // STORAGE & LRU MATERIAL MANAGER
    // ==========================================



    fun setLruMaxFiles(limit: Int) {
        // The limit goes to the storage coordinator that owns the LRU manager and lruCacheStats.
        storagePdfCoordinator.setLruMaxFiles(limit)
    }

    fun clearLocalPdfCache(onComplete: ((Long) -> Unit)? = null) {
        // onComplete receives a Long from the coordinator and is optional.
        storagePdfCoordinator.clearLocalPdfCache(onComplete)
    }

    fun clearDecryptedTempFiles(onComplete: ((Boolean) -> Unit)? = null) {
        // onComplete receives a success flag and is optional.
        storagePdfCoordinator.clearDecryptedTempFiles(onComplete)
    }

    fun canonicalSubjectName(name: String): String? {
        // Returns null when the catalog coordinator finds no canonical form.
        return cloudCatalogCoordinator.canonicalSubjectName(name)
    }

    fun getSubjectId(subjectName: String): String? {
        // Returns null when the name has no known id. The workspace coordinator gets the same
        // lookup through a lambda.
        return cloudCatalogCoordinator.getSubjectId(subjectName)
    }

    /**
     * Checks the workspace table first. A workspace material with null studyText falls through to
     * the core material of the same name, and null is returned when neither has text.
     */
    suspend fun getMaterialStudyText(materialName: String): String? {
        val workspaceMaterial = repository.getWorkspaceMaterialByName(materialName)
        if (workspaceMaterial?.studyText != null) {
            return workspaceMaterial.studyText
        }
        val quizMaterial = repository.getMaterialByName(materialName)
        return quizMaterial?.studyText
    }

    fun getLocalPdfFile(subjectName: String, quizFileName: String): java.io.File {
        // The catalog, workspace and import coordinators reach the storage coordinator's file
        // lookup only through this method, via their construction lambdas.
        return storagePdfCoordinator.getLocalPdfFile(subjectName, quizFileName)
    }

    fun isPdfDownloaded(subjectName: String, quizFileName: String): Boolean {
        // Answers for the same subject and file name pair that getLocalPdfFile resolves.
        return storagePdfCoordinator.isPdfDownloaded(subjectName, quizFileName)
    }

    fun getPdfDownloadUrl(subjectName: String, quizFileName: String): String? {
        // Returns null when the coordinator has no URL for the pair.
        return storagePdfCoordinator.getPdfDownloadUrl(subjectName, quizFileName)
    }

    fun downloadPdfMaterial(
        materialName: String,
        subjectName: String,
        quizFileName: String,
        urlOverride: String? = null,
        onSuccess: (java.io.File) -> Unit
    ) {
        // A non-null urlOverride is passed along in place of the default. onSuccess receives the
        // downloaded File.
        storagePdfCoordinator.downloadPdfMaterial(materialName, subjectName, quizFileName, urlOverride, onSuccess)
    }

    fun openPdfMaterial(
        context: android.content.Context,
        materialName: String,
        subjectName: String,
        quizFileName: String,
        onShowToast: (String) -> Unit
    ) {
        // onShowToast lets the coordinator report messages without holding the UI.
        storagePdfCoordinator.openPdfMaterial(context, materialName, subjectName, quizFileName, onShowToast)
    }

    fun launchPdfIntent(context: android.content.Context, file: java.io.File, onShowToast: (String) -> Unit = {}) {
        storagePdfCoordinator.launchPdfIntent(context, file, onShowToast)
    }

    fun performPdfCleanup() {
        // init runs this first in its sequence, before the local PDF scan.
        storagePdfCoordinator.performPdfCleanup()
    }

    fun scanLocalPdfMaterialsIntoDatabase() {
        // init runs this right after performPdfCleanup, in the same coroutine.
        storagePdfCoordinator.scanLocalPdfMaterialsIntoDatabase()
    }

    fun uploadWorkspaceDocument(
        context: android.content.Context,
        uri: android.net.Uri,
        subjectName: String,
        isPastQuestion: Boolean = false,
        customMaterialTitle: String? = null,
        isAnsweredExam: Boolean = false,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // confirmImportSharedFile uses this for shared files and clears the pending file only on
        // success.
        storagePdfCoordinator.uploadWorkspaceDocument(
            context, uri, subjectName, isPastQuestion, customMaterialTitle, isAnsweredExam, onSuccess, onError
        )
    }

    // ==========================================
    // ANDROID SHARE-TO-APP (SHARE SHEET) SUPPORT
    // ==========================================
    fun handleIncomingSharedFile(context: android.content.Context, uri: android.net.Uri, mimeType: String?) {
        // Returns a pair of display name and size for the shared URI.
        val details = com.example.data.WorkspaceDocConverter.getFileNameAndSize(context, uri)
        val name = details.first
        val size = details.second
        // A rejected file only shows a toast. Any earlier pending file stays in place.
        if (!com.example.data.WorkspaceDocConverter.isValidDocumentExtension(name)) {
            android.widget.Toast.makeText(context, "Cannot import $name: Only .pdf, .pptx, .docx, and .txt files are supported.", android.widget.Toast.LENGTH_LONG).show()
            return
        }
        // A newly accepted share replaces any file still pending.
        _pendingIncomingSharedFile.value = IncomingSharedFile(uri, name, mimeType, size)
    }

    fun clearPendingSharedFile() {
        // Cancels a pending share without importing it.
        _pendingIncomingSharedFile.value = null
    }
    // ==========================================
    // BATCH MATERIAL INGESTION
    // ==========================================
    fun scanFolderForMaterials(treeUri: android.net.Uri, onComplete: (List<com.example.batch.BatchItemDescriptor>) -> Unit) {
        // viewModelScope runs on the main dispatcher, so onComplete is called on the main thread
        // once the folder scan returns.
        viewModelScope.launch {
            val descriptors = batchIngestionManager.scanFolderTree(treeUri)
            onComplete(descriptors)
        }
    }

    fun startBatchIngestion(
        items: List<com.example.batch.BatchItemDescriptor>,
        subjectName: String,
        isPastQuestion: Boolean,
        onFinished: (Int) -> Unit
    ) {
        viewModelScope.launch {
            // The key is resolved once when the batch starts, so changing it mid-run does not
            // affect this batch.
            val key = getEffectiveApiKey()
            val successCount = batchIngestionManager.executeBatchIngestion(
                items = items,
                subjectName = subjectName,
                isPastQuestionDeck = isPastQuestion,
                apiKey = key
            )
            // onFinished gets the number of items the manager reports as successful, on the main
            // thread.
            onFinished(successCount)
        }
    }

    fun openOfficeDocument(
        context: android.content.Context,
        file: java.io.File,
        mimeType: String? = null,
        onShowToast: (String) -> Unit
    ) {
        // A null mimeType is passed through to the coordinator.
        storagePdfCoordinator.launchOfficeDocumentIntent(context, file, mimeType, onShowToast)
    }

    fun confirmImportSharedFile(
        context: android.content.Context,
        subjectName: String,
        isPastQuestion: Boolean,
        customTitle: String? = null,
        isAnsweredExam: Boolean = false,
        onComplete: (Boolean, String) -> Unit
    ) {
        // With nothing pending, the caller is told so at once and no upload starts.
        val pending = _pendingIncomingSharedFile.value ?: run {
            onComplete(false, "No pending file to import.")
            return
        }
        // With no custom title, the text before the last dot becomes the title:
        // "Week3.Cardio.pptx" gives "Week3.Cardio", and a name with no dot is kept whole.
        uploadWorkspaceDocument(
            context = context,
            uri = pending.uri,
            subjectName = subjectName,
            isPastQuestion = isPastQuestion,
            customMaterialTitle = customTitle ?: pending.displayName.substringBeforeLast("."),
            isAnsweredExam = isAnsweredExam,
            onSuccess = {
                _pendingIncomingSharedFile.value = null
                onComplete(true, "File successfully imported to $subjectName!")
            },
            onError = { err ->
                onComplete(false, err)
            }
        )
    }

    fun setAutoShowExplanations(enabled: Boolean) {
        // The flow is updated first so screens react at once. apply then writes the preference
        // asynchronously.
        autoShowExplanations.value = enabled
        prefs.edit().putBoolean("pref_auto_show_explanations", enabled).apply()
    }

    fun setShuffleOptionsEnabled(enabled: Boolean) {
        // Changes only the default for later quizzes. isShuffleOptions of a running quiz is not
        // touched here.
        shuffleOptionsEnabled.value = enabled
        prefs.edit().putBoolean("pref_shuffle_options", enabled).apply()
    }

    fun setHapticFeedbackEnabled(enabled: Boolean) {
        // Same order as the other setters: flow first, then an asynchronous apply.
        hapticFeedbackEnabled.value = enabled
        prefs.edit().putBoolean("pref_haptic_feedback", enabled).apply()
    }

    fun setDefaultExamTimerSeconds(seconds: Int) {
        // The quiz coordinator reads this through its lambda, so the new value applies from the
        // next timed exam.
        defaultExamTimerSeconds.value = seconds
        prefs.edit().putInt("pref_default_exam_timer_sec", seconds).apply()
    }

    fun exportWorkspaceMeddeck(
        materialNames: List<String>,
        onResult: (ByteArray?, String?) -> Unit
    ) {
        // onResult receives the exported bytes or an error message.
        universalImportExportCoordinator.exportWorkspaceMeddeck(materialNames, onResult)
    }

    fun importWorkspaceMeddeck(
        meddeckBytes: ByteArray,
        onResult: (MeddeckImportResult?, String?) -> Unit
    ) {
        // onResult receives the import result or an error message.
        universalImportExportCoordinator.importWorkspaceMeddeck(meddeckBytes, onResult)
    }

    fun startMeddeckP2pServer(selectedMaterialNames: List<String>) {
        // Only the named materials are offered by the server. stopSharing and onCleared are the
        // ways shown here to stop sharing.
        universalImportExportCoordinator.startMeddeckP2pServer(selectedMaterialNames)
    }

    fun downloadAndImportP2pMeddeck(
        senderIp: String,
        onResult: (MeddeckImportResult?, String?) -> Unit
    ) {
        // Downloads from the given sender IP and imports, reporting through onResult.
        universalImportExportCoordinator.downloadAndImportP2pMeddeck(senderIp, onResult)
    }

    fun importMaterial(jsonString: String, subject: String, isPastQuestion: Boolean) {
        // Takes JSON text plus the target subject and material type.
        universalImportExportCoordinator.importMaterial(jsonString, subject, isPastQuestion)
    }

    fun importMultipleMaterials(uris: List<android.net.Uri>, context: android.content.Context, subject: String, isPastQuestion: Boolean) {
        universalImportExportCoordinator.importMultipleMaterials(uris, context, subject, isPastQuestion)
    }

    fun importFolder(treeUri: android.net.Uri, context: android.content.Context, subject: String, isPastQuestion: Boolean) {
        universalImportExportCoordinator.importFolder(treeUri, context, subject, isPastQuestion)
    }

    fun importAdminBatchJson(
        uris: List<android.net.Uri>,
        context: android.content.Context,
        targetWorkspace: com.example.workspace.model.UnifiedWorkspace,
        targetSubject: String,
        isPastQuestion: Boolean
    ) {
        // The subject is registered before the import starts, so imported materials land under a
        // subject already in the lists.
        ensureCustomSubjectExists(targetSubject)
        universalImportExportCoordinator.importAdminBatchJson(uris, context, targetWorkspace, targetSubject, isPastQuestion)
    }

    fun importAdminFolderJson(
        treeUri: android.net.Uri,
        context: android.content.Context,
        targetWorkspace: com.example.workspace.model.UnifiedWorkspace,
        targetSubject: String,
        isPastQuestion: Boolean
    ) {
        // Same subject registration as importAdminBatchJson, done before the folder import.
        ensureCustomSubjectExists(targetSubject)
        universalImportExportCoordinator.importAdminFolderJson(treeUri, context, targetWorkspace, targetSubject, isPastQuestion)
    }


    fun clearImportState() {
        // Resets the importState flow through the coordinator.
        universalImportExportCoordinator.clearImportState()
    }

    // --- ENCRYPTED VAULT IMPORT / EXPORT ---
    fun exportEncryptedWorkspaceVault(
        context: android.content.Context,
        uri: android.net.Uri,
        onResult: (Boolean, String?) -> Unit
    ) {
        // The vault is written to the given URI. onResult reports success and an optional message.
        universalImportExportCoordinator.exportEncryptedWorkspaceVault(context, uri, onResult)
    }

    fun importEncryptedWorkspaceVault(
        context: android.content.Context,
        uri: android.net.Uri,
        onResult: (Boolean, String?) -> Unit
    ) {
        // Reads the vault from the given URI and reports through onResult.
        universalImportExportCoordinator.importEncryptedWorkspaceVault(context, uri, onResult)
    }

    // --- UNIFIED WORKSPACE IMPORT / EXPORT ---
    fun previewWorkspaceImport(
        bytes: ByteArray,
        filename: String,
        formatType: String
    ): ImportPreviewResult {
        // Returns synchronously. commitWorkspaceImport later takes this same preview to apply it.
        return universalImportExportCoordinator.previewWorkspaceImport(bytes, filename, formatType)
    }

    fun commitWorkspaceImport(
        preview: ImportPreviewResult,
        onResult: (ImportCommitResult?, String?) -> Unit
    ) {
        // onResult receives the commit result or an error message.
        universalImportExportCoordinator.commitWorkspaceImport(preview, onResult)
    }

    fun exportWorkspaceData(
        formatType: String,
        onResult: (ByteArray?, String?) -> Unit
    ) {
        // onResult receives the exported bytes or an error message.
        universalImportExportCoordinator.exportWorkspaceData(formatType, onResult)
    }

    fun refreshLocalIp() {
        // Updates localIp through the coordinator.
        universalImportExportCoordinator.refreshLocalIp()
    }

    fun startSharing(materialName: String, subject: String, isPastQuestion: Boolean) {
        universalImportExportCoordinator.startSharing(materialName, subject, isPastQuestion)
    }

    fun startSharingBundle(items: List<com.example.sync.BundleItem>) {
        // Shares several BundleItem entries as one bundle.
        universalImportExportCoordinator.startSharingBundle(items)
    }

    fun stopSharing() {
        // onCleared also stops the wireless server directly on wirelessSyncManager.
        universalImportExportCoordinator.stopSharing()
    }

    fun startScanning() {
        universalImportExportCoordinator.startScanning()
    }

    fun downloadAndImportQuiz(sender: DiscoveredSender) {
        // Takes one entry from discoveredSenders.
        universalImportExportCoordinator.downloadAndImportQuiz(sender)
    }



    fun updateStudyMaterialText(materialName: String, text: String) {
        viewModelScope.launch {
            // Looks in the core table first. A workspace material with the same name is updated
            // only when no core material exists, and if neither exists nothing is written.
            val material = repository.getMaterialByName(materialName)
            if (material != null) {
                // copy keeps every other field of the row and replaces only studyText.
                repository.updateMaterial(material.copy(studyText = text))
            } else {
                // A workspace material keeps its notes in its own table
                repository.getWorkspaceMaterialByName(materialName)?.let { repository.updateWorkspaceMaterial(it.copy(studyText = text)) }
            }
        }
    }

    // ----- Customer Support Actions -----
    fun openCustomerSupport() {
        // These two methods only flip showCustomerSupportDialog.
        showCustomerSupportDialog.value = true
    }

    fun dismissCustomerSupport() {
        showCustomerSupportDialog.value = false
    }

    // ----- Scientific Calculator Actions -----
    fun openScientificCalculator() {
        // The calculator dialog can be opened, dismissed or toggled. Each method writes the same
        // flow.
        showScientificCalculator.value = true
    }

    fun dismissScientificCalculator() {
        showScientificCalculator.value = false
    }

    fun toggleScientificCalculator() {
        // Reads and writes in two steps, so two toggles in a row end where they started.
        showScientificCalculator.value = !showScientificCalculator.value
    }

    // ----- AI Assistant Actions -----
    fun toggleAiSheet(show: Boolean? = null) {
        // Opening is refused on a class exam or OSCE screen. show = false or null still reaches
        // the coordinator there, so the sheet can be closed during an exam.
        val isExam = _currentScreen.value is Screen.ClassExamRunner || _currentScreen.value is Screen.OsceSession
        if (show == true && isExam) return
        aiAssistantCoordinator.toggleAiSheet(show)
    }

    fun saveCustomApiKey(key: String) {
        // The effective key returned by getEffectiveApiKey is resolved by the same coordinator.
        aiAssistantCoordinator.saveCustomApiKey(key)
    }

    fun setForceOnDeviceMode(force: Boolean) {
        aiAssistantCoordinator.setForceOnDeviceMode(force)
    }

    fun getEffectiveApiKey(): String {
        // The key used by init indexing, batch ingestion and the workspace, storage, OSCE and RAG
        // coordinators, read each time they call.
        return aiAssistantCoordinator.getEffectiveApiKey()
    }

    fun clearAiMessages() {
        // Clears the aiMessages list through the coordinator.
        aiAssistantCoordinator.clearAiMessages()
    }

    fun askAiQuestion(promptText: String) {
        aiAssistantCoordinator.askAiQuestion(promptText)
    }

    fun callGeminiMultimodalVisionApi(
        prompt: String,
        imageBytes: ByteArray,
        mimeType: String = "image/jpeg",
        apiKey: String
    ): String? {
        // The caller passes the API key explicitly. mimeType defaults to image/jpeg.
        return aiAssistantCoordinator.callGeminiMultimodalVisionApi(prompt, imageBytes, mimeType, apiKey)
    }

    fun generateQuestionsFromMultimodalImage(
        context: android.content.Context,
        imageBytes: ByteArray,
        mimeType: String = "image/jpeg",
        subject: String,
        onResult: (Boolean, String) -> Unit
    ) {
        // The callback is wrapped so a successful result also registers the subject before the
        // caller hears back.
        aiAssistantCoordinator.generateQuestionsFromMultimodalImage(context, imageBytes, mimeType, subject) { ok, message ->
            // The new material's subject is listed at once
            if (ok) ensureCustomSubjectExists(subject)
            // The caller's callback receives the coordinator's flag and message unchanged, whether
            // or not the generation succeeded.
            onResult(ok, message)
        }
    }

    // --- Study Context, Mnemonics & Question Images ---
    fun getActiveStudyContext(): ActiveStudyContext? {
        // Builds the context from the current screen and current question values read at call
        // time. Null is a possible result.
        return aiAssistantCoordinator.getActiveStudyContext(_currentScreen.value, currentQuestion.value)
    }

    suspend fun getQuestionMnemonic(materialName: String, questionId: Int): com.example.data.QuestionMnemonicEntity? {
        // Suspends while the coordinator looks up the mnemonic. Null is a possible result.
        return aiAssistantCoordinator.getQuestionMnemonic(materialName, questionId)
    }

    suspend fun getQuestionImages(materialName: String, questionId: Int, isCore: Boolean): List<String> {
        // isCore is passed along so the lookup can tell core questions from workspace ones.
        return aiAssistantCoordinator.getQuestionImages(materialName, questionId, isCore)
    }

    fun addWorkspaceQuestionImage(materialName: String, questionId: Int, imageUrl: String, caption: String = "") {
        // caption defaults to an empty string.
        aiAssistantCoordinator.addWorkspaceQuestionImage(materialName, questionId, imageUrl, caption)
    }

    fun generateMnemonicAndDdx(
        question: QuizQuestion,
        isCore: Boolean,
        onResult: (String?, String?) -> Unit
    ) {
        // onResult receives two nullable strings from the coordinator.
        aiAssistantCoordinator.generateMnemonicAndDdx(question, isCore, onResult)
    }

    fun openMnemonicInAiSheet(mnemonicText: String, questionStem: String) {
        // The question stem goes in as a user message first, then the mnemonic as the assistant's
        // reply, so the chat shows them in that order.
        aiAssistantCoordinator.addAiMessage(
            com.example.ui.AiChatMessage(
                isUser = true,
                text = "Mnemonic Review: $questionStem"
            )
        )
        aiAssistantCoordinator.addAiMessage(
            com.example.ui.AiChatMessage(
                isUser = false,
                text = mnemonicText
            )
        )
        // Calls the coordinator's toggleAiSheet directly, so the exam-screen check in
        // toggleAiSheet above does not apply here.
        aiAssistantCoordinator.toggleAiSheet(true)
    }

    // OSCE SIMULATION ACTIONS
    fun toggleOsceAudio(enabled: Boolean? = null) {
        // A null argument is passed through to the coordinator.
        osceSimulationCoordinator.toggleOsceAudio(enabled)
    }

    fun setOsceListening(listening: Boolean) {
        osceSimulationCoordinator.setOsceListening(listening)
    }

    fun speakOsceText(text: String, force: Boolean = false) {
        // force defaults to false.
        osceSimulationCoordinator.speakOsceText(text, force)
    }

    fun stopOsceSpeaking() {
        // onCleared also shuts down speech through shutdownTts.
        osceSimulationCoordinator.stopOsceSpeaking()
    }

    fun loadCustomOsceChecklists() {
        // init also calls this, in its background sequence.
        osceSimulationCoordinator.loadCustomOsceChecklists()
    }

    fun prepareUploadedOsceChecklist(fileName: String, extractedText: String) {
        // The file name and extracted text are passed on. The result lands in pendingOsceUpload,
        // the flow the coordinator owns.
        osceSimulationCoordinator.prepareUploadedOsceChecklist(fileName, extractedText)
    }

    fun commitUploadedOsceChecklist(title: String, subject: String, extractedText: String) {
        // Takes the title and subject chosen for a pending upload together with its text.
        osceSimulationCoordinator.commitUploadedOsceChecklist(title, subject, extractedText)
    }

    fun dismissPendingOsceUpload() {
        // Clears pendingOsceUpload through the coordinator.
        osceSimulationCoordinator.dismissPendingOsceUpload()
    }

    fun addUploadedOsceChecklist(fileName: String, extractedText: String) {
        // Takes a file name and text directly, without the title and subject that
        // commitUploadedOsceChecklist receives.
        osceSimulationCoordinator.addUploadedOsceChecklist(fileName, extractedText)
    }

    fun deleteCustomOsceChecklist(id: String) {
        // Deletes by the checklist's string id.
        osceSimulationCoordinator.deleteCustomOsceChecklist(id)
    }

    fun setOsceTimerMinutes(minutes: Int) {
        // osceSelectedTimerMinutes is the coordinator's flow for this value.
        osceSimulationCoordinator.setOsceTimerMinutes(minutes)
    }

    fun startOsceSession(caseId: String, timerMinutes: Int) {
        // The caller passes the timer length, separately from setOsceTimerMinutes.
        osceSimulationCoordinator.startOsceSession(caseId, timerMinutes)
    }

    fun updatePatientAffectForStudentText(text: String) {
        osceSimulationCoordinator.updatePatientAffectForStudentText(text)
    }

    fun sendStudentSpeechToPatient(userText: String, onPatientSpeak: (String) -> Unit) {
        // onPatientSpeak receives the patient's reply text.
        osceSimulationCoordinator.sendStudentSpeechToPatient(userText, onPatientSpeak)
    }

    fun finishAndEvaluateOsceSession() {
        // osceIsEvaluating and osceEvaluationResult are the coordinator's flows for this step.
        osceSimulationCoordinator.finishAndEvaluateOsceSession()
    }

    // ==========================================
    // PDF TO MCQ QUIZ PIPELINE & RAG ENGINE WORKFLOW
    // ==========================================
    fun setGenQuestionCount(count: Int) {
        // genQuestionCount is the flow this writes.
        ragQuizGenCoordinator.setGenQuestionCount(count)
    }

    fun openQuizGenDialog(material: WorkspaceMaterial) {
        // Takes the workspace material to generate from. targetGenMaterial is the coordinator's
        // flow for it.
        ragQuizGenCoordinator.openQuizGenDialog(material)
    }

    fun closeQuizGenDialog() {
        ragQuizGenCoordinator.closeQuizGenDialog()
    }

    fun setGenStrategyMode(mode: Int) {
        // The mode is a plain Int handed to the coordinator.
        ragQuizGenCoordinator.setGenStrategyMode(mode)
    }

    fun setGenCustomPrompt(prompt: String) {
        ragQuizGenCoordinator.setGenCustomPrompt(prompt)
    }

    fun relatedKey(materialName: String, questionId: Int): String =
        ragQuizGenCoordinator.relatedKey(materialName, questionId)

    fun setRelatedPastQuestionsScope(isGlobal: Boolean) {
        // relatedPastQuestionsIsGlobal is the flow this writes.
        ragQuizGenCoordinator.setRelatedPastQuestionsScope(isGlobal)
    }

    fun openRelatedPastQuestionsSheet(material: WorkspaceMaterial, initialQuery: String = "") {
        // initialQuery defaults to an empty string.
        ragQuizGenCoordinator.openRelatedPastQuestionsSheet(material, initialQuery)
    }

    fun setRelatedPastQuestionsQuery(query: String) {
        ragQuizGenCoordinator.setRelatedPastQuestionsQuery(query)
    }

    fun loadMoreRelatedPastQuestions(increment: Int = 20) {
        // Raises relatedPastQuestionsDisplayLimit by increment through the coordinator.
        ragQuizGenCoordinator.loadMoreRelatedPastQuestions(increment)
    }

    fun showAllRelatedPastQuestions() {
        ragQuizGenCoordinator.showAllRelatedPastQuestions()
    }

    fun practiceRelatedPastQuestions(limit: Int? = null) {
        // A null limit is forwarded unchanged to the coordinator.
        ragQuizGenCoordinator.practiceRelatedPastQuestions(limit)
    }

    fun searchRelatedPastQuestions(query: String, subject: String, excludeMaterialName: String? = null) {
        // excludeMaterialName is optional and defaults to null.
        ragQuizGenCoordinator.searchRelatedPastQuestions(query, subject, excludeMaterialName)
    }

    fun closeRelatedPastQuestionsSheet() {
        ragQuizGenCoordinator.closeRelatedPastQuestionsSheet()
    }

    // RAG Engine Inputs
    fun setRagQueryText(text: String) {
        // Each of these setters writes one RAG input flow through the coordinator.
        ragQuizGenCoordinator.setRagQueryText(text)
    }

    fun setRagMaterialTitle(text: String) {
        ragQuizGenCoordinator.setRagMaterialTitle(text)
    }

    fun setRagSourceNotes(text: String) {
        ragQuizGenCoordinator.setRagSourceNotes(text)
    }

    fun setRagPdfBase64(base64: String?) {
        // Accepts null to drop the PDF data.
        ragQuizGenCoordinator.setRagPdfBase64(base64)
    }

    fun setRagCustomInstructions(text: String) {
        ragQuizGenCoordinator.setRagCustomInstructions(text)
    }

    fun setRagSelectedSubject(subject: String) {
        ragQuizGenCoordinator.setRagSelectedSubject(subject)
    }

    fun setRagSelectedDifficulty(level: MedicalDifficultyLevel) {
        ragQuizGenCoordinator.setRagSelectedDifficulty(level)
    }

    fun setRagIsPastQuestionMode(isPast: Boolean) {
        ragQuizGenCoordinator.setRagIsPastQuestionMode(isPast)
    }

    fun setRagPromptStyleMode(mode: Int) {
        // The style mode is a plain Int. ragStyleFallbackNotification is the related flow, cleared
        // by clearStyleFallbackNotification.
        ragQuizGenCoordinator.setRagPromptStyleMode(mode)
    }

    fun clearStyleFallbackNotification() {
        ragQuizGenCoordinator.clearStyleFallbackNotification()
    }

    // RAG Pipeline Search Execution
    fun performSemanticSearch() {
        // Runs a search with the inputs set through the setRag methods above. ragIsSearching and
        // ragSearchResults are the coordinator's flows for it.
        ragQuizGenCoordinator.performSemanticSearch()
    }

    fun findRelatedPastQuestionsForMaterial(materialName: String, subjectName: String = "", studyText: String = "") {
        // subjectName and studyText default to empty strings.
        ragQuizGenCoordinator.findRelatedPastQuestionsForMaterial(materialName, subjectName, studyText)
    }

    fun startCoverageGeneration() {
        ragQuizGenCoordinator.startCoverageGeneration()
    }

    fun launchQuizGenerationForMaterial(
        materialName: String,
        subjectName: String,
        isPastQuestion: Boolean,
        studyText: String = "",
        pdfSlug: String? = null
    ) {
        // studyText defaults to empty and pdfSlug to null. Both are forwarded with the material
        // name, subject and past-question flag.
        ragQuizGenCoordinator.launchQuizGenerationForMaterial(
            materialName,
            subjectName,
            isPastQuestion,
            studyText,
            pdfSlug
        )
    }

    fun resetMaterialGenerationProgress(materialName: String) {
        ragQuizGenCoordinator.resetMaterialGenerationProgress(materialName)
    }

    fun reevaluateMaterialChunks(materialName: String) {
        ragQuizGenCoordinator.reevaluateMaterialChunks(materialName)
    }

    fun startInPlaceQuizGeneration() {
        ragQuizGenCoordinator.startInPlaceQuizGeneration()
    }

    fun saveDraftQuizToWorkspace(onComplete: (String) -> Unit) {
        // onComplete receives a string from the coordinator.
        ragQuizGenCoordinator.saveDraftQuizToWorkspace(onComplete)
    }

    fun startPost100PercentTagCombinationGeneration(material: WorkspaceMaterial, count: Int = 10) {
        // count defaults to 10.
        ragQuizGenCoordinator.startPost100PercentTagCombinationGeneration(material, count)
    }

    fun getCustomMasterPrompt(): String {
        return ragQuizGenCoordinator.getCustomMasterPrompt()
    }

    fun saveCustomMasterPrompt(template: String): Boolean {
        // The Boolean result is the coordinator's own.
        return ragQuizGenCoordinator.saveCustomMasterPrompt(template)
    }

    fun resetMasterPromptToDefault() {
        ragQuizGenCoordinator.resetMasterPromptToDefault()
    }

    fun validateCustomPrompt(template: String): List<String> {
        // Returns the coordinator's list of strings for the template.
        return ragQuizGenCoordinator.validateCustomPrompt(template)
    }

    fun launchQuizFromRagSearchResults() {
        // The RAG coordinator was given startQuiz as a lambda, so a quiz started this way goes
        // through quizExecutionCoordinator like startQuiz below.
        ragQuizGenCoordinator.launchQuizFromRagSearchResults()
    }

    // Class exams
    // Set of completed-exam IDs whose result popup the student has already dismissed.
    fun getDismissedCompletedExamIds(): Set<String> =
        classExamCoordinator.getDismissedCompletedExamIds()

    // Refreshes the teacher's own classes.
    fun refreshTeacherClasses(onComplete: ((Int) -> Unit)? = null) {
        // onComplete receives an Int and is optional.
        classExamCoordinator.refreshTeacherClasses(onComplete)
    }

    /**
     * Both methods take optional completion callbacks.
     */
    fun refreshSingleClass(classId: String, onComplete: ((Int) -> Unit)? = null) = classExamCoordinator.refreshSingleClass(classId, onComplete)
    fun deleteCompletedExamFromDevice(examId: String, onComplete: (() -> Unit)? = null) = classExamCoordinator.deleteCompletedExamFromDevice(examId, onComplete)

    // --- CLASS EXAM & ADMINISTRATION DELEGATORS ---
    val MAX_CLASSES_STANDARD: Int get() = classExamCoordinator.MAX_CLASSES_STANDARD
    /**
     * Each limit is a custom getter, so every read asks the coordinator again instead of copying a
     * value at construction.
     */
    val MAX_EXAMS_PER_CLASS_STANDARD: Int get() = classExamCoordinator.MAX_EXAMS_PER_CLASS_STANDARD
    val MAX_QUESTIONS_PER_EXAM_STANDARD: Int get() = classExamCoordinator.MAX_QUESTIONS_PER_EXAM_STANDARD
    val MAX_QUESTIONS_PER_EXAM_ADMIN: Int get() = classExamCoordinator.MAX_QUESTIONS_PER_EXAM_ADMIN

    /**
     * isClassExamAdmin and maxQuestionsAllowed are read from the coordinator on each call.
     */
    fun isClassExamAdmin(): Boolean = classExamCoordinator.isClassExamAdmin
    fun isTeacherOfClass(classId: String): Boolean = classExamCoordinator.isTeacherOfClass(classId)
    fun canCreateClassGroup(): Boolean = classExamCoordinator.canCreateClassGroup()
    fun canCreateExamForClass(classId: String): Boolean = classExamCoordinator.canCreateExamForClass(classId)
    fun getMaxQuestionsAllowed(): Int = classExamCoordinator.maxQuestionsAllowed

    /**
     * Results come back through optional or required callbacks rather than return values.
     */
    fun createClassGroup(name: String, course: String, onResult: ((Boolean, String?) -> Unit)? = null) = classExamCoordinator.createClassGroup(name, course, onResult)
    fun joinClassByCode(joinCode: String, callback: (Boolean, String) -> Unit) = classExamCoordinator.joinClassByCode(joinCode, callback)
    fun syncCloudExamsForEnrolledClasses(onComplete: ((Int) -> Unit)? = null) = classExamCoordinator.syncCloudExamsForEnrolledClasses(onComplete)
    fun updateClassGroup(classId: String, newName: String, newCourse: String) = classExamCoordinator.updateClassGroup(classId, newName, newCourse)
    fun deleteClassGroup(classId: String) = classExamCoordinator.deleteClassGroup(classId)
    fun leaveClass(classId: String) = classExamCoordinator.leaveClass(classId)

    /**
     * Deletes an exam by its string id.
     */
    fun deleteClassExam(examId: String) = classExamCoordinator.deleteClassExam(examId)
    fun toggleClassExamStatus(examId: String, isOpen: Boolean) = classExamCoordinator.toggleClassExamStatus(examId, isOpen)
    /**
     * New exams default to 20 questions and start closed. Only the material or subject arguments
     * that fit the chosen poolSource need to be set.
     */
    fun createClassExam(
        classId: String,
        title: String,
        durationMinutes: Int,
        poolSource: String,
        targetSubject: String? = null,
        coreMaterialName: String? = null,
        workspaceMaterialName: String? = null,
        totalQuestionsCount: Int = 20,
        isOpen: Boolean = false,
        onResult: ((Boolean, String?) -> Unit)? = null
    ) = classExamCoordinator.createClassExam(classId, title, durationMinutes, poolSource, targetSubject, coreMaterialName, workspaceMaterialName, totalQuestionsCount, isOpen, onResult)

    /**
     * isWifiHubHosting, hostingExam and hostingIpAddress are the coordinator's flows for a running
     * hub.
     */
    fun startLocalExamHub(exam: ClassExam) = classExamCoordinator.startLocalExamHub(exam)
    fun stopLocalExamHub() = classExamCoordinator.stopLocalExamHub()
    fun scanForWifiExamHubs() = classExamCoordinator.scanForWifiExamHubs()
    /**
     * onExamReady receives the ClassExam from the hub, and onError receives a message.
     */
    fun joinExamFromWifiHub(hubIp: String, onExamReady: (ClassExam) -> Unit, onError: (String) -> Unit) = classExamCoordinator.joinExamFromWifiHub(hubIp, onExamReady, onError)
    fun recordScorecardFromQrToken(token: String) = classExamCoordinator.recordScorecardFromQrToken(token)

    /**
     * Suspends until the coordinator returns the question list.
     */
    suspend fun getQuestionsForExam(exam: ClassExam): List<QuizQuestion> = classExamCoordinator.getQuestionsForExam(exam)
    fun fetchExamResults(examId: String, callback: (List<ExamResult>) -> Unit) = classExamCoordinator.fetchExamResults(examId, callback)
    /**
     * Answered by the coordinator from what it holds for this exam id.
     */
    fun hasUserSubmittedExam(examId: String): Boolean = classExamCoordinator.hasUserSubmittedExam(examId)
    fun getUserExamResult(examId: String): ExamResult? = classExamCoordinator.getUserExamResult(examId)
    /**
     * The coordinator's flow, under a different name here.
     */
    val ownExamResultsVersion: StateFlow<Int> = classExamCoordinator.ownResultsVersion

    /**
     * answers maps an Int key to the chosen answer string. infractions defaults to 0, and the
     * outcome arrives as an ExamSubmitOutcome.
     */
    fun submitClassExam(
        exam: ClassExam,
        answers: Map<Int, String>,
        questionCount: Int,
        infractions: Int = 0,
        preferredIdentity: String? = null,
        onResult: (ExamSubmitOutcome) -> Unit
    ) = classExamCoordinator.submitClassExam(exam, answers, questionCount, infractions, preferredIdentity, onResult)

    /**
     * Returns null when no token is pending for the exam.
     */
    fun getPendingScorecardToken(examId: String): String? = classExamCoordinator.getPendingScorecardToken(examId)

    /**
     * Forwards to the coordinator's getOfflineResults under another name.
     */
    fun getOfflineExamResults(examId: String): List<ExamResult> = classExamCoordinator.getOfflineResults(examId)

    fun removeClassMember(classId: String, memberUid: String, onResult: ((Boolean, String?) -> Unit)? = null) = classExamCoordinator.removeClassMember(classId, memberUid, onResult)

    /**
     * Takes no arguments and forwards to the coordinator.
     */
    fun retryPendingSubmissions() = classExamCoordinator.retryPendingSubmissions()
    /**
     * Returns the CSV as a String built by the coordinator.
     */
    fun exportScoresheetCsv(examTitle: String, results: List<ExamResult>): String = classExamCoordinator.exportScoresheetCsv(examTitle, results)

    /**
     * Starting at Dashboard with stack [Dashboard], opening a subject pushes Dashboard, making
     * [Dashboard, Dashboard]. A later navigateBack pops it and the Dashboard branch resets the
     * stack to [Dashboard].
     */
    fun navigateTo(screen: Screen, addToBackStack: Boolean = true) {
        // Uses !=, so whether a repeat of the same screen is pushed again depends on Screen's
        // equals.
        if (addToBackStack && _currentScreen.value != screen) {
            backStack.add(_currentScreen.value)
        }
        _currentScreen.value = screen
        // Any screen other than Screen.Quiz stops the quiz timer, including screens reached
        // through navigateBack.
        if (screen !is Screen.Quiz) {
            quizExecutionCoordinator.stopTimer()
        }
        // Close the AI sheet when a class exam starts running
        if (screen is Screen.ClassExamRunner) {
            // Passing false gets past the exam check in toggleAiSheet, so the sheet closes.
            toggleAiSheet(false)
        }
        // Reaching Dashboard by any route clears history and the active material.
        if (screen == Screen.Dashboard) {
            backStack.clear()
            backStack.add(Screen.Dashboard)
            quizExecutionCoordinator.clearActiveMaterial()
        }
    }

    fun navigateBack() {
        if (backStack.isNotEmpty()) {
            // Pops the last entry and navigates without pushing, so going back does not grow the
            // stack.
            val prevScreen = backStack.removeAt(backStack.size - 1)
            navigateTo(prevScreen, addToBackStack = false)
        } else {
            // With an empty stack, back leads to Dashboard, which refills the stack.
            navigateTo(Screen.Dashboard, addToBackStack = false)
        }
    }

    fun navigateToSubject(subjectName: String) {
        // The SubjectDetail entry is pushed onto the back stack like any navigateTo.
        navigateTo(Screen.SubjectDetail(subjectName))
    }

    fun navigateToMaterialType(subjectName: String, isPastQuestion: Boolean) {
        navigateTo(Screen.MaterialTypeView(subjectName, isPastQuestion))
    }

    fun setDailyGoal(goal: Int) {
        // Updates dailyQuestionsGoal through the analytics coordinator.
        analyticsCoordinator.setDailyGoal(goal)
    }

    fun startQuiz(materialName: String, limit: Int? = null) {
        // A null limit is forwarded unchanged. The RAG coordinator also starts quizzes through
        // this method.
        quizExecutionCoordinator.startQuiz(materialName, limit)
    }

    fun startTimedComprehensiveExam(materialName: String, examLimit: Int = 30) {
        // examLimit defaults to 30.
        quizExecutionCoordinator.startTimedComprehensiveExam(materialName, examLimit)
    }

    fun startGlobalExam(selectedMaterials: List<String>, limit: Int?) {
        // limit has no default and may be null.
        quizExecutionCoordinator.startGlobalExam(selectedMaterials, limit)
    }

    fun startReview(materialName: String) {
        quizExecutionCoordinator.startReview(materialName)
    }

    fun showInfo(materialName: String) {
        quizExecutionCoordinator.showInfo(materialName)
    }

    fun startCram(materialName: String) {
        quizExecutionCoordinator.startCram(materialName)
    }

    fun selectOption(question: QuizQuestion, optionLetter: String) {
        // The option is given as a letter string.
        quizExecutionCoordinator.selectOption(question, optionLetter)
    }

    fun selectMultipleTfOption(question: QuizQuestion, index: Int, value: Char) {
        // index and value are passed as given.
        quizExecutionCoordinator.selectMultipleTfOption(question, index, value)
    }

    fun submitMultipleTf(question: QuizQuestion) {
        quizExecutionCoordinator.submitMultipleTf(question)
    }

    fun updateStudyStatus(question: QuizQuestion, newStatus: String) {
        quizExecutionCoordinator.updateStudyStatus(question, newStatus)
    }

    fun resetFilterAndShuffle() {
        // Acts on quizFilter and the shuffle flags inside the quiz coordinator.
        quizExecutionCoordinator.resetFilterAndShuffle()
    }

    fun resumeFromLastQuestion() {
        quizExecutionCoordinator.resumeFromLastQuestion()
    }

    fun restartMaterial() {
        quizExecutionCoordinator.restartMaterial()
    }
    
    fun restoreMaterialProgress(questions: List<QuizQuestion>, targetIndex: Int) {
        // targetIndex is passed with the question list as given.
        quizExecutionCoordinator.restoreMaterialProgress(questions, targetIndex)
    }

    fun prevQuestion() {
        quizExecutionCoordinator.prevQuestion()
    }

    fun nextQuestion() {
        quizExecutionCoordinator.nextQuestion()
    }

    // Formatting helper for Material names
    fun formatDisplayName(name: String): String {
        // "cardio_ANATOMY-notes.pdf" becomes "cardio_ANATOMY-notes", then "cardio ANATOMY notes",
        // then "Cardio Anatomy Notes". Blank pieces from doubled separators are dropped, so "a__b"
        // gives "A B". Only the exact ".pdf" and ".PDF" suffixes are removed.
        return name.removeSuffix(".pdf")
            .removeSuffix(".PDF")
            .replace("-", " ")
            .replace("_", " ")
            .split(" ")
            .filter { it.isNotBlank() }
            .joinToString(" ") { word -> word.lowercase().replaceFirstChar { it.uppercase() } }
    }

    fun getCoverageSections(material: QuizMaterial): List<String> =
        quizExecutionCoordinator.getCoverageSections(material)

    fun togglePriority(materialName: String) {
        viewModelScope.launch {
            // Checks the core table first. A workspace material of the same name changes only when
            // no core material exists, and if neither exists nothing happens.
            val stdMaterial = repository.getMaterialByName(materialName)
            if (stdMaterial != null) {
                repository.updateMaterial(stdMaterial.copy(isPriority = !stdMaterial.isPriority))
                // Leaves the coroutine so the workspace table is not looked at once the core row
                // is updated.
                return@launch
            }
            val workspaceMaterial = repository.getWorkspaceMaterialByName(materialName)
            if (workspaceMaterial != null) {
                // Writes the copied row back with insertWorkspaceMaterial, using the same table
                // that getWorkspaceMaterialByName reads.
                repository.insertWorkspaceMaterial(workspaceMaterial.copy(isPriority = !workspaceMaterial.isPriority))
            }
        }
    }

    /**
     * Both overloads use only the material name.
     */
    fun togglePriority(materialWithStats: MaterialWithStats) = togglePriority(materialWithStats.materialName)
    fun togglePriority(materialWithStats: LibraryMaterialWithStats) = togglePriority(materialWithStats.materialName)

    /**
     * Returns the flow read from the identity coordinator at construction.
     */
    fun getDriveConsentIntent(): StateFlow<Intent?> = driveConsentIntent

    fun clearDriveConsentIntent() {
        identitySecurityCoordinator.clearDriveConsentIntent()
    }

    fun onDriveConsentGranted() {
        // In one coroutine the intent is cleared first, a Drive token is fetched only when the
        // user has a non-blank email, and the manual sync starts after that step returns.
        viewModelScope.launch {
            identitySecurityCoordinator.clearDriveConsentIntent()
            val email = userAuthState.value.user?.email
            if (!email.isNullOrBlank()) {
                authManager.fetchDriveAccessToken(getApplication<Application>(), email)
            }
            // Called even when no token was fetched. triggerManualDriveSync applies its own
            // sign-in and license check.
            triggerManualDriveSync()
        }
    }

    fun scheduleDebouncedDriveSync() {
        // Each call cancels the pending job, so edits at 0 s, 1 s and 3 s lead to one sync attempt
        // about 4 s after the last, at roughly 7 s.
        debouncedDriveSyncJob?.cancel()
        debouncedDriveSyncJob = viewModelScope.launch {
            // Debounce: a newer call cancels this job before the wait ends
            delay(4000L)

            // Checked after the wait, so the sign-in and license state at sync time counts, not
            // the state when the edit was made.
            val isSignedIn = userAuthState.value.user != null
            // Any one of the two cloud flags or isCloudSyncActivated counts as licensed.
            val isLicensed = userAuthState.value.isPaidInCloud || userAuthState.value.isActivatedInCloud || isCloudSyncActivated.value
            if (!isSignedIn || !isLicensed) return@launch

            // The token comes back nullable and is passed on as is.
            val driveToken = authManager.getOrRefreshDriveToken()
            googleDriveSyncManager.performSync(userAuthState.value, driveAccessToken = driveToken)
        }
    }

    fun triggerManualDriveSync() {
        viewModelScope.launch {
            // Uses the same rule as the debounced sync, a signed-in user plus any one of the three
            // license flags, but checks it at once and logs when it refuses.
            if (userAuthState.value.user == null || (!userAuthState.value.isPaidInCloud && !userAuthState.value.isActivatedInCloud && !isCloudSyncActivated.value)) {
                Log.i("DriveSync", "Workspace Drive Sync requires a signed-in Google account and activated license.")
                return@launch
            }
            val driveToken = authManager.getOrRefreshDriveToken()
            // Marked as a manual trigger, unlike the debounced path.
            googleDriveSyncManager.performSync(userAuthState.value, isManualTrigger = true, driveAccessToken = driveToken)
        }
    }

    /** Restores a subject backed up to Drive, under the same rule as the manual sync. */
    fun restoreSubjectFromDrive(subjectName: String, onResult: (String) -> Unit) {
        // Every outcome, including refusal, reaches the caller as a single message string through
        // onResult.
        viewModelScope.launch {
            if (userAuthState.value.user == null || (!userAuthState.value.isPaidInCloud && !userAuthState.value.isActivatedInCloud && !isCloudSyncActivated.value)) {
                // Calls onResult with the refusal message, and the coroutine ends right after.
                return@launch onResult("Drive restore requires a signed-in Google account and activated license.")
            }
            // A null token ends the restore with its own message before any Drive call.
            val driveToken = authManager.getOrRefreshDriveToken() ?: return@launch onResult("Google Drive access was not granted.")
            // The success value is put into the message as the count of restored materials. A
            // failure without a message is reported as "Restore failed.".
            googleDriveSyncManager.restoreSubjectVaultFromDrive(driveToken, subjectName)
                .onSuccess { onResult("Restored $it materials of $subjectName.") }.onFailure { onResult(it.message ?: "Restore failed.") }
        }
    }

    /**
     * Cancels the pending debounced sync, stops the quiz timer, shuts down OSCE speech and stops
     * the wireless server. viewModelScope is cancelled by the framework as well.
     */
    override fun onCleared() {
        super.onCleared()
        debouncedDriveSyncJob?.cancel()
        quizExecutionCoordinator.stopTimer()
        osceSimulationCoordinator.shutdownTts()
        wirelessSyncManager.stopServer()
    }
}
