package com.example.stubs

import java.security.MessageDigest

/**
 * Stand-in for the device's Google account, which sign-in needs and these machines lack: one local
 * account named by the system properties `stub.account.email` and `stub.account.name` (display
 * name, optional). With no e-mail set the device has no account. It hands out what Google would
 * for it: the Google ID token that Credential Manager returns and the Firebase Auth stand-in takes,
 * and the OAuth access tokens of GoogleAuthUtil (a cleared token is not handed out again).
 */
object LocalGoogleAccount {
    val email: String? get() = System.getProperty("stub.account.email")?.trim()?.takeIf { it.isNotEmpty() }
    val displayName: String? get() = System.getProperty("stub.account.name")?.trim()?.takeIf { it.isNotEmpty() }

    private var accessGeneration = 0

    /** The account's user id: the same at every sign-in with this e-mail. */
    fun uid(email: String): String = "local" + MessageDigest.getInstance("SHA-256")
        .digest(email.lowercase().toByteArray()).joinToString("") { "%02x".format(it) }.take(23)

    /** The account's Google ID token, or null when the device has no account. */
    fun idToken(): String? = email?.let { "google-id.${uid(it)}" }

    /** An OAuth access token for [accountName], or null when that is not the device's account. */
    @Synchronized fun accessToken(accountName: String): String? =
        email?.takeIf { it.equals(accountName.trim(), ignoreCase = true) }?.let { "oauth.${uid(it)}.$accessGeneration" }

    @Synchronized fun clearAccessToken(token: String) {
        if (email?.let { accessToken(it) } == token) accessGeneration++
    }
}
