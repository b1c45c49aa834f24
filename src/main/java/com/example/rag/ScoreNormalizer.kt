/*
 * Min-max rescales scores to 0..1, e.g. [2, 4, 6] becomes [0, 0.5, 1].
 */
package com.example.rag

object ScoreNormalizer {
    fun minMax(scores: List<Double>): List<Double> {
        if (scores.isEmpty()) return scores
        val lo = scores.minOrNull() ?: 0.0
        val hi = scores.maxOrNull() ?: 0.0
        val range = hi - lo
        // Near-equal scores give all zeros rather than dividing by a tiny range.
        return if (range < 1e-9) List(scores.size) { 0.0 }
        else scores.map { (it - lo) / range }
    }
}
