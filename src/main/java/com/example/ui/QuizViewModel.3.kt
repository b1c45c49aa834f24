package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.auth.AuthAndPaystackManager
import com.example.auth.UserAuthState
import com.example.data.AppDatabase
import com.example.data.CloudCatalog
import com.example.data.EncryptedFileCache
import com.example.data.LibraryMaterialWithStats
import com.example.data.LibrarySource
import com.example.data.MaterialWithStats
import com.example.data.QuizDao
import com.example.data.WorkspaceMaterial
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
import com.example.ui.coordinator.UniversalImportExportCoordinator
import com.example.ui.coordinator.WorkspaceCoordinator
import com.example.workspace.model.RagScope
import com.example.workspace.model.UnifiedWorkspace
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Facade over the feature coordinators. Kotlin runs these property initializers top to bottom, so
 * a value passed directly must already be declared above its user, while a lambda provider can
 * name members declared later.
 */
class QuizViewModel(
    application: Application,
    private val db: AppDatabase,
    private val dao: QuizDao
) : AndroidViewModel(application) {

    // ==========================================
    // Offline Google Drive Sync Integration
    // ==========================================
    val encryptedFileCache: EncryptedFileCache = EncryptedFileCache(application.applicationContext)

    val googleDriveSyncManager: GoogleDriveSyncManager = GoogleDriveSyncManager(getApplication())
    /**
     * This exposes the sync manager's status flow directly, without wrapping it.
     */
    val driveSyncStatus: StateFlow<DriveSyncStatus> = googleDriveSyncManager.syncStatus

    // Wireless Sync Manager
    val wirelessSyncManager: WirelessSyncManager = WirelessSyncManager(getApplication(), dao, encryptedFileCache)

    // Search & Sort Filter state variables
    val searchQuery: MutableStateFlow<String> = MutableStateFlow("")
    /**
     * The default sort is whichever SortOption entry is declared first, so reordering that enum
     * changes the default.
     */
    val sortOption: MutableStateFlow<SortOption> = MutableStateFlow(SortOption.entries.first())

    /**
     * WhileSubscribed(5000) keeps the DAO query alive for 5 seconds after the last collector
     * leaves, so a short gap does not restart it. Until the first emission, collectors see an
     * empty list, and that looks the same as having no materials.
     */
    val allWorkspaceMaterials: StateFlow<List<WorkspaceMaterial>> = dao.getAllWorkspaceMaterials()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList<WorkspaceMaterial>()
        )

    /**
     * Every row is relabelled CORE_DOWNLOADED, whatever source the DAO returned.
     */
    val coreMaterialsWithStats: StateFlow<List<MaterialWithStats>> = dao.getAllMaterialsWithStats()
        .map { mats ->
            mats.map { m: MaterialWithStats ->
                m.copy(source = LibrarySource.CORE_DOWNLOADED)
            }
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList<MaterialWithStats>()
        )

    /**
     * This is the same flow instance as allWorkspaceMaterials, not a second query.
     */
    val workspaceMaterials: StateFlow<List<WorkspaceMaterial>> = allWorkspaceMaterials
    val workspaceMaterialsWithStats: StateFlow<List<MaterialWithStats>> = dao.getWorkspaceMaterialsWithStats()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList<MaterialWithStats>()
        )

    // Coordinators receive providers instead of values so they can reach members that are initialized later.
    val identitySecurityCoordinator: IdentitySecurityCoordinator = IdentitySecurityCoordinator(
        context = getApplication(),
        dao = dao,
        refreshWorkspaces = { refreshAvailableWorkspaces() }
    )

    /**
     * These are the coordinator's own flow objects. Writing to the mutable ones from here changes
     * the coordinator's state directly.
     */
    val userAuthState: StateFlow<UserAuthState> = identitySecurityCoordinator.userAuthState
    /**
     * deviceId is copied once at construction and is not observed afterwards.
     */
    val deviceId: String = identitySecurityCoordinator.deviceId
    val showPaywallDialog: MutableStateFlow<Boolean> = identitySecurityCoordinator.showPaywallDialog
    val paywallTriggerFeature: MutableStateFlow<String> = identitySecurityCoordinator.paywallTriggerFeature
    val userDisplayName: MutableStateFlow<String> = identitySecurityCoordinator.userDisplayName
    val userStudentId: MutableStateFlow<String> = identitySecurityCoordinator.userStudentId
    val userIdentityPreference: MutableStateFlow<String> = identitySecurityCoordinator.userIdentityPreference

    val cloudCatalogCoordinator: CloudCatalogCoordinator = CloudCatalogCoordinator(
        dao = dao,
        db = db,
        encryptedFileCache = encryptedFileCache,
        getLocalPdfFile = { subjectName, quizFileName -> getLocalPdfFile(subjectName, quizFileName) },
    )

    val cloudCatalog: StateFlow<CloudCatalog> = cloudCatalogCoordinator.cloudCatalog
    val cloudSyncStatus: StateFlow<CloudSyncStatus> = cloudCatalogCoordinator.cloudSyncStatus

    // Global Materials Catalogue that combines core local and downloadable cloud items.
    val allMaterialsCombined: StateFlow<List<LibraryMaterialWithStats>> = cloudCatalogCoordinator.allMaterialsCombined

    /**
     * selectedLibrarySource and showHiddenCoreItems below are read from this coordinator, so they
     * must be declared after it.
     */
    val workspaceCoordinator: WorkspaceCoordinator = WorkspaceCoordinator(
        dao = dao,
        db = db,
        encryptedFileCache = encryptedFileCache,
        workspaceRagEngine = { ragQuizGenCoordinator.getRagEngine() },
        workspaceMaterialsCombined = { allMaterialsCombined },
        getEffectiveApiKey = { getEffectiveApiKey() },
        getLocalPdfFile = { subject, fileName -> getLocalPdfFile(subject, fileName) },
        getSubjectId = { subjectName -> cloudCatalogCoordinator.getSubjectId(subjectName) },
        scheduleDriveSync = { scheduleDebouncedDriveSync() },
        navigateTo = { screen -> navigateTo(screen) },
    )

    /**
     * quizExecutionCoordinator reads this flow through workspaceCoordinator via a provider rather
     * than through this property.
     */
    val selectedLibrarySource: StateFlow<LibrarySource> = workspaceCoordinator.selectedLibrarySource
    val showHiddenCoreItems: StateFlow<Boolean> = workspaceCoordinator.showHiddenCoreItems

    val isGoogleWorkspaceEligible: StateFlow<Boolean> = identitySecurityCoordinator.isGoogleWorkspaceEligible
    val hasPersonalVaultAccess: StateFlow<Boolean> = identitySecurityCoordinator.hasPersonalVaultAccess
    val isRecurringSubscriptionActive: StateFlow<Boolean> = identitySecurityCoordinator.isRecurringSubscriptionActive
    
    val purchasedWorkspaceIds: MutableStateFlow<Set<String>> = identitySecurityCoordinator.purchasedWorkspaceIds
    val availableWorkspaces: MutableStateFlow<List<UnifiedWorkspace>> = identitySecurityCoordinator.availableWorkspaces
    val activeWorkspaceId: MutableStateFlow<String> = identitySecurityCoordinator.activeWorkspaceId
    val activeWorkspace: StateFlow<UnifiedWorkspace> = identitySecurityCoordinator.activeWorkspace
    val activeRagScope: MutableStateFlow<RagScope> = identitySecurityCoordinator.activeRagScope
    val marketplaceCatalog: MutableStateFlow<List<UnifiedWorkspace>> = identitySecurityCoordinator.marketplaceCatalog

    /**
     * This holds only the core materials; workspace materials are exposed separately.
     */
    val allMaterials: StateFlow<List<MaterialWithStats>> = coreMaterialsWithStats

    val storagePdfCoordinator: StoragePdfCoordinator = StoragePdfCoordinator(
        context = getApplication(),
        dao = dao,
        encryptedFileCache = encryptedFileCache,
        workspaceCoordinator = { workspaceCoordinator },
        identitySecurityCoordinator = { identitySecurityCoordinator },
        cloudCatalogCoordinator = { cloudCatalogCoordinator },
        ragEngine = { ragQuizGenCoordinator.getRagEngine() },
        getEffectiveApiKey = { getEffectiveApiKey() },
        scheduleDriveSync = { scheduleDebouncedDriveSync() },
        navigateTo = { screen -> navigateTo(screen) },
        scope = viewModelScope,
    )

    /**
     * The recordAnswerActivity lambda reaches analyticsCoordinator, which is initialized below.
     * The lambda is safe only if it is first called after construction has finished.
     */
    val quizExecutionCoordinator: QuizExecutionCoordinator = QuizExecutionCoordinator(
        dao = dao,
        selectedLibrarySource = { workspaceCoordinator.selectedLibrarySource },
        recordAnswerActivity = { analyticsCoordinator.recordAnswerActivity() },
        navigateTo = { screen -> navigateTo(screen) },
    )

    val analyticsCoordinator: AnalyticsCoordinator = AnalyticsCoordinator(
        context = getApplication(),
        dao = dao,
        scope = viewModelScope,
    )

    val universalImportExportCoordinator: UniversalImportExportCoordinator = UniversalImportExportCoordinator(
        context = getApplication(),
        dao = dao,
        db = db,
        encryptedFileCache = encryptedFileCache,
        identitySecurityCoordinator = { identitySecurityCoordinator },
        ragEngine = { ragQuizGenCoordinator.getRagEngine() },
        getLocalPdfFile = { subjectName, quizFileName -> getLocalPdfFile(subjectName, quizFileName) },
        scheduleDriveSync = { scheduleDebouncedDriveSync() },
        navigateTo = { screen -> navigateTo(screen) },
    )

    /**
     * Like the other coordinators, it takes identitySecurityCoordinator as a trailing-lambda
     * provider rather than as a value.
     */
    val aiAssistantCoordinator: AiAssistantCoordinator = AiAssistantCoordinator(dao) { identitySecurityCoordinator }

    /**
     * aiAssistantCoordinator is passed as a value, so this declaration must stay below it.
     * allSubjectsProvider reads allSubjects, which is assigned further down, so that provider must
     * not run inside the constructor.
     */
    val osceSimulationCoordinator: OsceSimulationCoordinator = OsceSimulationCoordinator(
        aiAssistantCoordinator = aiAssistantCoordinator,
        recordOsceResult = { result -> analyticsCoordinator.recordOsceResult(result) },
        ensureCustomSubjectExists = { subject -> ensureCustomSubjectExists(subject) },
        allSubjectsProvider = { allSubjects.value },
        defaultSubjectsProvider = { getDefaultSubjects() },
        getEffectiveApiKey = { getEffectiveApiKey() },
    )

    /**
     * Until this line runs, ragQuizGenCoordinator is still null. The getRagEngine providers given
     * to workspaceCoordinator, storagePdfCoordinator and universalImportExportCoordinator must
     * therefore not be invoked during construction.
     */
    val ragQuizGenCoordinator: RagQuizGenCoordinator = RagQuizGenCoordinator(
        getApplication(),
        dao, db, encryptedFileCache,
        identitySecurityCoordinator = { identitySecurityCoordinator },
        workspaceCoordinator = { workspaceCoordinator },
        getEffectiveApiKey = { getEffectiveApiKey() },
        getLocalPdfFile = { subjectName, quizFileName -> getLocalPdfFile(subjectName, quizFileName) },
        scheduleDriveSync = { scheduleDebouncedDriveSync() },
        navigateTo = { screen -> navigateTo(screen) },
        startQuiz = { materialName, limit -> startQuiz(materialName, limit) },
    )

    /**
     * workspaceCoordinator is passed as an instance rather than a provider, so this declaration
     * must stay after it.
     */
    val classExamCoordinator: ClassExamCoordinator = ClassExamCoordinator(
        context = getApplication(),
        db = db,
        dao = dao,
        workspaceCoordinator = workspaceCoordinator,
        identitySecurityCoordinator = { identitySecurityCoordinator },
    )

    /**
     * Each ViewModel instance creates its own vault and auth manager with the application context.
     */
    val secureLicenseVault: SecureLicenseVault = SecureLicenseVault(getApplication())
    val authManager: AuthAndPaystackManager = AuthAndPaystackManager(getApplication())

    /**
     * Like the aliases above, these flows are shared with identitySecurityCoordinator rather than
     * copied.
     */
    val isCloudSyncActivated: MutableStateFlow<Boolean> = identitySecurityCoordinator.isCloudSyncActivated
    val isManualActivation: MutableStateFlow<Boolean> = identitySecurityCoordinator.isManualActivation
    val isUnlocked: MutableStateFlow<Boolean> = identitySecurityCoordinator.isUnlocked
    val requiredUpdateUrl: MutableStateFlow<String> = identitySecurityCoordinator.requiredUpdateUrl

    val isPublisherAdminUnlocked: StateFlow<Boolean> = identitySecurityCoordinator.isPublisherAdminUnlocked
    val adminLicenseInfo: StateFlow<String> = identitySecurityCoordinator.adminLicenseInfo

    /**
     * osceSimulationCoordinator reads this through its provider, even though it is declared
     * earlier.
     */
    val allSubjects: StateFlow<List<String>> = cloudCatalogCoordinator.allSubjects

    fun getFreeTrialLimit(): Int = identitySecurityCoordinator.getFreeTrialLimit()
    fun getOfflineGraceDaysRemaining(): Int = identitySecurityCoordinator.getOfflineGraceDaysRemaining()

    fun checkForRequiredUpdate() = identitySecurityCoordinator.checkForRequiredUpdate()

    fun saveUserDisplayName(name: String) = identitySecurityCoordinator.saveUserDisplayName(name)

    fun saveUserStudentId(id: String) = identitySecurityCoordinator.saveUserStudentId(id)

    fun saveUserIdentityPreference(pref: String) = identitySecurityCoordinator.saveUserIdentityPreference(pref)

    fun getEffectiveDisplayName(preference: String? = null): String = identitySecurityCoordinator.getEffectiveDisplayName(preference)

    fun getFormattedDeviceId(): String = identitySecurityCoordinator.getFormattedDeviceId()

    fun signActivationKeyWithAdminKey(devId: String, adminPrivateKeyB64: String): String =
        identitySecurityCoordinator.signActivationKeyWithAdminKey(devId, adminPrivateKeyB64)

    fun activateDeviceInFirestore(targetDeviceId: String, studentEmail: String? = null, onSuccess: () -> Unit, onFailure: (String) -> Unit) =
        identitySecurityCoordinator.activateDeviceInFirestore(targetDeviceId, studentEmail, onSuccess, onFailure)

    /**
     * The Boolean comes straight from the coordinator; this method adds no state of its own.
     */
    fun attemptActivateCloudSync(key: String): Boolean = identitySecurityCoordinator.attemptActivateCloudSync(key)

    fun deactivateCloudSync() = identitySecurityCoordinator.deactivateCloudSync()

    fun checkOfflineGracePeriod() = identitySecurityCoordinator.checkOfflineGracePeriod()

    fun transferLicenseToThisDevice(onResult: (Boolean, String) -> Unit) =
        identitySecurityCoordinator.transferLicenseToThisDevice(onResult)

    fun attemptUnlock(code: String): Boolean = identitySecurityCoordinator.attemptUnlock(code)

}
