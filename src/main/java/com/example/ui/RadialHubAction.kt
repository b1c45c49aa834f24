/*
 * Describes one radial hub action: its identifiers and label, composable icon, fill brush, glow
 * colour and click handler.
 */
package com.example.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

internal data class RadialHubAction(
    val id: String,
    val tag: String,
    val label: String,
    val icon: @Composable () -> Unit,
    val brush: Brush,
    val glowColor: Color,
    val onClick: () -> Unit
)
