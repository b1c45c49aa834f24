/*
 * Holds the app's identity, activation, admin and subscription state for the UI, and passes
 * sign-in, payment and license actions on to AuthAndPaystackManager and SecureLicenseVault. On
 * construction it settles on a lasting device ID, registers it with the auth manager, starts
 * collecting the auth state, and fetches the remote app config to decide whether an update is
 * required. Most UI-facing values are StateFlows seeded from SharedPreferences or from the auth
 * state at construction, and setters write both the flow and the preferences. Network and file
 * work runs in the supplied coroutine scope, and results reach callers through callbacks.
 */
package com.example.ui.coordinator

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import com.example.auth.AuthAndPaystackManager
import com.example.auth.TrustedTimeManager
import com.example.auth.UserAuthState
import com.example.data.LibrarySource
import com.example.data.QuizRepository
import com.example.security.LicenseSecurityManager
import com.example.security.SecureLicenseVault
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Coordinates identity, Firebase authentication, trial limit and subscription state.
 */
class IdentitySecurityCoordinator(
    private val application: Application,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val repository: QuizRepository,
    internal val onManualActivationChanged: () -> Unit = {}
) {
    // Identity fields are written to both prefs and cloudPrefs, so the two files hold the same
    // device ID, display name, student ID and identity preference.
    private val prefs = application.getSharedPreferences("precious_prefs", Context.MODE_PRIVATE)
    internal val cloudPrefs = application.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE)
    // Cleared only when switching from manual to Google activation, and never by the ordinary
    // quiz-data wipe.
    private val workspacePrefs = application.getSharedPreferences("workspace_custom_prefs", Context.MODE_PRIVATE)

    val secureLicenseVault = SecureLicenseVault(application)
    val authManager = AuthAndPaystackManager(application)
    val userAuthState = authManager.authState

    // Looks up the ID in this order: cloudPrefs, prefs, the vault, the Android ID, then a random
    // value. Each candidate is trimmed and uppercased, and a blank one falls through to the next.
    // The first read happens in init through updateActiveDeviceId, so the lookup runs once per
    // instance.
    val deviceId: String by lazy {
        val existingCloudId = cloudPrefs.getString("device_id", null)?.trim()?.uppercase()
        var resolvedId = existingCloudId
        if (resolvedId.isNullOrBlank()) {
            val existingId = prefs.getString("device_id", null)?.trim()?.uppercase()
            if (!existingId.isNullOrBlank()) {
                resolvedId = existingId
            }
        }
        if (resolvedId.isNullOrBlank()) {
            val vaultDeviceId = secureLicenseVault.storedDeviceId?.trim()?.uppercase()
            if (!vaultDeviceId.isNullOrBlank()) {
                resolvedId = vaultDeviceId
            }
        }
        if (resolvedId.isNullOrBlank()) {
            val androidId = try {
                Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)?.trim()?.uppercase()
            } catch (e: Exception) {
                null
            }
            // A blank Android ID and this one fixed value both lead to a random ID. A UUID without
            // dashes has 32 hex characters, and the first 16 are kept, which getFormattedDeviceId
            // later groups as 4-4-4-4.
            if (androidId.isNullOrBlank() || androidId == "9774D56D682E549C") {
                resolvedId = UUID.randomUUID().toString().replace("-", "").substring(0, 16).uppercase()
            } else {
                resolvedId = androidId
            }
        }
        // Writing the result back to both files means later launches stop at the first lookup,
        // even if the Android ID or vault contents change.
        cloudPrefs.edit().putString("device_id", resolvedId).apply()
        prefs.edit().putString("device_id", resolvedId).apply()
        // Safe to unwrap here, because the last branch always assigns a non-blank value.
        resolvedId!!
    }

    // Seeded from the auth state at construction so the first read is correct before the collector
    // launched in init receives an emission.
    val isCloudSyncActivated = MutableStateFlow(authManager.authState.value.access.hasWorkspaceZeroOnThisDevice)
    // Both conditions must hold: workspace zero must be active on this device and its source must
    // be exactly "LEGACY_6K", since the comparison is case-sensitive.
    internal fun isManualOnThisDevice(state: UserAuthState): Boolean {
        return state.access.hasWorkspaceZeroOnThisDevice && state.access.workspaceZeroSource == "LEGACY_6K"
    }

    val isManualActivation = MutableStateFlow(isManualOnThisDevice(authManager.authState.value))
    val isUnlocked = MutableStateFlow(true)
    
    // Eagerly starts collecting at construction. The initial values repeat each mapping so the
    // first read matches, and adminLicenseInfo's initial string must be kept in step with
    // AdminLabelCollector.
    val isPublisherAdminUnlocked = AdminFlow(userAuthState).stateIn(coroutineScope, SharingStarted.Eagerly, userAuthState.value.isAdmin)
    val adminLicenseInfo = AdminLabelFlow(userAuthState).stateIn(coroutineScope, SharingStarted.Eagerly, if (userAuthState.value.isAdmin) "Verified Cloud Administrator (${userAuthState.value.user?.email ?: "Official Account"})" else "Standard Candidate Account")
    val isRecurringSubscriptionActive = PersonalVaultFlow(userAuthState).stateIn(coroutineScope, SharingStarted.Eagerly, userAuthState.value.access.hasPersonalVault)
    // A blank stored key is treated as absent. savePaystackPublicKey can store a blank value, and
    // that value reads back as the default on the next construction.
    val paystackPublicKey = MutableStateFlow(cloudPrefs.getString("paystack_public_key", null)?.takeIf { it.isNotBlank() } ?: "YOUR_PAYSTACK_PUBLIC_KEY")
    val showPaywallDialog = MutableStateFlow(false)
    val paywallTriggerFeature = MutableStateFlow("Curated MBBS Question Bank")
    val freeTrialLimit = 3

    val driveConsentIntent = authManager.driveConsentIntent

    // Seeded from prefs only, not cloudPrefs. An absent name or ID becomes "", and an absent
    // preference becomes "NAME".
    val userDisplayName = MutableStateFlow(prefs.getString("user_custom_display_name", "") ?: "")
    val userStudentId = MutableStateFlow(prefs.getString("user_student_id", "") ?: "")
    val userIdentityPreference = MutableStateFlow(prefs.getString("user_identity_preference", "NAME") ?: "NAME")

    // --- App Update check ---
    private fun cachedRequiredUpdateUrl(): String? {
        // With no cached config the default 0 is below 3, so no update is required. A cached 4
        // returns the stored update_url, or DEFAULT_UPDATE_URL if none was stored.
        val minCode = cloudPrefs.getInt("min_supported_version_code", 0)
        // 3 is this build's version code
        return if (3 < minCode) {
            cloudPrefs.getString("update_url", null) ?: DEFAULT_UPDATE_URL
        } else null
    }

    // Seeded from the cached config, so a required update found on an earlier launch shows before
    // the network check completes.
    val requiredUpdateUrl = MutableStateFlow(cachedRequiredUpdateUrl())

    // Steps run in order: set the deactivation callback, register the device ID (forcing the lazy
    // lookup), start the auth-state collection, then start the update check.
    init {
        authManager.onRemoteDeactivated = {
            Log.i("IdentitySecurity", "Official question bank is registered to another device; locking it here.")
        }
        authManager.updateActiveDeviceId(deviceId)
        // Keep the activation flags in step with the auth state
        coroutineScope.launch { authManager.authState.collect(IdentityStateCollector(this@IdentitySecurityCoordinator)) }
        checkForRequiredUpdate()
    }

    fun checkForRequiredUpdate() {
        coroutineScope.launch {
            try {
                val config = authManager.workerApi.fetchAppConfig()
                // A config without the key gives 1, which is below 3, so no update is required.
                // Server time is recorded only when the value is positive.
                val minCode = config.optInt("minSupportedVersionCode", 1)
                val updateUrl = config.optString("updateUrl").ifBlank { DEFAULT_UPDATE_URL }
                val serverTime = config.optLong("serverTimeUtc", 0L)
                if (serverTime > 0L) TrustedTimeManager.recordTrustedServerTime(application, serverTime)
                // Cached before the flow is published, so the next construction's
                // cachedRequiredUpdateUrl agrees with this result.
                cloudPrefs.edit()
                    .putInt("min_supported_version_code", minCode)
                    .putString("update_url", updateUrl)
                    .apply()
                // For example, minCode 5 publishes updateUrl, while minCode 3 publishes null
                // because the comparison is strictly less-than.
                requiredUpdateUrl.value = if (3 < minCode) updateUrl else null
            } catch (e: Exception) {
                // On any failure the flow keeps its cached value and nothing is rethrown.
                Log.w("IdentitySecurity", "App config check failed: ${e.message}")
            }
        }
    }

    // The trimmed value goes to the flow and to both preference files, so the flow and what is
    // reloaded later stay equal.
    fun saveUserDisplayName(name: String) {
        val trimmed = name.trim()
        userDisplayName.value = trimmed
        prefs.edit().putString("user_custom_display_name", trimmed).apply()
        cloudPrefs.edit().putString("user_custom_display_name", trimmed).apply()
    }

    fun saveUserStudentId(id: String) {
        val trimmed = id.trim()
        userStudentId.value = trimmed
        prefs.edit().putString("user_student_id", trimmed).apply()
        cloudPrefs.edit().putString("user_student_id", trimmed).apply()
    }

    fun saveUserIdentityPreference(pref: String) {
        // The check is case-sensitive, so "both" or "" is stored as "NAME".
        val validPref = if (listOf("NAME", "STUDENT_ID", "BOTH").contains(pref)) pref else "NAME"
        userIdentityPreference.value = validPref
        prefs.edit().putString("user_identity_preference", validPref).apply()
        cloudPrefs.edit().putString("user_identity_preference", validPref).apply()
    }

    fun getEffectiveDisplayName(preference: String? = null): String {
        val pref = preference ?: userIdentityPreference.value
        val name = userDisplayName.value.trim().ifBlank {
            val user = authManager.authState.value.user
            user?.displayName?.takeIf { it.isNotBlank() }
                ?: user?.email?.takeIf { it.isNotBlank() }?.substringBefore("@")
                ?: ""
        }
        val sId = userStudentId.value.trim()
        val devId = authManager.authState.value.activeDeviceId?.takeIf { it.isNotBlank() } ?: deviceId

        return when (pref) {
            "STUDENT_ID" -> sId.ifBlank { name.ifBlank { "ID: ${devId.take(6)}" } }
            "BOTH" -> {
                when {
                    name.isNotBlank() && sId.isNotBlank() -> "$name ($sId)"
                    name.isNotBlank() -> name
                    sId.isNotBlank() -> sId
                    else -> "Candidate (${devId.take(6)})"
                }
            }
            else -> name.ifBlank { sId.ifBlank { "Candidate (${devId.take(6)})" } }
        }
    }

    // Only lengths 16 and 8 are grouped: "ABCD1234EF567890" becomes "ABCD-1234-EF56-7890", and an
    // ID of any other length is returned unchanged.
    fun getFormattedDeviceId(): String {
        val raw = deviceId
        return when (raw.length) {
            16 -> "${raw.substring(0, 4)}-${raw.substring(4, 8)}-${raw.substring(8, 12)}-${raw.substring(12, 16)}"
            8 -> "${raw.substring(0, 4)}-${raw.substring(4, 8)}"
            else -> raw
        }
    }

    /** Admin side: sign an activation key for a device ID with the admin private key. */
    fun signActivationKeyWithAdminKey(devId: String, adminPrivateKeyB64: String): String? = 
        LicenseSecurityManager.signDeviceId(devId, adminPrivateKeyB64)

    /** Activates a device in Firestore through the auth manager. */
    fun activateDeviceInFirestore(
        targetDeviceId: String,
        studentEmail: String? = null,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        authManager.activateDeviceInFirestore(targetDeviceId, studentEmail, onSuccess, onFailure)
    }

    fun attemptActivateCloudSync(key: String): Boolean {
        // The key is accepted only when the first element of the pair is true and the second is
        // false. It is saved trimmed as official, and refreshLocalManualKey then lets the auth
        // manager reread the vault.
        val result = LicenseSecurityManager.verifyActivationKey(deviceId, key)
        return if (result.first && !result.second) {
            secureLicenseVault.saveActivation(deviceId, key.trim(), isOfficial = true)
            authManager.refreshLocalManualKey()
            true
        } else {
            false
        }
    }

    // Revocation comes before the refresh so the auth manager rereads a vault that no longer holds
    // the key.
    fun deactivateCloudSync() {
        secureLicenseVault.revokeActivation()
        authManager.refreshLocalManualKey()
    }

    /** Currently a no-op. */
    fun checkOfflineGracePeriod() = Unit

    fun getOfflineGraceDaysRemaining() = authManager.getOfflineGraceDaysRemaining()

    /** Moves the license to this device and reports the outcome. */
    fun transferLicenseToThisDevice(onResult: (Boolean, String?) -> Unit) {
        authManager.transferLicenseToThisDevice(
            onSuccess = { onResult(true, null) },
            onFailure = { msg -> onResult(false, msg) }
        )
    }

    // Returns false for every code.
    fun attemptUnlock(code: String): Boolean {
        return false
    }

    fun verifyAndImportAdminLicense(rawLicense: String, onResult: (Boolean, String?) -> Unit) {
        // Reports failure with a fixed message for every input, without reading the license.
        onResult(false, "Device license keys have been deprecated in favor of secure Google Account Firestore authorization.")
    }

    fun revokePublisherAdminAccess() {
        // No-op.
    }

    fun savePaystackPublicKey(publicKey: String) {
        // The trimmed key is both stored and published, so the flow and the stored value match.
        cloudPrefs.edit().putString("paystack_public_key", publicKey.trim()).apply()
        paystackPublicKey.value = publicKey.trim()
    }

    fun signInWithGoogle(contextActivity: Context, onResult: (Boolean, String?) -> Unit) {
        // onResult runs inside the scope's coroutine, on whatever dispatcher that scope uses. The
        // failure message can be null.
        coroutineScope.launch {
            val result = authManager.signInWithGoogle(contextActivity)
            if (result.isSuccess) {
                onResult(true, null)
            } else {
                onResult(false, result.exceptionOrNull()?.localizedMessage)
            }
        }
    }

    fun signOutGoogle(onAfterSignOut: suspend () -> Unit = {}) {
        // Read before sign-out starts, so the wipe decision uses the activation state at the
        // moment of the call. Only devices without a valid manual activation lose their quiz data
        // and the "core_precious" purchase.
        val hasManual = secureLicenseVault.hasValidManualActivation(deviceId)
        authManager.signOut(onAfterSignOut = {
            if (!hasManual) {
                // Full wipe: remove cached quiz data and downloaded files
                clearAllQuizDataAndFiles()
                // Also scrub the local marketplace entitlement
                try {
                    val marketplacePrefs = application.getSharedPreferences("marketplace_entitlements_prefs", Context.MODE_PRIVATE)
                    // Copied into a new mutable set because the set returned by getStringSet must
                    // not be modified in place.
                    val currentPurchased = marketplacePrefs.getStringSet("purchased_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
                    currentPurchased.remove("core_precious")
                    marketplacePrefs.edit().putStringSet("purchased_ids", currentPurchased).apply()
                } catch (e: Exception) {
                    Log.w("IdentitySecurity", "Could not scrub marketplace prefs on sign out", e)
                }
            }
        })
        // The caller's callback runs in its own coroutine and is not the one passed to signOut, so
        // this code does not order it after the wipe.
        coroutineScope.launch { onAfterSignOut() }
    }

    fun completeWorkspacePayment(
        reference: String,
        workspaceId: String,
        amountNgn: Double,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        coroutineScope.launch {
            val user = authManager.authState.value.user
            // A signed-in user is required so the payment can be tied to a uid. A user without an
            // email is sent as "".
            if (user == null) {
                onFailure("Please sign in with Google first so your purchase is linked to your account!")
                return@launch
            }

            val uid = user.uid
            val userEmail = user.email ?: ""

            val result = authManager.verifyWorkspacePaymentWithBackend(
                reference = reference,
                userUid = uid,
                email = userEmail,
                workspaceId = workspaceId,
                amountNgn = amountNgn
            )
            if (result.isSuccess) {
                onSuccess()
            } else {
                onFailure(result.exceptionOrNull()?.localizedMessage ?: "Workspace payment verification failed")
            }
        }
    }

    // Parameter defaults are evaluated in order, so planType follows amountNgn: amounts of 14000
    // or more mean "YEARLY". For example, 15329.95 gives YEARLY and the default 2030.46 gives
    // MONTHLY.
    fun completePaystackPayment(
        reference: String,
        amountNgn: Double = 2030.46,
        planType: String = if (amountNgn >= 14000) "YEARLY" else "MONTHLY",
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        coroutineScope.launch {
            val user = authManager.authState.value.user
            if (user == null) {
                onFailure("Please sign in with Google first so your subscription is linked to your account!")
                return@launch
            }

            val uid = user.uid
            val userEmail = user.email ?: ""

            val result = authManager.verifyPaymentWithBackend(reference, uid, userEmail, amountNgn, planType)
            if (result.isSuccess) {
                onSuccess()
            } else {
                onFailure(result.exceptionOrNull()?.localizedMessage ?: "Payment verification failed")
            }
        }
    }

    fun cancelSubscription(onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        authManager.cancelSubscription(onSuccess, onFailure)
    }

    /**
     * When switching from Manual to Google Account:
     * 1. Wipes local quiz data, downloads, workspace prefs and cache
     * 2. Revokes the manual activation from the local device
     * 3. Calls onComplete on the main thread
     */
    fun switchManualToGoogleActivation(onComplete: () -> Unit = {}) {
        // Runs on the IO dispatcher because of the file deletions. Every wipe step shares one try,
        // so a failure in clearAllQuizData skips the later deletions, but revocation and
        // onComplete still run.
        coroutineScope.launch(Dispatchers.IO) {
            // 1. Wipe local quiz data, downloads, workspace prefs and cache
            try {
                repository.clearAllQuizData()
                // Clear downloads and cached workspace files
                deleteCatalogueDownloads()
                application.filesDir.resolve("workspace_study_materials").deleteRecursively()
                workspacePrefs.edit().clear().apply()
                application.cacheDir.deleteRecursively()
            } catch (e: Exception) {
                Log.e("IdentitySecurity", "Error clearing local data on manual switch", e)
            }
            // 2. Revoke manual activation from this device
            secureLicenseVault.revokeActivation()
            authManager.refreshLocalManualKey()
            // 3. Notify the caller on the main thread
            withContext(Dispatchers.Main) { onComplete() }
        }
    }

    /** The catalogue's downloaded packages and PDFs, with the record of their installed versions. */
    private fun deleteCatalogueDownloads() {
        // The installed-versions record is cleared along with the folders, so it does not list
        // packages whose files were just deleted.
        listOf("subjects", "study_materials_pdf").forEach { application.filesDir.resolve(it).deleteRecursively() }
        application.getSharedPreferences("installed_quiz_versions", Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** Clears local quiz data, downloaded quizzes and the cache on the IO dispatcher. */
    fun clearAllQuizDataAndFiles() {
        // Unlike the manual-to-Google switch, this leaves workspace_study_materials and
        // workspacePrefs in place. A failure in any step skips the steps after it and is only
        // logged.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                repository.clearAllQuizData()
                deleteCatalogueDownloads()
                application.cacheDir.deleteRecursively()
            } catch (e: Exception) {
                Log.e("IdentitySecurity", "Error clearing local data", e)
            }
        }
    }

    fun openPaywall(feature: String = "Curated MBBS Question Bank") {
        // The feature is set before the dialog is shown, so the dialog reads the right feature
        // when it first appears.
        paywallTriggerFeature.value = feature
        showPaywallDialog.value = true
    }

    fun closePaywall() {
        showPaywallDialog.value = false
    }

    fun isCorePreviewMode(materialName: String, selectedLibrarySource: LibrarySource): Boolean {
        // True only for the CORE source while cloud sync is not activated. Every other source
        // returns false.
        return selectedLibrarySource == LibrarySource.CORE && !isCloudSyncActivated.value
    }

    fun clearDriveConsentIntent() {
        authManager.clearDriveConsentIntent()
    }

    companion object {
        const val PAYSTACK_MONTHLY_PAYMENT_URL = "https://paystack.shop/pay/YOUR_MONTHLY_PAGE"
        const val PAYSTACK_UPGRADE_PAYMENT_URL = "https://paystack.shop/pay/YOUR_MONTHLY_PAGE"
        const val PAYSTACK_YEARLY_PAYMENT_URL = "https://paystack.shop/pay/YOUR_YEARLY_PAGE"
        const val PAYSTACK_STANDARD_PAYMENT_URL = "https://paystack.shop/pay/YOUR_MONTHLY_PAGE"
        const val PAYSTACK_PRECIOUS_WORKSPACE_URL = "https://paystack.shop/pay/YOUR_WORKSPACE_PAGE"
        const val PRICE_MONTHLY_NGN = 2030.46
        /**
         * Kobo values are the NGN prices times 100: 2030.46 NGN is 203046 kobo, and 15329.95 NGN
         * is 1532995 kobo.
         */
        const val PRICE_MONTHLY_KOBO = 203046L
        const val PRICE_YEARLY_NGN = 15329.95
        const val PRICE_YEARLY_KOBO = 1532995L
        const val PRICE_YEARLY_ORIGINAL_NGN = 24000.00
        const val PRICE_UPGRADE_DISCOUNTED_NGN = 2030.46
        const val PRICE_UPGRADE_ORIGINAL_NGN = 2030.46
        const val PRICE_FULL_DISCOUNTED_NGN = 2030.46
        const val PRICE_FULL_ORIGINAL_NGN = 12000.00
        const val PAYSTACK_MONTHLY_PLAN_CODE = "PLN_YOUR_MONTHLY_PLAN"
        const val PAYSTACK_YEARLY_PLAN_CODE = "PLN_YOUR_YEARLY_PLAN"

        // Fallback update page used when the server config gives no "updateUrl".
        const val DEFAULT_UPDATE_URL = "https://www.app-updates.example"
    }
}
