/*
 * Holds one library material with its progress counters and source, and converts it to
 * MaterialWithStats by copying fields one to one. The conversion passes sixteen fields and leaves
 * out source, isHidden, lastModifiedAt and workspaceId.
 */
package com.example.data

/**
 * Callers may omit isHidden (false), lastModifiedAt (null) and workspaceId
 * ("user_vault_personal"); every other field, including the nullable quizFileName, must be
 * supplied.
 */
data class LibraryMaterialWithStats(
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
    val quizFileName: String?,
    val source: LibrarySource,
    val isHidden: Boolean = false,
    val lastModifiedAt: Long? = null,
    val workspaceId: String = "user_vault_personal"
) {
    /**
     * Named arguments keep the mapping independent of parameter order, and a field added to this
     * class carries over only if it is also added to this call.
     */
    fun toMaterialWithStats(): MaterialWithStats {
        return MaterialWithStats(
            materialName = materialName,
            subject = subject,
            isPastQuestion = isPastQuestion,
            coverageSectionsJson = coverageSectionsJson,
            skipped = skipped,
            isPriority = isPriority,
            lastPassAccuracy = lastPassAccuracy,
            lastStudiedDate = lastStudiedDate,
            totalAttempts = totalAttempts,
            correctAttempts = correctAttempts,
            questionCount = questionCount,
            answeredCount = answeredCount,
            gotItCount = gotItCount,
            recallCount = recallCount,
            vignetteCount = vignetteCount,
            quizFileName = quizFileName
        )
    }
}
