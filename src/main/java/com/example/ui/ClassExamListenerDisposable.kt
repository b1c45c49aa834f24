/*
 * Effect result that removes a Firestore listener on dispose; with a null registration, dispose
 * does nothing.
 */
package com.example.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

internal class ClassExamListenerDisposable(
    private val listenerRegistration: ListenerRegistration?
) : DisposableEffectResult {
    override fun dispose() {
        listenerRegistration?.remove()
    }
}
