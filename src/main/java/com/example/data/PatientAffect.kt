/*
 * Fixed set of five patient moods, each pairing a display label, an emoji and a colour value
 * stored as a Long.
 */
package com.example.data

enum class PatientAffect(val displayName: String, val emoji: String, val colorHex: Long) {
    COOPERATIVE("Cooperative & Calm", "😊", 0xFF2E7D32),
    ANXIOUS("Anxious & Apprehensive", "😟", 0xFFED6C02),
    SEVERE_PAIN("In Severe Pain (8/10)", "😫", 0xFFD32F2F),
    FRUSTRATED("Defensive & Frustrated", "😡", 0xFFC2185B),
    TEARFUL("Tearful & Distressed", "😰", 0xFF7B1FA2)
}
