package com.example.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Icon and colors used to display a subject
data class SubjectVisuals(
    val icon: ImageVector,
    val containerColor: Color,
    val iconColor: Color
)
