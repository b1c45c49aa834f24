package com.example.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.auth.AuthAndPaystackManager
import com.example.data.LibraryMaterialWithStats
import com.example.data.MaterialWithStats
import com.example.data.QuizMaterial
import com.example.data.QuizRepository
import com.example.sync.GoogleDriveSyncManager
import com.example.sync.WirelessSyncManager
import com.example.ui.coordinator.IdentitySecurityCoordinator
import com.example.ui.coordinator.OsceSimulationCoordinator
import com.example.ui.coordinator.QuizExecutionCoordinator
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class QuizViewModel(
    application: Application,
    internal val repository: QuizRepository
) : AndroidViewModel(application) {

    // Identity and Drive consent coordinator
    val identitySecurityCoordinator = IdentitySecurityCoordinator(application)

    // Quiz session coordinator
    private val quizExecutionCoordinator = QuizExecutionCoordinator(repository, application)

    // OSCE coordinator instance
    private val osceSimulationCoordinator = OsceSimulationCoordinator(repository, application)

    private val driveConsentIntent: StateFlow<Intent?> = identitySecurityCoordinator.driveConsentIntent

    data class IncomingSharedFile(
        val uri: Uri,
        val displayName: String,
        val mimeType: String?,
        val sizeBytes: Long
    )

    // ── Account, Drive and wireless sync managers ───────────────────────────
    val authManager = AuthAndPaystackManager(application.applicationContext)
    val googleDriveSyncManager = GoogleDriveSyncManager(application.applicationContext)
    private val wirelessSyncManager = WirelessSyncManager(application.applicationContext, repository)

    private var debouncedDriveSyncJob: kotlinx.coroutines.Job? = null

    val isCloudSyncActivated = MutableStateFlow(false)

    fun getCoverageSections(material: QuizMaterial): List<String> =
        quizExecutionCoordinator.getCoverageSections(material)

    /**
     * Standard materials are checked first, so a name present in both tables toggles only the
     * standard one. An unknown name changes nothing.
     */
    fun togglePriority(materialName: String) {
        viewModelScope.launch {
            val stdMaterial = repository.getMaterialByName(materialName)
            if (stdMaterial != null) {
                repository.updateMaterial(stdMaterial.copy(isPriority = !stdMaterial.isPriority))
                return@launch
            }
            val workspaceMaterial = repository.getWorkspaceMaterialByName(materialName)
            if (workspaceMaterial != null) {
                repository.insertWorkspaceMaterial(workspaceMaterial.copy(isPriority = !workspaceMaterial.isPriority))
            }
        }
    }

    fun togglePriority(materialWithStats: MaterialWithStats) = togglePriority(materialWithStats.materialName)
    fun togglePriority(materialWithStats: LibraryMaterialWithStats) = togglePriority(materialWithStats.materialName)

    fun getDriveConsentIntent(): StateFlow<Intent?> = driveConsentIntent

    fun clearDriveConsentIntent() {
        identitySecurityCoordinator.clearDriveConsentIntent()
    }

    /**
     * The consent intent is cleared before anything else so it is not shown again. The token fetch
     * is skipped for a null or blank email. The sync still starts and applies its own sign-in and
     * licence check.
     */
    fun onDriveConsentGranted() {
        viewModelScope.launch {
            identitySecurityCoordinator.clearDriveConsentIntent()
            val email = userAuthState.value.user?.email
            if (!email.isNullOrBlank()) {
                authManager.fetchDriveAccessToken(getApplication<Application>(), email)
            }
            triggerManualDriveSync()
        }
    }

    /**
     * Each call cancels the pending job, so Drive sync runs once, 4 s after the last call in a
     * burst. Sign-in and licence are read after the wait, so the state at fire time decides.
     */
    fun scheduleDebouncedDriveSync() {
        debouncedDriveSyncJob?.cancel()
        debouncedDriveSyncJob = viewModelScope.launch {
            // Debounce: a newer call cancels this job before the wait ends
            delay(4000L)

            val isSignedIn = userAuthState.value.user != null
            // Any one of the three flags counts as licensed. This gate must match the one in
            // triggerManualDriveSync.
            val isLicensed = userAuthState.value.isPaidInCloud || userAuthState.value.isActivatedInCloud || isCloudSyncActivated.value
            if (!isSignedIn || !isLicensed) return@launch

            val driveToken = authManager.getOrRefreshDriveToken()
            googleDriveSyncManager.performSync(userAuthState.value, driveAccessToken = driveToken)
        }
    }

    fun triggerManualDriveSync() {
        viewModelScope.launch {
            // Same rule as the debounced path: a signed-in user plus at least one licence flag,
            // otherwise it only logs.
            if (userAuthState.value.user == null || (!userAuthState.value.isPaidInCloud && !userAuthState.value.isActivatedInCloud && !isCloudSyncActivated.value)) {
                Log.i("DriveSync", "Workspace Drive Sync requires a signed-in Google account and activated license.")
                return@launch
            }
            val driveToken = authManager.getOrRefreshDriveToken()
            googleDriveSyncManager.performSync(userAuthState.value, isManualTrigger = true, driveAccessToken = driveToken)
        }
    }

    companion object {
        /**
         * Lowercases the whole word, then capitalises the first character, e.g. "sURGERY" becomes
         * "Surgery". An empty string stays empty.
         */
        internal fun formatDisplayName(word: String): String {
            return word.lowercase().replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * Stops the pending debounced sync, the quiz timer, OSCE text-to-speech and the wireless sync
     * server when the ViewModel is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        debouncedDriveSyncJob?.cancel()
        quizExecutionCoordinator.stopTimer()
        osceSimulationCoordinator.shutdownTts()
        wirelessSyncManager.stopServer()
    }
}
