/*
 * Gets a Drive file-scope OAuth token through Google Play services and stores it in the shared
 * holder; getToken blocks, so run this off the main thread.
 */
package com.example.auth

import android.content.Context
import android.util.Log
import com.google.android.gms.auth.GoogleAuthUtil

class FetchDriveAccessTokenTask(
    private val context: Context,
    private val email: String,
    private val manager: AuthAndPaystackManager
) {
    suspend operator fun invoke(): Unit {
        try {
            val scope = "oauth2:https://www.googleapis.com/auth/drive.file"
            val token = GoogleAuthUtil.getToken(context, email, scope)
            GoogleAuthTokenHolder.googleOAuthToken = token
            // A pending consent prompt is no longer needed once a token exists.
            manager._driveConsentIntent.value = null
            Log.i("AuthManager", "Successfully obtained Google Drive OAuth token for $email")
        } catch (e: com.google.android.gms.auth.UserRecoverableAuthException) {
            Log.w("AuthManager", "Google Drive consent required for $email")
            // Publishing the intent lets the UI launch the consent screen.
            manager._driveConsentIntent.value = e.intent
        } catch (e: Exception) {
            Log.w("AuthManager", "Could not obtain Google Drive OAuth token: ${e.message}")
        }
    }
}
