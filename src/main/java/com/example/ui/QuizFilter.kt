/*
 * Lists the quiz filter choices, each with the label text shown for it.
 */
package com.example.ui

enum class QuizFilter(val displayName: String) {
    ALL("All Questions"),
    UNSEEN("Unseen"),
    MISSED_ONLY("Missed Only"),
    GOT_IT_ONLY("Got It Only"),
    RECALL_ONLY("Recall Type"),
    VIGNETTE_ONLY("Vignette Type"),
    UNANSWERED_ONLY("Unanswered Only"),
    SESSION_RESULTS("Last Session Only")
}
