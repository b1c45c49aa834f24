/*
 * Converts only the saved core materials into LibraryMaterialWithStats with source CORE, marking
 * each one hidden when its name is in the hidden list. Unlike allUnifiedMaterialsWithStats, it
 * adds no workspace entries.
 */
package com.example.data

internal fun unifiedMaterials(
    savedMaterials: List<MaterialWithStats>,
    hiddenMaterialsList: List<String>,
    includeHidden: Boolean
): List<LibraryMaterialWithStats> {
    // Matching is by exact materialName, so names differing only in case or spacing are not
    // treated as hidden.
    val hiddenSet = hiddenMaterialsList.toSet()
    val coreUnified = savedMaterials.map { q ->
        LibraryMaterialWithStats(
                        materialName = q.materialName,
                        subject = q.subject,
                        isPastQuestion = q.isPastQuestion,
                        coverageSectionsJson = q.coverageSectionsJson,
                        skipped = q.skipped,
                        isPriority = q.isPriority,
                        lastPassAccuracy = q.lastPassAccuracy,
                        lastStudiedDate = q.lastStudiedDate,
                        totalAttempts = q.totalAttempts,
                        correctAttempts = q.correctAttempts,
                        questionCount = q.questionCount,
                        answeredCount = q.answeredCount,
                        gotItCount = q.gotItCount,
                        recallCount = q.recallCount,
                        vignetteCount = q.vignetteCount,
                        quizFileName = q.quizFileName,
                        source = LibrarySource.CORE,
                        isHidden = hiddenSet.contains(q.materialName)
        )
    }
    // Filtering happens after isHidden is set, so kept entries still report it; e.g. with hidden
    // ["X"], X is removed when includeHidden is false and kept with isHidden = true when it is
    // true.
    return coreUnified.filter { includeHidden || !it.isHidden }
}
