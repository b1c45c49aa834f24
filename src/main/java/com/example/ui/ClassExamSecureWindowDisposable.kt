/*
 * Effect result that clears FLAG_SECURE from the activity's window on dispose, allowing
 * screenshots again; a null activity or window is skipped.
 */
package com.example.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class ClassExamSecureWindowDisposable(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
