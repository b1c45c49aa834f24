/*
 * Returns core questions first, followed by workspace questions converted with toQuizQuestion.
 * Each list keeps its order, and duplicates are not removed.
 */
package com.example.ui.coordinator

import com.example.data.QuizQuestion
import com.example.data.WorkspaceQuestion
import com.example.data.toQuizQuestion

internal class RawQuestionsMerger {
    fun invoke(coreList: List<QuizQuestion>, wsList: List<WorkspaceQuestion>): List<QuizQuestion> {
        val wsMapped = wsList.map { it.toQuizQuestion() }
        return coreList + wsMapped
    }
}
