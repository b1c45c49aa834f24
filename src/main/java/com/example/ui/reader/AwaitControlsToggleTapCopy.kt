/*
 * Inverts a shared controls-visibility flag on each tap, suspending while the pointer input
 * coroutine runs.
 */
package com.example.ui.reader

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.awaitControlsToggleTapCopy(isControlsVisible: MutableState<Boolean>) {
    // A tap hides visible controls and shows hidden ones.
    detectTapGestures(onTap = { isControlsVisible.value = !isControlsVisible.value })
}
