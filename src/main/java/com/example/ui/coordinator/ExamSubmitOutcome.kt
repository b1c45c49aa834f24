package com.example.ui.coordinator

import com.example.classexam.ExamResult

/**
 * A when over these three cases needs no else branch, so adding a case forces exhaustive callers
 * to handle it.
 */
sealed class ExamSubmitOutcome {
    /** Submission was graded. */
    data class Graded(val result: ExamResult, val alreadySubmitted: Boolean) : ExamSubmitOutcome()
    /** Submission was queued; the token is meant to be shown as a QR code. */
    data class Queued(val qrToken: String) : ExamSubmitOutcome()
    /** Submission was rejected with a message. */
    data class Rejected(val message: String) : ExamSubmitOutcome()
}
