/*
 * Manages Google sign-in into Firebase Auth and keeps the signed-in account's entitlements
 * current, turning them into the `UserAuthState` that the app observes. Entitlements arrive from
 * several places: the worker API (sync, payment verification, device claims, cancellation), the
 * Firestore user document listener and a per-uid cache in shared preferences. Every source passes
 * through `applyEntitlements`, which stores, caches and republishes them and may then claim this
 * device. `publishState` is the single place where state is rebuilt: it reads
 * `currentEntitlements` and `hasLocalManualKey` together under `stateLock` and resolves them with
 * `EntitlementResolver`. The class also fetches and clears the Google Drive OAuth token and
 * exposes any consent intent that Drive access needs.
 */
package com.example.auth

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.example.security.DeviceSanitizer
import com.example.security.SecureLicenseVault
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

class AuthAndPaystackManager(private val context: Context) {

    private val auth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }
    private val firestore: FirebaseFirestore by lazy { FirebaseFirestore.getInstance() }
    private val credentialManager: CredentialManager by lazy { CredentialManager.create(context) }
    /**
     * Reads the base URL from the `worker_url` key in `PREFS` and falls back to
     * `WorkerApiClient.BASE_URL`. Because the client is lazy, a URL saved after first use is not
     * picked up.
     */
    val workerApi: WorkerApiClient by lazy {
        WorkerApiClient(auth, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("worker_url", null) ?: WorkerApiClient.BASE_URL)
    }

    /**
     * `SupervisorJob` keeps one failed background launch (a sync or a claim) from cancelling the
     * others in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Serialises `syncEntitlements` so overlapping calls, such as one from the auth listener and
     * one from sign-in, run their sync-then-claim sequence one at a time.
     */
    private val syncMutex = Mutex()
    private var userSnapshotListener: ListenerRegistration? = null

    /**
     * Guards `currentEntitlements` and `hasLocalManualKey`, which are written from listener, IO
     * and caller threads and must be read as a pair in `publishState`.
     */
    private val stateLock = Any()
    /**
     * Stops `claimDeviceIfUnbound` from starting a second automatic claim while one is still
     * running. The explicit claim paths do not check it.
     */
    private val deviceClaimInFlight = AtomicBoolean(false)

    /**
     * Declared before `init`, so it is already set when `checkLocalManualKey` reads it there. Only
     * `updateActiveDeviceId` replaces it afterwards.
     */
    var currentDeviceId: String = getPersistedDeviceId()
        private set

    private val _authState = MutableStateFlow(UserAuthState())
    val authState: StateFlow<UserAuthState> = _authState.asStateFlow()

    private var hasLocalManualKey = false
    private var currentEntitlements: AccountEntitlements? = null

    /**
     * Loads local state before registering the listener, so the first published state already
     * reflects the manual key and any cached entitlements for a user who is already signed in.
     */
    init {
        hasLocalManualKey = checkLocalManualKey()
        // If reading `currentUser` throws, the user is treated as null and the signed-out state is
        // published.
        val currentUser = runCatching { auth.currentUser }.getOrNull()
        currentEntitlements = currentUser?.uid?.let { loadCachedEntitlements(it) }
        publishState(user = currentUser)

        // On a sign-in, the listener reloads the cache only when the uid differs from the
        // published one. It then attaches the Firestore listener and starts a worker sync. On
        // sign-out it detaches the listener and drops the entitlements.
        auth.addAuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            if (user != null) {
                // True when the published state has no user or a different uid. For example,
                // published null and new uid `abc` loads `abc`'s cache, while a repeat callback
                // for `abc` keeps the entitlements already in memory.
                val wasSignedOut = _authState.value.user?.uid != user.uid
                if (wasSignedOut) {
                    synchronized(stateLock) { currentEntitlements = loadCachedEntitlements(user.uid) }
                }
                publishState(user = user)
                fetchDriveAccessToken(context, user.email)
                listenToUserData(user.uid)
                scope.launch { syncEntitlements() }
            } else {
                userSnapshotListener?.remove()
                userSnapshotListener = null
                synchronized(stateLock) { currentEntitlements = null }
                publishState(user = null)
            }
        }

        // Periodically re-evaluate access so time-based changes are reflected.
        scope.launch {
            // Republishes every `ACCESS_REFRESH_INTERVAL_MS` (60 s) with the current user, so the
            // resolver re-runs against fresh trusted time even when no entitlement has changed.
            while (true) {
                delay(ACCESS_REFRESH_INTERVAL_MS)
                publishState(user = _authState.value.user)
            }
        }
    }

    /**
     * Prefers `cloud_sync_prefs` over `precious_prefs`. When neither holds a `device_id`, an empty
     * string goes to `normalize`. Claim paths check `currentDeviceId.isEmpty()` before contacting
     * the worker.
     */
    private fun getPersistedDeviceId(): String {
        val prefs = context.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE)
        val legacyPrefs = context.getSharedPreferences("precious_prefs", Context.MODE_PRIVATE)
        val existing = prefs.getString("device_id", null) ?: legacyPrefs.getString("device_id", null).orEmpty()
        return DeviceSanitizer.normalize(existing)
    }

    /**
     * Any exception from the vault is reported as false, so an unreadable vault counts as no
     * manual activation.
     */
    private fun checkLocalManualKey(): Boolean {
        return try {
            SecureLicenseVault(context).hasValidManualActivation(currentDeviceId)
        } catch (e: Exception) {
            Log.w(TAG, "Could not read manual licence vault", e)
            false
        }
    }

    /** Re-reads the local manual licence and republishes the auth state. */
    fun refreshLocalManualKey() {
        synchronized(stateLock) { hasLocalManualKey = checkLocalManualKey() }
        publishState(_authState.value.user)
    }

    /**
     * The defaults carry the current loading flag and error forward, so a call that passes only
     * `user` leaves both unchanged. Both guarded fields are copied under the lock, and resolution
     * runs outside it.
     */
    private fun publishState(
        user: FirebaseUser?,
        isAuthLoading: Boolean = _authState.value.isAuthLoading,
        authError: String? = _authState.value.authError
    ) {
        val entitlements: AccountEntitlements?
        val manualKeyPresent: Boolean
        synchronized(stateLock) {
            entitlements = currentEntitlements
            manualKeyPresent = hasLocalManualKey
        }

        // Entitlements are passed only when a user is present, so cached values play no part in a
        // signed-out state.
        val access = EntitlementResolver.resolve(
            entitlements = if (user != null) entitlements else null,
            thisDeviceId = currentDeviceId,
            hasLocalManualKey = manualKeyPresent,
            trustedNow = TrustedTimeManager.getTrustedTime(context)
        )
        val previous = _authState.value.access
        _authState.value = buildState(
            user = user,
            access = access,
            entitlementsLoaded = entitlements != null && user != null,
            isAuthLoading = isAuthLoading,
            authError = authError
        )

        // Fires only when the previous access had workspace zero on this device and the new one
        // reports it on another device.
        if (previous.hasWorkspaceZeroOnThisDevice && access.workspaceZeroOnOtherDevice) {
            onRemoteDeactivated?.invoke()
        }
    }

    /**
     * Each `when` takes its first matching branch, and admin is checked first. Example: a
     * non-admin with source `PURCHASE_7500` and a MONTHLY subscription gets `licenseType`
     * ONE_TIME_7500_LIFETIME but `planType` MONTHLY, because `planType` checks the subscription
     * before ownership.
     */
    private fun buildState(
        user: FirebaseUser?,
        access: ResolvedAccess,
        entitlementsLoaded: Boolean,
        isAuthLoading: Boolean,
        authError: String?
    ): UserAuthState {
        // The resolver's subscription plan `NONE` is the only value treated as having no
        // subscription.
        val hasActiveSubscription = access.subscriptionPlan != "NONE"
        val licenseType = when {
            access.isAdmin -> "ADMIN_LIFETIME"
            access.workspaceZeroSource == "LEGACY_10K" -> "GOOGLE_LIFETIME"
            access.workspaceZeroSource == "LEGACY_6K" -> "MANUAL_LEGACY"
            access.workspaceZeroSource == "PURCHASE_7500" -> "ONE_TIME_7500_LIFETIME"
            access.workspaceZeroSource == "ADMIN_GRANT" -> "CLOUD_ADMIN_DEVICE_UNLOCK"
            hasActiveSubscription -> "CLOUD_SUBSCRIPTION"
            else -> "NONE"
        }
        val planType = when {
            access.isAdmin -> "LIFETIME"
            access.subscriptionPlan == "ANNUAL" -> "YEARLY"
            access.subscriptionPlan == "MONTHLY" -> "MONTHLY"
            access.ownsWorkspaceZero -> "LIFETIME"
            else -> "NONE"
        }
        val subscriptionStatus = when {
            access.isAdmin -> "LIFETIME"
            hasActiveSubscription -> access.subscriptionStatus
            access.ownsWorkspaceZero -> "LIFETIME"
            else -> "NONE"
        }

        return UserAuthState(
            user = user,
            isPaidInCloud = access.isAdmin || access.ownsWorkspaceZero || access.hasPersonalVault,
            isActivatedInCloud = access.hasWorkspaceZeroOnThisDevice || access.hasPersonalVault,
            isAuthLoading = isAuthLoading,
            authError = authError,
            activeDeviceId = access.registeredDeviceId.takeIf { it.isNotBlank() },
            isDeactivatedByOtherDevice = access.workspaceZeroOnOtherDevice,
            subscriptionStatus = subscriptionStatus,
            planType = planType,
            currentPeriodEnd = if (access.isAdmin) Long.MAX_VALUE else access.subscriptionPeriodEnd,
            licenseType = licenseType,
            isLegacy10k = access.workspaceZeroSource == "LEGACY_10K",
            isManualAccount = access.workspaceZeroSource == "LEGACY_6K",
            hasActiveWorkspace = access.hasPersonalVault,
            isAdmin = access.isAdmin,
            purchasedWorkspaces = if (access.ownsWorkspaceZero) listOf("core_precious") else emptyList(),
            hasOfficialPreciousAccess = access.ownsWorkspaceZero,
            entitlementsLoaded = entitlementsLoaded,
            access = access
        )
    }

    /**
     * Results for any uid other than the current user are dropped, which covers a sign-out or
     * account switch while a request was in flight. The claim runs last because it reads the
     * access that was just published.
     */
    private fun applyEntitlements(uid: String, entitlements: AccountEntitlements) {
        val user = auth.currentUser
        if (user == null || user.uid != uid) return
        synchronized(stateLock) { currentEntitlements = entitlements }
        saveCachedEntitlements(uid, entitlements)
        publishState(user)
        claimDeviceIfUnbound(uid)
    }

    /**
     * The nested `applyEntitlements` call made with the claim response reaches this method again
     * while the flag is still set, so `compareAndSet` fails and no second claim starts. `finally`
     * resets the flag only afterwards.
     */
    private fun claimDeviceIfUnbound(uid: String) {
        if (!_authState.value.access.needsFirstDeviceClaim || currentDeviceId.isEmpty()) return
        if (!deviceClaimInFlight.compareAndSet(false, true)) return

        scope.launch {
            try {
                val response = workerApi.claimDevice(currentDeviceId)
                applyEntitlementsJson(uid, response)
            } catch (e: Exception) {
                Log.w(TAG, "Automatic device registration failed: ${e.message}")
            } finally {
                deviceClaimInFlight.set(false)
            }
        }
    }

    private fun applyEntitlementsJson(uid: String, response: JSONObject) {
        // Trusted time is recorded only for a positive `serverTimeUtc`, so an absent field (read
        // as 0) is ignored.
        response.optLong("serverTimeUtc", 0L).takeIf { it > 0L }?.let { serverTime ->
            TrustedTimeManager.recordTrustedServerTime(context, serverTime)
        }
        // When the `entitlements` object is missing, `parse` receives null, and nothing is applied
        // if it returns null.
        EntitlementResolver.parse(response.optJSONObject("entitlements")?.toMap())
            ?.let { applyEntitlements(uid, it) }
    }

    /**
     * The cache belongs to one uid. A stored uid that does not match, a missing JSON string or
     * JSON that fails to parse all yield null.
     */
    private fun loadCachedEntitlements(uid: String): AccountEntitlements? {
        return try {
            val prefs = context.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE)
            if (prefs.getString(KEY_CACHED_UID, null) != uid) return null
            val raw = prefs.getString(KEY_CACHED_ENTITLEMENTS, null) ?: return null
            EntitlementResolver.parse(JSONObject(raw).toMap())
        } catch (e: Exception) {
            Log.w(TAG, "Ignoring unreadable cached entitlements", e)
            null
        }
    }

    /**
     * `loadCachedEntitlements` feeds this JSON back through `EntitlementResolver.parse`, so these
     * keys must stay in step with what `parse` reads. `apply()` writes asynchronously.
     */
    private fun saveCachedEntitlements(uid: String, entitlements: AccountEntitlements) {
        val json = JSONObject()
            .put("version", entitlements.version)
            .put("admin", entitlements.admin)
            .put("updatedAt", entitlements.updatedAt)
            .put("workspaceZero", JSONObject()
                .put("active", entitlements.workspaceZero.active)
                .put("source", entitlements.workspaceZero.source)
                .put("deviceId", entitlements.workspaceZero.deviceId)
                .put("grantedAt", entitlements.workspaceZero.grantedAt)
                .put("deviceClaimedAt", entitlements.workspaceZero.deviceClaimedAt))
            .put("subscription", JSONObject()
                .put("plan", entitlements.subscription.plan)
                .put("status", entitlements.subscription.status)
                .put("currentPeriodEnd", entitlements.subscription.currentPeriodEnd)
                .put("accessUntil", entitlements.subscription.accessUntil)
                .put("autoRenew", entitlements.subscription.autoRenew)
                .put("cancelledAt", entitlements.subscription.cancelledAt))
        context.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CACHED_UID, uid)
            .putString(KEY_CACHED_ENTITLEMENTS, json.toString())
            .apply()
    }

    private fun clearCachedEntitlements() {
        context.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_CACHED_UID)
            .remove(KEY_CACHED_ENTITLEMENTS)
            .apply()
    }

    /**
     * Nested objects become maps recursively. Array elements are copied as `opt` returns them,
     * without this conversion.
     */
    private fun JSONObject.toMap(): Map<String, Any?> {
        val out = linkedMapOf<String, Any?>()
        keys().forEach { key ->
            out[key] = when (val value = opt(key)) {
                is JSONObject -> value.toMap()
                is JSONArray -> List(value.length()) { index -> value.opt(index) }
                // Maps the JSON null sentinel to Kotlin null, so `parse` sees a real null.
                JSONObject.NULL -> null
                else -> value
            }
        }
        return out
    }

    fun updateActiveDeviceId(deviceId: String) {
        // If normalising yields an empty string, the raw id trimmed and upper-cased is used
        // instead. For example, ` ab-1 ` becomes `AB-1` in that case. The manual key is re-checked
        // because the vault check depends on the device id.
        currentDeviceId = DeviceSanitizer.normalize(deviceId).ifEmpty { deviceId.trim().uppercase(Locale.ROOT) }
        synchronized(stateLock) { hasLocalManualKey = checkLocalManualKey() }
        publishState(auth.currentUser)
    }

    /**
     * Replaces any earlier listener, so only one uid is watched at a time. On an error the event
     * is logged and skipped, and the registration stays attached.
     */
    fun listenToUserData(uid: String) {
        userSnapshotListener?.remove()
        userSnapshotListener = firestore.collection("users").document(uid)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Log.w(TAG, "User snapshot listen failed", error)
                    return@addSnapshotListener
                }
                if (snapshot == null) return@addSnapshotListener
                // A document whose `entitlements` field does not parse triggers a worker sync
                // instead of clearing the current entitlements.
                val embedded = EntitlementResolver.parse(snapshot.get("entitlements"))
                if (embedded != null) {
                    applyEntitlements(uid, embedded)
                } else {
                    scope.launch { syncEntitlements() }
                }
            }
    }

    fun checkUserActivationInFirestore(uid: String, onComplete: ((Boolean) -> Unit)? = null) {
        listenToUserData(uid)
    }

    /**
     * Fails with 401 `AUTH_REQUIRED` without any network call when nobody is signed in. Any
     * exception from the worker becomes a failed `Result` rather than being thrown.
     */
    suspend fun syncEntitlements(): Result<Unit> {
        val user = auth.currentUser ?: return Result.failure(
            WorkerApiException(401, "AUTH_REQUIRED", "Please sign in with Google first.")
        )
        return syncMutex.withLock {
            try {
                val uid = user.uid
                val response = workerApi.syncAccount()
                applyEntitlementsJson(uid, response)
                // Checked after applying the sync response, so the claim runs only if the freshly
                // resolved access still needs a first device.
                if (_authState.value.access.needsFirstDeviceClaim && currentDeviceId.isNotEmpty()) {
                    val claimResponse = workerApi.claimDevice(currentDeviceId)
                    applyEntitlementsJson(user.uid, claimResponse)
                }
                Result.success(Unit)
            } catch (e: Exception) {
                Log.w(TAG, "Entitlement sync failed: ${e.message}")
                Result.failure(e)
            }
        }
    }

    fun checkOfflineGracePeriod(): Boolean = false

    fun getOfflineGraceDaysRemaining(): Int = Int.MAX_VALUE

    suspend fun signInWithGoogle(contextActivity: Context): Result<FirebaseUser> {
        // Marks loading and clears the old error before the credential picker opens.
        publishState(_authState.value.user, isAuthLoading = true, authError = null)
        return try {
            // Not filtering to authorised accounts and not auto-selecting means the user always
            // picks an account.
            val googleIdOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(webClientId)
                .setAutoSelectEnabled(false)
                .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

            val result = credentialManager.getCredential(
                request = request,
                context = contextActivity
            )
            val credential = result.credential
            val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
            val idToken = googleIdTokenCredential.idToken
            val firebaseCredential = GoogleAuthProvider.getCredential(idToken, null)
            // Exchanges the Google ID token for a Firebase credential. This sign-in also triggers
            // the auth state listener.
            val authResult = auth.signInWithCredential(firebaseCredential).await()
            val user = authResult.user
            if (user != null) {
                fetchDriveAccessToken(contextActivity, user.email)
                syncUserProfileToFirestore(user)
                publishState(user, isAuthLoading = false, authError = null)
                // The Result of the sync is not inspected, so sign-in returns success even when
                // the sync fails.
                syncEntitlements()
                Result.success(user)
            } else {
                publishState(_authState.value.user, isAuthLoading = false, authError = "Google user sign-in failed.")
                Result.failure(Exception("Sign in failed"))
            }
        } catch (e: GetCredentialException) {
            Log.e(TAG, "Google Sign-In Credential Exception", e)
            val errMessage = e.localizedMessage ?: "Google Sign-In canceled or unavailable"
            publishState(_authState.value.user, isAuthLoading = false, authError = errMessage)
            Result.failure(e)
        } catch (e: Exception) {
            Log.e(TAG, "Google Sign-In error", e)
            val msg = e.localizedMessage ?: "Sign-In error occurred"
            publishState(_authState.value.user, isAuthLoading = false, authError = msg)
            Result.failure(e)
        }
    }

    /**
     * `SetOptions.merge()` writes only these four fields, so other fields on the user document,
     * such as `entitlements`, stay as they are. The write is not awaited, and failures are only
     * logged.
     */
    private fun syncUserProfileToFirestore(user: FirebaseUser) {
        val profileMap = mapOf(
            "email" to (user.email ?: ""),
            "displayName" to (user.displayName ?: "Medical Student"),
            "photoUrl" to (user.photoUrl?.toString() ?: ""),
            "lastSignIn" to FieldValue.serverTimestamp()
        )
        firestore.collection("users").document(user.uid)
            .set(profileMap, SetOptions.merge())
            .addOnFailureListener { e -> Log.w(TAG, "Profile sync failed: ${e.message}") }
    }

    /**
     * Holds the consent intent from a `UserRecoverableAuthException` so the UI can launch it. A
     * successful token fetch sets it back to null.
     */
    internal val _driveConsentIntent = MutableStateFlow<Intent?>(null)
    val driveConsentIntent: StateFlow<Intent?> = _driveConsentIntent.asStateFlow()

    fun clearDriveConsentIntent() {
        _driveConsentIntent.value = null
    }

    /**
     * Clears the holder first so no caller reuses the old token, then asks `GoogleAuthUtil` to
     * drop its cached copy in the background so the next `getToken` fetches a new one.
     */
    fun invalidateDriveToken() {
        val oldToken = GoogleAuthTokenHolder.googleOAuthToken
        GoogleAuthTokenHolder.googleOAuthToken = null
        if (!oldToken.isNullOrBlank()) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    GoogleAuthUtil.clearToken(context, oldToken)
                    Log.i(TAG, "Successfully cleared cached Google Drive token.")
                } catch (e: Exception) {
                    Log.w(TAG, "Could not clear Drive token: ${e.message}")
                }
            }
        }
    }

    /**
     * Uses the `context` parameter, which shadows the property. The work is not awaited, and the
     * result is seen only through the holder or the consent intent.
     */
    fun fetchDriveAccessToken(context: android.content.Context, email: String?) {
        if (email.isNullOrBlank()) return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val scopes = "oauth2:https://www.googleapis.com/auth/drive.file"
                val token = GoogleAuthUtil.getToken(context, email, scopes)
                GoogleAuthTokenHolder.googleOAuthToken = token
                _driveConsentIntent.value = null
            } catch (e: UserRecoverableAuthException) {
                Log.w("AuthManager", "Google Drive consent required: prompting user.")
                _driveConsentIntent.value = e.intent
            } catch (e: Exception) {
                Log.w("AuthManager", "Could not retrieve Drive token: ${e.message}")
            }
        }
    }

    /**
     * Returns the held token when there is one. Otherwise it fetches a token for the signed-in
     * user's email and returns null when signed out, when consent is needed or on any error.
     */
    suspend fun getOrRefreshDriveToken(): String? = withContext(Dispatchers.IO) {
        val current = GoogleAuthTokenHolder.googleOAuthToken
        if (!current.isNullOrBlank()) {
            return@withContext current
        }
        val email = auth.currentUser?.email ?: return@withContext null
        try {
            val scopes = "oauth2:https://www.googleapis.com/auth/drive.file"
            val token = GoogleAuthUtil.getToken(context, email, scopes)
            GoogleAuthTokenHolder.googleOAuthToken = token
            _driveConsentIntent.value = null
            token
        } catch (e: UserRecoverableAuthException) {
            Log.w("AuthManager", "Google Drive consent required during token refresh")
            _driveConsentIntent.value = e.intent
            null
        } catch (e: Exception) {
            Log.w("AuthManager", "getOrRefreshDriveToken failed: ${e.message}")
            null
        }
    }

    /**
     * Besides signing out, this clears the Drive token, the snapshot listener and the cached
     * entitlements, so the next account cannot load the previous account's cache. State is
     * published before the callback runs.
     */
    fun signOut(onAfterSignOut: (() -> Unit)? = null) {
        GoogleAuthTokenHolder.googleOAuthToken = null
        _driveConsentIntent.value = null
        userSnapshotListener?.remove()
        userSnapshotListener = null
        auth.signOut()
        synchronized(stateLock) { currentEntitlements = null }
        clearCachedEntitlements()
        publishState(null, isAuthLoading = false, authError = null)
        onAfterSignOut?.invoke()
    }

    suspend fun verifyPaymentWithBackend(
        reference: String,
        uid: String,
        email: String,
        amountNgn: Double,
        planType: String
    ): Result<Boolean> {
        return verifyPayment(reference)
    }

    suspend fun verifyWorkspacePaymentWithBackend(
        reference: String,
        userUid: String,
        email: String,
        workspaceId: String,
        amountNgn: Double
    ): Result<Boolean> {
        return verifyPayment(reference)
    }

    /**
     * The same sequence as `syncEntitlements`, but outside `syncMutex`. Failures are rewrapped as
     * a plain `Exception` that carries only the message.
     */
    private suspend fun verifyPayment(reference: String): Result<Boolean> {
        val user = auth.currentUser ?: return Result.failure(
            Exception("Please sign in with Google first so your purchase is linked to your account.")
        )
        return try {
            val uid = user.uid
            val response = workerApi.verifyPayment(reference)
            applyEntitlementsJson(uid, response)
            if (_authState.value.access.needsFirstDeviceClaim && currentDeviceId.isNotEmpty()) {
                val claimResponse = workerApi.claimDevice(currentDeviceId)
                applyEntitlementsJson(user.uid, claimResponse)
            }
            Result.success(true)
        } catch (e: Exception) {
            Log.w("AuthManager", "Payment verification failed: ${e.message}")
            Result.failure(Exception(e.message ?: "Payment verification failed."))
        }
    }

    fun generatePaystackReference(): String {
        val timestamp = System.currentTimeMillis()
        // Takes the first six characters of a random UUID string, which are hex digits,
        // upper-cased, giving `MBBS_SUB_<millis>_<6 hex>`.
        val randomHash = UUID.randomUUID().toString().take(6).uppercase()
        return "MBBS_SUB_${timestamp}_$randomHash"
    }

    /**
     * The precondition failures call `onFailure` at once on the caller's thread. Results of the
     * worker call are delivered on `Dispatchers.Main`.
     */
    fun transferLicenseToThisDevice(onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        val uid = auth.currentUser?.uid ?: return onFailure("Please sign in with Google first.")
        if (currentDeviceId.isEmpty()) return onFailure("Device ID is not ready.")
        scope.launch {
            try {
                val response = workerApi.claimDevice(currentDeviceId)
                applyEntitlementsJson(uid, response)
                withContext(Dispatchers.Main) { onSuccess() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onFailure(e.message ?: "Could not activate this device.") }
            }
        }
    }

    /**
     * Only a signed-in user can cancel. The worker's reply is applied as new entitlements before
     * `onSuccess` runs on `Dispatchers.Main`.
     */
    fun cancelSubscription(onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        val uid = auth.currentUser?.uid
            ?: return onFailure("Please sign in to cancel your subscription.")
        scope.launch {
            try {
                val response = workerApi.cancelSubscription()
                applyEntitlementsJson(uid, response)
                withContext(Dispatchers.Main) { onSuccess() }
            } catch (e: Exception) {
                Log.e(TAG, "Cancel subscription failed", e)
                withContext(Dispatchers.Main) {
                    onFailure(e.message ?: "Could not cancel the subscription.")
                }
            }
        }
    }

    fun activateDeviceInFirestore(
        targetDeviceId: String,
        studentEmail: String? = null,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        // The email is trimmed and lower-cased, and a blank result fails at once on the caller's
        // thread. The device id goes through `EntitlementResolver.normalizeDeviceId`, not
        // `DeviceSanitizer`.
        val email = studentEmail?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (email.isBlank()) {
            onFailure("Enter the student's Google email. Access is now granted to their account.")
            return
        }
        val deviceId = EntitlementResolver.normalizeDeviceId(targetDeviceId)
        // The worker's admin grant names the student by email; its answer is not this account's.
        scope.launch { ActivateDeviceInFirestoreTask(deviceId, this@AuthAndPaystackManager, email, onSuccess, onFailure)() }
    }

    /**
     * Invoked from `publishState`, so it runs on whichever thread published the state: the IO
     * scope, a listener callback or the caller.
     */
    var onRemoteDeactivated: (() -> Unit)? = null

    /**
     * `PREFS` names the same store as the literal `cloud_sync_prefs` used elsewhere, so the worker
     * URL, the device id and the entitlement cache all share it.
     */
    companion object {
        const val WORKER_BASE_URL = "https://license-worker.example"
        private const val TAG = "AuthManager"
        private const val PREFS = "cloud_sync_prefs"
        private const val KEY_CACHED_UID = "cached_entitlements_uid"
        private const val KEY_CACHED_ENTITLEMENTS = "cached_entitlements_json"
        private const val ACCESS_REFRESH_INTERVAL_MS = 60_000L
    }

    val webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
}
