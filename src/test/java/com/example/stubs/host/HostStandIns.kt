package com.example.stubs.host

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.example.stubs.AndroidKeyStoreStandIn
import com.example.stubs.LocalGoogleAccount
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/*
 * Stand-ins for the host parts that sign-in and the licence vault need and Robolectric lacks,
 * registered for every run under Robolectric (src/test/resources: robolectric.properties and
 * META-INF/services), never by the app. They hand on to the plain stand-ins in stubs/.
 */

/** Installs the device keystore stand-in before each test's application starts. */
class HostStandIns : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = AndroidKeyStoreStandIn.install()
}

/**
 * Stand-in for the device's credential service (android.credentials.CredentialManager, which
 * Credential Manager's framework provider calls): a Google ID request gets the local account's
 * Google ID credential; with no account, or no Google ID option asked for, it answers "no
 * credential" as a device without a matching account does.
 */
@Implements(android.credentials.CredentialManager::class)
class ShadowCredentialService {
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = LocalGoogleAccount.email
        val idToken = LocalGoogleAccount.idToken()
        val asked = request.credentialOptions.any { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        executor.execute {
            if (email == null || idToken == null || !asked) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device."))
            } else {
                val google = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken)
                    .setDisplayName(LocalGoogleAccount.displayName).build()
                callback.onResult(GetCredentialResponse(Credential(google.type, google.data)))
            }
        }
    }
}

/** Stand-in for GoogleAuthUtil's token calls, which need Play services: the local account's OAuth tokens. */
@Implements(GoogleAuthUtil::class)
class ShadowGoogleAuthUtil {
    companion object {
        @JvmStatic @Implementation
        fun getToken(context: Context, accountName: String, scope: String): String =
            LocalGoogleAccount.accessToken(accountName) ?: throw GoogleAuthException("No account $accountName on this device.")

        @JvmStatic @Implementation
        fun clearToken(context: Context, token: String) = LocalGoogleAccount.clearAccessToken(token)
    }
}
