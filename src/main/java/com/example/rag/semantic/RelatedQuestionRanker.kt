package com.example.rag.semantic

import java.util.PriorityQueue

/**
 * Ranks related questions for a query.
 *
 * ### How it scores
 *
 * 1. **Similarity.** Each candidate is measured against the whole query vector
 *    and, when there are section vectors, against its best-matching section:
 *    the score is then `0.5 × whole + 0.5 × best-section`.
 *
 * 2. **Score floor.** The background level is the 90th percentile of the
 *    candidates' scores. Each score is placed on the scale from background (0)
 *    to the best score (1); candidates below [KEEP_FROM] on that scale are
 *    dropped, and the rest are put into tiers by the same position.
 *
 * 3. **Lexical nudge.** The kept candidates are re-ranked by BM25, but by at
 *    most [LEXICAL_NUDGE] — similarity decides.
 */
object RelatedQuestionRanker {

    /** Section variants count this much toward a question's similarity. */
    private const val SECTION_WEIGHT = 0.5

    /** How far above the background similarity a question must rise (20 %). */
    const val KEEP_FROM = 0.20

    /**
     * How much of the way from background to top a question must be to count as
     * related rather than only also relevant (30 %).
     */
    const val RELATED_FROM = 0.30

    /**
     * How much of the way from background to top a question must be to count as
     * *most* related rather than merely related (50 %).
     */
    const val MOST_RELATED_FROM = 0.50

    /** Percentile of the candidates' scores taken as the background level. */
    private const val BACKGROUND_PERCENTILE = 0.90

    /** Lexical nudge ceiling — similarity decides (step 3). */
    private const val LEXICAL_NUDGE = 0.003

    /** Candidates kept from the lexical prefilter for exact BM25 scoring. */
    private const val LEXICAL_POOL = 300

    /** Number of texts fetched per page in the lexical-only prefilter. */
    private const val PAGE = 500

    /** Confidence tier of a hit. */
    enum class Tier { MOST_RELATED, RELATED, ALSO_RELEVANT }

    /**
     * @param score ranking key: the similarity nudged by at most [LEXICAL_NUDGE],
     *   or the BM25 score for lexical-only ranking. Not comparable to [similarity].
     * @param similarity the candidate's similarity to the query, or its BM25
     *   score normalized against the best one for lexical-only ranking.
     * @param lexical keyword-only BM25 score.
     * @param tier confidence bucket — see [Tier].
     */
    data class Hit(
        val index: Int,
        val similarity: Float,
        val lexical: Double,
        val score: Double,
        val tier: Tier = Tier.RELATED,
    )

    /**
     * The query's vectors: the whole-text vector, optional section vectors, and
     * the raw text used for lexical scoring.
     */
    class Query(
        val whole: FloatArray,
        val sections: List<FloatArray> = emptyList(),
        val text: String = "",
    )

    /**
     * @param eligible already-resolved embedding indices (caller applies its exclusion policy)
     * @param fetchTexts indices → text; called once, with the kept indices
     */
    suspend fun rank(
        index: VectorIndex,
        query: Query,
        eligible: List<Int>,
        topK: Int,
        fetchTexts: suspend (List<Int>) -> Map<Int, String>,
    ): List<Hit> {
        /**
         * Empty input must stop here, because sims.max() and percentile both throw on an empty
         * array.
         */
        if (eligible.isEmpty()) return emptyList()
        val whole = VectorIndex.normalize(query.whole) ?: return emptyList()
        val sections = query.sections.mapNotNull { VectorIndex.normalize(it) }

        // Each candidate is scored against the whole query; with sections, that
        // score is blended evenly with its best section match.
        val sims = FloatArray(eligible.size)
        for ((k, i) in eligible.withIndex()) {
            val s = index.similarity(i, whole).toDouble().toFloat()
            // Example: whole 0.8 and best section 0.6 give 0.7.
            sims[k] = if (sections.isEmpty()) s
            else (SECTION_WEIGHT * s + SECTION_WEIGHT * sections.fold(-1f) { best, v -> maxOf(best, index.similarity(i, v)) })
                .toDouble().toFloat()
        }

        // Background level: the 90th percentile of the scores.
        val background = percentile(sims, BACKGROUND_PERCENTILE)

        // Keep what rises far enough above the background — see [KEEP_FROM].
        val top = sims.max()
        /**
         * Example: background 0.60, top 0.80, range 0.20; a score of 0.64 sits at 0.2 and is kept,
         * while 0.70 sits at 0.5 and is most related. Scores below background get negative
         * positions.
         */
        val range = top - background

        // Where a score falls between background (0) and top (1); when the
        // scores are flat, only the top score counts as 1.
        fun position(s: Float): Double =
            if (range <= 1e-6f) (if (s >= top) 1.0 else 0.0) else (s - background).toDouble() / range

        /**
         * The topK cap applies before any text is fetched; a negative topK makes take throw.
         */
        val kept = sims.indices
            .filter { position(sims[it]) >= KEEP_FROM }
            .sortedByDescending { sims[it] }
            .take(topK)
        if (kept.isEmpty()) return emptyList()

        // Only the kept candidates need BM25 scores, so only their texts are fetched.
        val keptTexts = fetchTexts(kept.map { eligible[it] })
        val qTerms = Tokenizer.queryTerms(query.text)
        /**
         * A kept index with no fetched text is scored as an empty string; bm25[k] lines up with
         * kept[k].
         */
        val bm25 = Bm25.score(qTerms, kept.map { keptTexts[eligible[it]].orEmpty() })
        /**
         * When every BM25 score is zero or below, dividing by 1.0 avoids division by zero. The
         * best match gains the full 0.003, and half the best BM25 gains 0.0015.
         */
        val maxB = bm25.maxOrNull()?.takeIf { it > 0.0 } ?: 1.0
        return kept.mapIndexed { k, i ->
            Hit(eligible[i], sims[i], bm25[k],
                score = sims[i] + bm25[k] * LEXICAL_NUDGE / maxB, tier = tierOf(position(sims[i])))
        }.sortedWith(compareBy<Hit> { it.tier.ordinal }.thenByDescending { it.score })
    }

    /**
     * BM25-only ranking for when no query vector is available. A prefilter over
     * pages of [PAGE] texts keeps the [LEXICAL_POOL] candidates matching the most
     * query terms (as unigrams or adjacent bigrams); those are then scored with
     * [Bm25.score], normalized against the pool's best score and kept from
     * [KEEP_FROM]. Produces the same [Hit] shape as [rank].
     */
    suspend fun rankLexicalOnly(
        queryText: String,
        eligible: List<Int>,
        topK: Int,
        fetchTexts: suspend (List<Int>) -> Map<Int, String>,
    ): List<Hit> {
        val terms = Tokenizer.queryTerms(queryText)
        if (terms.isEmpty() || eligible.isEmpty()) return emptyList()

        // Pass 1: cheap prefilter over text pages (distinct unigrams and bigrams
        // matching a query term), keep only the top pool.
        val termSet = terms.toSet()
        // This is a min-heap on match count, so poll drops the weakest and the heap keeps the
        // LEXICAL_POOL best; ties fall out in no set order.
        val pool = PriorityQueue<Pair<Int, Int>>(compareBy { it.second })
        for (page in eligible.chunked(PAGE)) {
            val texts = fetchTexts(page)
            for (i in page) {
                val toks = Tokenizer.tokens(texts[i].orEmpty())
                // A bigram matches only a query term written exactly as "a b" with a single space.
                val grams = toks + toks.zipWithNext { a, b -> "$a $b" }
                // Distinct grams are counted once each, so a repeated word cannot raise the count.
                val tf = grams.toSet().count { it in termSet }
                if (tf > 0) { pool.add(i to tf); if (pool.size > LEXICAL_POOL) pool.poll() }
            }
        }
        if (pool.isEmpty()) return emptyList()

        // Pass 2: exact BM25 over the pool only, normalized against the pool's own max.
        val cand = pool.map { it.first }
        val texts2 = fetchTexts(cand)
        val scores = Bm25.score(terms, cand.map { texts2[it].orEmpty() })
        // Unlike rank, a pool with no positive BM25 score returns nothing.
        val mx = scores.maxOrNull()?.takeIf { it > 0.0 } ?: return emptyList()
        val norm = scores.map { it / mx }
        // The pool's best always normalizes to 1.0 and lands in MOST_RELATED.
        return norm.indices.filter { norm[it] >= KEEP_FROM }.map { k ->
            Hit(cand[k], similarity = norm[k].toFloat(), lexical = scores[k],
                score = scores[k], tier = tierOf(norm[k]))
        }.sortedByDescending { it.score }.take(topK)
    }

    /**
     * Tier for a position on the background-to-top scale (or a normalized BM25
     * score): most related from [MOST_RELATED_FROM], related from [RELATED_FROM],
     * otherwise also relevant.
     */
    private fun tierOf(norm: Double): Tier = when {
        // Thresholds are checked from highest down, so this order matters.
        norm >= MOST_RELATED_FROM -> Tier.MOST_RELATED
        norm >= RELATED_FROM -> Tier.RELATED
        else -> Tier.ALSO_RELEVANT
    }

    /**
     * The [q] quantile of [values] — the sorted value at index
     * `floor((n − 1) · q)`. [q] = 0 is the minimum, [q] = 1 the maximum. An
     * empty input throws.
     */
    private fun percentile(values: FloatArray, q: Double): Float {
        // Sorting a copy keeps sims in candidate order, since later steps index it by position in
        // eligible.
        val sorted = values.copyOf()
        sorted.sort()
        // For 10 scores at q = 0.9 this is floor(8.1) = 8, the second highest; a single score
        // gives index 0, so background equals top and only the flat-scale branch applies.
        val k = ((sorted.size - 1) * q).toInt().coerceIn(0, sorted.size - 1)
        return sorted[k]
    }
}
