/*
 * Four mastery tiers, each pairing a display label with an ARGB colour value.
 */
package com.example.data

enum class MasteryLevel(val label: String, val colorHex: Long) {
    MASTERED("Mastered", 0xFF2E7D32),
    PROFICIENT("Proficient", 0xFF0288D1),
    NEEDS_WORK("Needs Review", 0xFFED6C02),
    CRITICAL_WEAKNESS("Critical Weakness", 0xFFD32F2F)
}
