package com.example.sync

/** Outcome of submitting an attempt to the hub. */
sealed class HubSubmitOutcome {
    /** The server graded the attempt; [alreadySubmitted] marks an attempt that had been submitted before. */
    data class Graded(
        val correct: Int,
        val total: Int,
        val scorePercentage: Double,
        val alreadySubmitted: Boolean
    ) : HubSubmitOutcome()

    /** The server rejected the attempt with an error [code] and [message]. */
    data class Rejected(val code: String, val message: String) : HubSubmitOutcome()

    /** The hub could not be reached. */
    object Unreachable : HubSubmitOutcome()
}
