/*
 * Defines three difficulty tiers, each pairing a display label with a short description of the
 * content it covers.
 */
package com.example.rag

enum class MedicalDifficultyLevel(val displayName: String, val description: String) {
    BEGINNER(
        displayName = "Beginner",
        description = "Foundational anatomy, physiology, and clear-cut definitions"
    ),
    INTERMEDIATE(
        displayName = "Intermediate",
        description = "Clinical diagnosis, first-line treatments, and drug mechanisms"
    ),
    /**
     * Declaration order sets the ordinals, so BEGINNER is 0 and OSCE_ADVANCED is 2.
     */
    OSCE_ADVANCED(
        displayName = "OSCE Advanced",
        description = "Multi-step vignettes, complex management, and differential diagnosis"
    )
}
