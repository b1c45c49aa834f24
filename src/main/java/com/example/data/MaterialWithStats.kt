/*
 * Holds one material with its subject, flags, last-pass results, and attempt and question counts,
 * keeping coverage sections as a single String rather than a list.
 */
package com.example.data

data class MaterialWithStats(
    val materialName: String,
    val subject: String,
    val isPastQuestion: Boolean,
    val coverageSectionsJson: String,
    val skipped: String,
    val isPriority: Boolean,
    val lastPassAccuracy: Float?,
    val lastStudiedDate: Long?,
    val totalAttempts: Int,
    val correctAttempts: Int,
    val questionCount: Int,
    val answeredCount: Int,
    val gotItCount: Int,
    val recallCount: Int,
    val vignetteCount: Int,
    val quizFileName: String?
)
