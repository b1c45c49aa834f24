package com.example.rag

import kotlin.math.abs
import kotlin.math.min

/**
 * Finding the knee of a curve, two independent ways, and trusting the result more when they agree.
 *
 * After ranking N items by relevance to a query, this sorted list of scores drops off in shape.
 * Real data almost always has the same shape: a few high scores (genuinely relevant), then a
 * plateau of near-identical lower scores (increasingly-unrelated noise). The "knee"/elbow of that
 * curve is the natural place to cut — but "where exactly" won't have a single agreed-upon
 * definition, so we use two measurements (max distance below a straight chord, and a second-
 * difference spike) that look for the same shape. If they disagree badly, we report that through
 * a different method and confidence rather than silently picking one.
 *
 * Edge cases this handles explicitly rather than assuming away:
 *  - 0 candidates (nothing retrieved at all)
 *  - 1 candidate (nothing to compare against)
 *  - 2 candidates (a "knee" is undefinable; just check whether the second is plausibly related
 *    to the first at all — if not, keep only one)
 *  - a perfectly flat ranked list (no signal to cut with — keep everything rather than guess)
 *  - a knee too shallow to stand out from the noise (measured as the deviation from a straight
 *    chord between the top and bottom scores — keep everything rather than guess)
 */
object AdaptiveKneeDetector {

    data class Result(
        /** Number of candidates to keep, starting from the top of the ranked list. */
        val cutoff: Int,
        /** How much this cutoff can be trusted; see [detect] for how each path sets it. */
        val confidence: Double,
        /** Which fallback path (if any) was needed, for diagnostics/UI. */
        val method: String
    )

    private const val EPSILON = 1e-9

    /**
     * @param scoresDesc candidate scores, already sorted high-to-low, one per candidate.
     * @param sensitivity scales the minimum normalized "knee depth" required to call a real knee
     *  at all (1/N is the base — a gap smaller than one item's worth of deviation is treated as
     *  noise). Higher values require a deeper knee before cutting.
     */
    fun detect(scoresDesc: List<Double>, sensitivity: Double = 1.0): Result {
        val n = scoresDesc.size
        if (n == 0) return Result(cutoff = 0, confidence = 1.0, method = "empty")
        if (n == 1) return Result(cutoff = 1, confidence = 1.0, method = "single-candidate")

        // Assumes descending order; on an ascending list this goes negative and takes the flat
        // path below. It runs before the N=2 branch, so two equal scores count as flat, not as
        // both significant.
        val rangeScore = scoresDesc.first() - scoresDesc.last()
        if (rangeScore < EPSILON) {
            // Edge case: literally no spread at all — keep everything, there's no signal here.
            return Result(cutoff = n, confidence = 0.0, method = "flat-no-signal")
        }

        if (n == 2) {
            // Edge case: N=2, nothing to fit a knee to — just check whether the second candidate
            // is plausibly related to the first at all.
            val threshold = scoresDesc[0] * 0.5
            return if (scoresDesc[1] >= threshold) {
                Result(cutoff = 2, confidence = 1.0, method = "two-point-both-significant")
            } else {
                Result(cutoff = 1, confidence = 1.0, method = "two-point-second-is-noise")
            }
        }

        // Normalize both axes to 0..1 so neither raw score magnitude nor list length biases the
        // geometry — only the shape of the drop matters.
        val xNorm = DoubleArray(n) { it.toDouble() / (n - 1) }
        // The top score maps to 1 and the bottom to 0, so the chord below always runs from (0,1)
        // to (1,0).
        val yNorm = DoubleArray(n) { (scoresDesc[it] - scoresDesc.last()) / rangeScore }

        // Estimator 1: max vertical distance below the straight chord between the first and
        // last point — measures how far off "perfectly straight/boring" each point is at its own
        // position, not how high above the bottom it sits.
        val yEnd = yNorm[n - 1]
        val y0 = yNorm[0]
        var maxChordDistance = -1.0
        var chordCutIndex = 0
        for (i in 0 until n) {
            val lineY = y0 + (yEnd - y0) * xNorm[i]
            val distance = lineY - yNorm[i] // positive = this point dips below the chord
            // Strict comparison keeps the earliest index on ties. Both endpoints sit on the chord
            // at distance 0, so the maximum is never negative.
            if (distance > maxChordDistance) {
                maxChordDistance = distance
                chordCutIndex = i
            }
        }

        // Estimator 2: second-difference spike on the raw (unnormalized) scores — finds where the
        // rate of slope-change itself is largest, i.e. where the "drop" gives way to a sustained
        // plateau, independent of what the overall range happens to be.
        var maxCurvature = -1.0
        var curvatureCutIndex = 0
        // N is at least 3 here, so at least one interior point is examined; this index only feeds
        // the agreement check, never the cutoff itself.
        for (i in 1 until n - 1) {
            val secondDiff = scoresDesc[i - 1] - 2 * scoresDesc[i] + scoresDesc[i + 1]
            if (secondDiff > maxCurvature) {
                maxCurvature = secondDiff
                curvatureCutIndex = i
            }
        }

        // Edge case: knee too shallow to trust either estimator meaningfully at all — a gap this
        // small is within the noise floor for a list this length, so keep everything rather
        // than guess which noise item to drop first.
        val depthThreshold = (1.0 / n) * sensitivity
        if (maxChordDistance < depthThreshold) {
            return Result(cutoff = n, confidence = maxChordDistance, method = "no-significant-elbow")
        }

        // Worked case: scores 1.0, 0.2, 0.1, 0.0 give chord distances 0, 0.467, 0.233, 0 and
        // second differences 0.7, 0.0. Both pick index 1, so the cutoff is 1 with confidence
        // min(1, 0.934).
        val agreement = abs(chordCutIndex - curvatureCutIndex) <= 1
        // The knee index becomes a count, so the knee point itself is dropped; the floor keeps at
        // least one candidate on both remaining paths.
        val cutIndex = chordCutIndex.coerceAtLeast(1)
        if (agreement) {
            // Confidence is just how clearly the shared estimate stood above the noise floor.
            val confidence = min(1.0, maxChordDistance * 2.0)
            return Result(cutoff = cutIndex, confidence = confidence, method = "chord+curvature-agree")
        }

        // Edge case: the two estimators point at the knee in different places — prefer the more
        // geometrically-anchored method (chord distance, which looks at the whole curve's shape
        // rather than just two neighboring points' slope change) and report the raw chord distance
        // as confidence instead of the doubled agreement value.
        return Result(cutoff = cutIndex, confidence = maxChordDistance, method = "chord-distance-primary")
    }
}
