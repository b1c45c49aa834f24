/*
 * Moves the floating button's stored offsets into bounds once the maxima are positive, treating a
 * negative offset as not yet placed.
 */
package com.example.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal fun clampDraggableHomeFab(
    maxXPx: Float,
    maxYPx: Float,
    density: Density,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState
) {
    if (offsetX.floatValue < 0f && maxXPx > 0f) {
        offsetX.floatValue = 0f
    }
    if (offsetY.floatValue < 0f && maxYPx > 0f) {
        // An unplaced button goes 32 dp above the bottom bound, floored at 0; for example, maxYPx
        // 500 at density 2 gives 500 − 64 = 436.
        offsetY.floatValue = (maxYPx - with(density) { 32.dp.toPx() }).coerceAtLeast(0f)
    }
}
