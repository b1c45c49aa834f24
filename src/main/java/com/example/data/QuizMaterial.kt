/*
 * Stores one quiz material as a Room row, tracking attempts, accuracy and study dates, and exposes
 * it through LibraryItem.
 */
package com.example.data

import androidx.room.Entity

/**
 * materialName is the only primary key, so each material name can appear in at most one row.
 */
@Entity(tableName = "quiz_materials", primaryKeys = ["materialName"])
data class QuizMaterial(
    override val materialName: String,
    override val subject: String = "Pediatrics",
    override val isPastQuestion: Boolean = true,
    override val coverageSectionsJson: String,
    override val skipped: String,
    override val isPriority: Boolean = false,
    override val lastPassAccuracy: Float? = null,
    override val lastStudiedDate: Long? = null,
    override val totalAttempts: Int = 0,
    override val correctAttempts: Int = 0,
    override val studyText: String = "",
    override val quizFileName: String? = null,
    override val pdfLastOpened: Long? = null
) : LibraryItem {
    /**
     * A getter with no backing field, so every row reports CORE whatever data is stored.
     */
    override val source: LibrarySource get() = LibrarySource.CORE
}
