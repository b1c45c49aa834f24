/*
 * Effect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.example.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ClassExamNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
