package com.example.data

interface LibraryItem {
    val materialName: String
    val subject: String
    val isPastQuestion: Boolean
    val isPriority: Boolean
    val coverageSectionsJson: String
    val lastPassAccuracy: Float?
    val lastStudiedDate: Long?
    val totalAttempts: Int
    val correctAttempts: Int
    val pdfLastOpened: Long?
    val skipped: String
    /**
     * Nullable, as on LibraryMaterialWithStats: a material may have no quiz file.
     */
    val quizFileName: String?
    val source: LibrarySource
    val studyText: String?
}
