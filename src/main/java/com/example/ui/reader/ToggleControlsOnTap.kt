/*
 * Lets a pointerInput block toggle controls visibility by tapping.
 */
package com.example.ui.reader

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.toggleControlsOnTap(isControlsVisible: MutableState<Boolean>) {
    // Keeps listening for taps until the coroutine is cancelled, inverting the current value on
    // each one.
    detectTapGestures(onTap = { isControlsVisible.value = !isControlsVisible.value })
}
