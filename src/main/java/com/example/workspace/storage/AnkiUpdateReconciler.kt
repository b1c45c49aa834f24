package com.example.workspace.storage

import com.example.data.QuizQuestion

/**
 * Non-destructive update reconciler.
 *
 * It takes a newly arrived list of AUTHOR-owned questions and an existing list of USER-owned
 * questions (local progress), and returns a merged list that:
 *
 * 1. Takes the author's content for every incoming question, keeping the user-owned progress
 *    fields (review marks, study status, last selected option, attempt counters) of any existing
 *    question with the same material name and id.
 * 2. Adds incoming questions without a matching existing question unchanged.
 * 3. Returns counters describing how many questions were updated, added, and had progress kept.
 */
object AnkiUpdateReconciler {

    data class ReconciliationResult(
        val mergedQuestions: List<QuizQuestion>,
        val updatedCount: Int,
        val newCount: Int,
        val preservedUserProgressCount: Int
    )

    fun reconcile(
        existingUserQuestions: List<QuizQuestion>,
        incomingAuthorQuestions: List<QuizQuestion>
    ): ReconciliationResult {
        /**
         * With no existing questions the incoming list itself is returned, and every question
         * counts as new.
         */
        if (existingUserQuestions.isEmpty()) {
            return ReconciliationResult(
                mergedQuestions = incomingAuthorQuestions,
                updatedCount = 0,
                newCount = incomingAuthorQuestions.size,
                preservedUserProgressCount = 0
            )
        }

        val existingById = HashMap<String, QuizQuestion>(existingUserQuestions.size)
        for (old in existingUserQuestions) {
            // The key is materialName and id joined by an underscore. If two existing questions
            // share a key, the later one wins.
            existingById["${old.materialName}_${old.id}"] = old
        }

        var updated = 0
        var added = 0
        var preserved = 0
        /**
         * Only incoming questions reach the result, in incoming order. Existing questions with no
         * incoming match are left out.
         */
        val merged = ArrayList<QuizQuestion>(incomingAuthorQuestions.size)

        for (incoming in incomingAuthorQuestions) {
            val key = "${incoming.materialName}_${incoming.id}"
            val old = existingById[key]
            if (old != null) {
                // Progress means any attempt, a status other than "unseen", a review mark or a
                // chosen option. timesCorrect alone doesn't count.
                val hadProgress = old.timesAttempted > 0 ||
                    old.studyStatus != "unseen" ||
                    old.isReview ||
                    old.lastSelectedOption != null
                if (hadProgress) preserved++
                merged.add(
                    incoming.copy(
                        isReview = old.isReview,
                        studyStatus = old.studyStatus,
                        lastSelectedOption = old.lastSelectedOption,
                        timesAttempted = old.timesAttempted,
                        timesCorrect = old.timesCorrect
                    )
                )
                // Every match counts as updated, so preserved never exceeds updated.
                updated++
            } else {
                merged.add(incoming)
                added++
            }
        }

        return ReconciliationResult(
            mergedQuestions = merged,
            updatedCount = updated,
            newCount = added,
            preservedUserProgressCount = preserved
        )
    }
}
