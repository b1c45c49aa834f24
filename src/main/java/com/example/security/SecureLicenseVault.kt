package com.example.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * SecureLicenseVault persists the activation state using AndroidX Security Crypto
 * (EncryptedSharedPreferences) backed by an AES-256-GCM master key, falling back to
 * private shared preferences when encrypted storage is unavailable.
 * The activation state is also mirrored into the legacy cloud_sync_prefs.
 */
class SecureLicenseVault(private val context: Context) {

    /**
     * Built once at construction, so a Keystore failure here fixes the fallback store for the
     * whole life of this instance.
     */
    private val prefs: SharedPreferences = initializeEncryptedPrefs()

    private fun initializeEncryptedPrefs(): SharedPreferences {
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                context,
                SECURE_PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // Fall back to plain private storage when the Keystore-backed prefs cannot be created
            Log.w(TAG, "Hardware Keystore EncryptedSharedPreferences unavailable, fallback to private storage", e)
            // The fallback file has a different name, so state saved earlier in the encrypted file
            // is not visible here and the device reads as not activated.
            context.getSharedPreferences("${SECURE_PREFS_NAME}_fallback", Context.MODE_PRIVATE)
        }
    }

    /**
     * Returns the manual activation check result twice, as a pair.
     */
    fun verifyActivationOnBoot(currentDeviceId: String): Pair<Boolean, Boolean> {
        // Both elements always hold the same value.
        val valid = hasValidManualActivation(currentDeviceId)
        return valid to valid
    }

    /**
     * Checks whether a manual activation token stored in the secure vault or in the
     * legacy cloud_sync_prefs verifies against the given device ID.
     */
    fun hasValidManualActivation(currentDeviceId: String): Boolean {
        // A blank device ID never verifies, so no prefs are read.
        if (currentDeviceId.isBlank()) return false

        val legacyPrefs = context.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE)
        // The current token counts only while its store flags it as manual. Trimming, dropping
        // empties and de-duplicating means each distinct token is verified once.
        val candidates = listOfNotNull(
            prefs.getString(KEY_MANUAL_TOKEN, null),
            prefs.getString(KEY_ACTIVATION_TOKEN, null)
                .takeIf { prefs.getBoolean(KEY_IS_MANUAL, false) },
            legacyPrefs.getString("activation_token", null)
                .takeIf { legacyPrefs.getBoolean("is_manual_activation", false) }
        )
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

        return candidates.any { token ->
            LicenseSecurityManager.verifyActivationKey(currentDeviceId, token).first
        }
    }

    /**
     * If a valid manual activation exists, saves it again as the current activation
     * in the vault and the legacy prefs.
     */
    fun restoreManualActivation(currentDeviceId: String): Boolean {
        if (hasValidManualActivation(currentDeviceId)) {
            val legacyPrefs = context.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE)
            // Takes the first non-null token in manual, current, then legacy order. The two
            // empty-string defaults keep the result non-null. saveActivation trims it.
            val manualToken = prefs.getString(KEY_MANUAL_TOKEN, null)
                ?: prefs.getString(KEY_ACTIVATION_TOKEN, null)
                ?: legacyPrefs.getString("activation_token", "")
                ?: ""
            saveActivation(currentDeviceId, manualToken, true)
            return true
        }
        return false
    }

    /**
     * Saves activation credentials and activation flag securely.
     */
    fun saveActivation(deviceId: String, token: String, isOfficial: Boolean) {
        val editor = prefs.edit()
        // A blank ID leaves the previously stored device ID in place.
        if (deviceId.isNotBlank()) {
            editor.putString(KEY_DEVICE_ID, LicenseSecurityManager.normalizeDeviceId(deviceId))
        }
        // Stored trimmed, matching the trimming applied before verification.
        editor.putString(KEY_ACTIVATION_TOKEN, token.trim())
            .putBoolean(KEY_IS_ACTIVATED, true)
            .putBoolean(KEY_IS_MANUAL, isOfficial)
            .putLong(KEY_ACTIVATED_AT, System.currentTimeMillis())

        // A non-manual save leaves any earlier manual token and flag untouched.
        if (isOfficial) {
            editor.putString(KEY_MANUAL_TOKEN, token.trim())
            editor.putBoolean(KEY_MANUAL_ACTIVATED, true)
        }
        // apply writes to disk asynchronously, but later reads on this SharedPreferences see the
        // change at once.
        editor.apply()

        // Mirror the activation into the legacy prefs
        val legacyPrefs = context.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE)
        val legacyEditor = legacyPrefs.edit()
            .putBoolean("cloud_sync_activated", true)
            .putBoolean("is_manual_activation", isOfficial)
            .putString("activation_token", token.trim())
        if (deviceId.isNotBlank()) {
            legacyEditor.putString("device_id", LicenseSecurityManager.normalizeDeviceId(deviceId))
        }
        legacyEditor.apply()
    }

    /**
     * Standard revocation. If a stored manual token exists and either no device ID is stored
     * or the manual activation still verifies against it, the manual activation is kept.
     * Otherwise the current activation is cleared while the manual token stays stored.
     */
    fun revokeActivation() {
        val storedManualToken = prefs.getString(KEY_MANUAL_TOKEN, null)
        // With no stored ID, the blank string below keeps a stored manual token without verifying
        // it.
        val currentDeviceId = storedDeviceId ?: ""

        var preserveManual = false
        if (!storedManualToken.isNullOrBlank()) {
            preserveManual = currentDeviceId.isBlank() || hasValidManualActivation(currentDeviceId)
        }

        // Re-saving makes the manual token current again and refreshes the activation timestamp.
        if (preserveManual && storedManualToken != null) {
            saveActivation(currentDeviceId, storedManualToken, true)
        } else {
            // The manual token and device ID are kept here, so restoreManualActivation can bring
            // the activation back later.
            prefs.edit()
                .remove(KEY_ACTIVATION_TOKEN)
                .putBoolean(KEY_IS_ACTIVATED, false)
                .putBoolean(KEY_IS_MANUAL, false)
                .apply()

            val legacyPrefs = context.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE)
            legacyPrefs.edit()
                .putBoolean("cloud_sync_activated", false)
                .putBoolean("is_manual_activation", false)
                .remove("activation_token")
                .apply()
        }
    }

    /**
     * Completely scrubs all manual prefs and token cache regardless of normal activation states.
     */
    fun revokeManualActivation() {
        // Unlike revokeActivation, this also drops the manual token. The device ID and activation
        // time stay stored.
        prefs.edit()
            .remove(KEY_ACTIVATION_TOKEN)
            .remove(KEY_MANUAL_TOKEN)
            .putBoolean(KEY_IS_ACTIVATED, false)
            .putBoolean(KEY_IS_MANUAL, false)
            .putBoolean(KEY_MANUAL_ACTIVATED, false)
            .apply()

        val legacyPrefs = context.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE)
        legacyPrefs.edit()
            .putBoolean("cloud_sync_activated", false)
            .putBoolean("is_manual_activation", false)
            .remove("activation_token")
            .apply()
    }

    fun getStoredToken(): String? = prefs.getString(KEY_ACTIVATION_TOKEN, null)
    val storedDeviceId: String? get() = prefs.getString(KEY_DEVICE_ID, null)
    fun isActivated(): Boolean = prefs.getBoolean(KEY_IS_ACTIVATED, false)

    companion object {
        private const val TAG = "SecureLicenseVault"
        private const val SECURE_PREFS_NAME = "mbbs_secure_license_vault"
        private const val KEY_ACTIVATION_TOKEN = "vault_activation_token"
        private const val KEY_IS_ACTIVATED = "vault_is_activated"
        private const val KEY_IS_MANUAL = "vault_is_manual"
        private const val KEY_DEVICE_ID = "vault_device_id"
        private const val KEY_ACTIVATED_AT = "vault_activated_at"
        private const val KEY_MANUAL_TOKEN = "vault_manual_token"
        private const val KEY_MANUAL_ACTIVATED = "vault_manual_activated"
    }
}
