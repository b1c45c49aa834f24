/*
 * Light and dark color constants for the primary, secondary, tertiary, background and surface
 * roles, plus Purple and Pink aliases that point at those constants.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val MedicalPrimary = Color(0xFF0284C7)
val MedicalPrimaryDark = Color(0xFF38BDF8)
val MedicalSecondary = Color(0xFF0D9488)
val MedicalSecondaryDark = Color(0xFF2DD4BF)
val MedicalTertiary = Color(0xFFD97706)
val MedicalTertiaryDark = Color(0xFFFBBF24)

val MedicalBackgroundLight = Color(0xFFF8FAFC) // Light background for Light theme
val MedicalSurfaceLight = Color(0xFFFFFFFF)
val MedicalSurfaceVariantLight = Color(0xFFF1F5F9)

val MedicalBackgroundDark = Color(0xFF0F172A)
val MedicalSurfaceDark = Color(0xFF1E293B)
val MedicalSurfaceVariantDark = Color(0xFF334155)

/**
 * The 80 aliases reuse the Dark constants and the 40 aliases the light ones, so either name gives
 * the same Color.
 */
val Purple80 = MedicalPrimaryDark
val PurpleGrey80 = MedicalSecondaryDark
val Pink80 = MedicalTertiaryDark

val Purple40 = MedicalPrimary
val PurpleGrey40 = MedicalSecondary
val Pink40 = MedicalTertiary
