/*
 * Combines saved core materials and workspace materials into one list of LibraryMaterialWithStats,
 * with each entry tagged by its source. A core entry is marked hidden when its exact materialName
 * is in the hidden list. Hidden core entries are dropped unless includeHidden is true. Workspace
 * entries are never hidden and are always kept.
 */
package com.example.data

internal fun allUnifiedMaterialsWithStats(
    savedMaterials: List<MaterialWithStats>,
    hiddenMaterialsList: List<String>,
    workspaceMaterials: List<MaterialWithStats>,
    includeHidden: Boolean
): List<LibraryMaterialWithStats> {
    // The set gives a fast membership check for each core item, and duplicate names in the hidden
    // list collapse into one entry.
    val hiddenSet = hiddenMaterialsList.toSet()
    // Example: with hidden ["A"], saved A and B, and includeHidden false, only B survives; with
    // includeHidden true, both survive and A carries isHidden = true.
    val coreUnified = savedMaterials.map { q ->
        LibraryMaterialWithStats(
            materialName = q.materialName, subject = q.subject, isPastQuestion = q.isPastQuestion,
            coverageSectionsJson = q.coverageSectionsJson, skipped = q.skipped, isPriority = q.isPriority,
            lastPassAccuracy = q.lastPassAccuracy, lastStudiedDate = q.lastStudiedDate,
            totalAttempts = q.totalAttempts, correctAttempts = q.correctAttempts, questionCount = q.questionCount,
            answeredCount = q.answeredCount, gotItCount = q.gotItCount, recallCount = q.recallCount,
            vignetteCount = q.vignetteCount, quizFileName = q.quizFileName, source = LibrarySource.CORE,
            isHidden = hiddenSet.contains(q.materialName)
        )
    }.filter { includeHidden || !it.isHidden }

    // Workspace entries ignore hiddenSet and includeHidden, so the hidden list cannot remove them.
    val workspaceUnified = workspaceMaterials.map { q ->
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
                        source = LibrarySource.WORKSPACE,
                        isHidden = false
        )
    }
    // Core entries come first and workspace entries follow, each in input order; a name present in
    // both inputs appears twice.
    return coreUnified + workspaceUnified
}
