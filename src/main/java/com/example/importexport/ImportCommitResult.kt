/*
 * Holds the counts an import commit reports for materials, questions and flashcards, plus an
 * embeddedCount.
 */
package com.example.importexport

data class ImportCommitResult(
    val importedMaterialsCount: Int,
    val importedQuestionsCount: Int,
    val importedFlashcardsCount: Int,
    val embeddedCount: Int
)
