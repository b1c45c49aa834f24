/*
 * Holds the totals and origin of one finished import. importTimestamp defaults to the wall-clock
 * time in milliseconds when the object is built.
 */
package com.example.meddeck

data class MeddeckImportResult(
    val importedMaterialsCount: Int = 0,
    val importedQuestionsCount: Int = 0,
    val importedEmbeddingsCount: Int = 0,
    val importedFilesCount: Int = 0,
    val originSender: String = "",
    val importedSubjectNames: List<String> = emptyList(),
    val importTimestamp: Long = System.currentTimeMillis()
)
