/*
 * Immutable snapshot of an exam in progress, covering timing, position, answers keyed by Int,
 * flagged Ints, questions and focus-loss count; changes go through copy().
 */
package com.example.classexam

import com.example.data.QuizQuestion

data class ActiveExamSession(
    val examId: String,
    val startTimeMs: Long,
    val durationSeconds: Int,
    val secondsRemaining: Int,
    val currentIndex: Int,
    val answers: Map<Int, String>,
    val flagged: Set<Int>,
    val questions: List<QuizQuestion>,
    val focusLossInfractions: Int
)
