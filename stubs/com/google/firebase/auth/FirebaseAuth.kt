/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served here): only
 * the members the app calls. Sign-in services aren't rebuilt: it signs in the device's local
 * account (com.example.stubs.LocalGoogleAccount) when given that account's Google ID token and
 * fails for any other credential, as for a token it can't verify. The user's ID token is its uid,
 * which the worker stand-in reads back. Auth-state listeners hear, on the main thread, when they
 * are added and at each sign-in and sign-out. A sign-in lasts for the life of the process.
 */
package com.google.firebase.auth

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.example.stubs.LocalGoogleAccount
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {
    @Volatile var currentUser: FirebaseUser? = null
        private set
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        main.post { listener.onAuthStateChanged(this) }
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val email = LocalGoogleAccount.email
        if (email == null || credential.idToken == null || credential.idToken != LocalGoogleAccount.idToken()) {
            return Tasks.forException(IllegalArgumentException("The sign-in credential names no account of this device."))
        }
        val user = FirebaseUser(LocalGoogleAccount.uid(email), email, LocalGoogleAccount.displayName)
        currentUser = user
        tellListeners()
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
        tellListeners()
    }

    private fun tellListeners() = listeners.forEach { listener -> main.post { listener.onAuthStateChanged(this) } }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic fun getInstance(): FirebaseAuth = shared
    }
}

interface UserInfo {
    val providerId: String
}

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?) : UserInfo {
    override val providerId = "firebase"
    val photoUrl: Uri? = null
    val providerData: List<UserInfo> = listOf(object : UserInfo { override val providerId = "google.com" })

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(uid))
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

open class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}
