/*
 * Converts between the two question models by copying every field one to one. The mapping is
 * symmetric except for lastModifiedAt, which exists only on WorkspaceQuestion: it is not passed
 * when building a QuizQuestion and is filled from a parameter when building a WorkspaceQuestion.
 */
package com.example.data

// ==========================================
// CONVERSION HELPERS
// ==========================================
fun WorkspaceQuestion.toQuizQuestion(): QuizQuestion {
    return QuizQuestion(
        materialName = this.materialName,
        id = this.id,
        type = this.type,
        sourceSection = this.sourceSection,
        question = this.question,
        optionA = this.optionA,
        optionB = this.optionB,
        optionC = this.optionC,
        optionD = this.optionD,
        optionE = this.optionE,
        optionF = this.optionF,
        correctOption = this.correctOption,
        answer = this.answer,
        explanation = this.explanation,
        tagsJson = this.tagsJson,
        difficulty = this.difficulty,
        isReview = this.isReview,
        studyStatus = this.studyStatus,
        lastSelectedOption = this.lastSelectedOption,
        timesAttempted = this.timesAttempted,
        timesCorrect = this.timesCorrect
    )
}

/**
 * lastModified defaults to the current wall-clock time, so a round trip from WorkspaceQuestion to
 * QuizQuestion and back stamps a new time unless the caller passes the original value.
 */
fun QuizQuestion.toWorkspaceQuestion(lastModified: Long = System.currentTimeMillis()): WorkspaceQuestion {
    return WorkspaceQuestion(
        materialName = this.materialName,
        id = this.id,
        type = this.type,
        sourceSection = this.sourceSection,
        question = this.question,
        optionA = this.optionA,
        optionB = this.optionB,
        optionC = this.optionC,
        optionD = this.optionD,
        optionE = this.optionE,
        optionF = this.optionF,
        correctOption = this.correctOption,
        answer = this.answer,
        explanation = this.explanation,
        tagsJson = this.tagsJson,
        difficulty = this.difficulty,
        isReview = this.isReview,
        studyStatus = this.studyStatus,
        lastSelectedOption = this.lastSelectedOption,
        timesAttempted = this.timesAttempted,
        timesCorrect = this.timesCorrect,
        lastModifiedAt = lastModified
    )
}
