package com.example.security

object DeviceSanitizer {
    /**
     * Sanitizes a device ID by trimming whitespace, removing hyphens and spaces,
     * and converting it to uppercase for a unified comparisons.
     */
    fun normalize(id: String?): String {
        if (id.isNullOrBlank()) return ""
        return id.trim()
            .replace("-", "")
            .replace(" ", "")
            .uppercase()
    }

    /**
     * Checks if two non-empty normalized device IDs match.
     */
    fun matches(id1: String?, id2: String?): Boolean {
        val cleanId1 = normalize(id1)
        val cleanId2 = normalize(id2)
        return cleanId1.isNotEmpty() && cleanId2.isNotEmpty() && cleanId1 == cleanId2
    }
}
