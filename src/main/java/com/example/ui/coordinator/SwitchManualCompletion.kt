/*
 * Invokable wrapper that runs the supplied non-suspending completion callback when called.
 */
package com.example.ui.coordinator

internal class SwitchManualCompletion(
    private val onComplete: () -> Unit
) {
    operator fun invoke() {
        onComplete()
    }
}
