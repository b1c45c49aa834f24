package com.example.auth

/**
 * Holds the Google OAuth access token.
 */
object GoogleAuthTokenHolder {
    /**
     * Null until a token is set; one mutable value shared process-wide.
     */
    var googleOAuthToken: String? = null
}
