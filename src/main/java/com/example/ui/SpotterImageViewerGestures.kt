/*
 * Turns pinch and drag gestures into zoom and pan values held in three shared float states, which
 * the caller reads to transform the image.
 */
package com.example.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SpotterImageViewerGestures(
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Zoom multiplies the current scale, clamped to 1..5. For example, at scale 4 a zoom of
        // 1.5 gives 6, which is stored as 5.
        scope.detectTransformGestures(
            onGesture = { _, pan, zoom, _ ->
                scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
                // Panning only applies while zoomed in; at base scale the image is re-centred.
                if (scale.floatValue > 1f) {
                    // Pan is added in raw pointer pixels, with no bound at the image edges.
                    offsetX.floatValue += pan.x
                    offsetY.floatValue += pan.y
                } else {
                    offsetX.floatValue = 0f
                    offsetY.floatValue = 0f
                }
            }
        )
    }
}
