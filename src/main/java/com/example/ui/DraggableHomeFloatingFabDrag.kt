/*
 * Moves the floating button by each drag delta and clamps both offsets to the range from 0 to the
 * given maxima.
 */
package com.example.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.dragDraggableHomeFab(
    maxYPx: Float,
    maxXPx: Float,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState
) {
    // Each change is consumed so that other pointer handlers do not also act on this gesture.
    detectDragGestures { change, dragAmount ->
        change.consume()
        val startX = if (offsetX.floatValue < 0f) 0f else offsetX.floatValue
        // A negative offset means unplaced, so dragging starts from 0 for X and from maxYPx for Y;
        // for example, offsetY −1, maxYPx 400 and a drag of −50 gives 350.
        val startY = if (offsetY.floatValue < 0f) maxYPx else offsetY.floatValue
        offsetX.floatValue = (startX + dragAmount.x).coerceIn(0f, maxXPx)
        offsetY.floatValue = (startY + dragAmount.y).coerceIn(0f, maxYPx)
    }
}
