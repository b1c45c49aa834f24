/*
 * Invokable step that runs the supplied suspending sign-out callback when called.
 */
package com.example.ui.coordinator

internal class SignOutGoogleStep(
    private val onAfterSignOut: suspend () -> Unit
) {
    suspend operator fun invoke() {
        onAfterSignOut()
    }
}
