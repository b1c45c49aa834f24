package com.example.rag

/**
 * Okapi BM25, the term/keyword half of hybrid retrieval.
 *
 * BM25 scores each document (chunk) against a query, term by term:
 *  - TF saturation: the third occurrence of a term should add less value than the first, but more
 *    than the fifth — k1 controls how quickly additional occurrences stop mattering.
 *  - Length normalization: a term appearing 3 times in a 500-word chunk is a stronger signal than
 *    3 times in a 5000-word chunk — b and avgDocLength control how aggressively this dilutes long
 *    documents relative to the corpus average.
 *  - IDF: rare terms dominate, terms that appear almost everywhere weigh little.
 *  - Query-term weighting: each query term's contribution is scaled by its weight in [score]'s
 *    queryTerms map.
 *
 * k1=1.5, b=0.75: standard Okapi defaults.
 */
class Bm25Scorer(
    private val index: CorpusIndex,
    private val k1: Double = 1.5,
    private val b: Double = 0.75
) {
    fun score(queryTerms: Map<String, Double>, docIndex: Int): Double {
        var score = 0.0
        val docLength = index.docLength(docIndex)
        // The floor prevents division by zero when the average length is zero.
        val avgDocLength = index.avgDocLength.coerceAtLeast(1e-6)

        for ((term, queryWeight) in queryTerms) {
            val tf = index.termFreqInDoc(docIndex, term)
            // A zero count would contribute nothing, so the idf lookup is skipped.
            if (tf == 0) continue

            val idf = index.idf(term)
            val numerator = tf.toDouble() * (k1 + 1.0)
            val denominator = tf + k1 * (1.0 - b + b * (docLength / avgDocLength))
            // Example: tf=3 in an average-length chunk gives 7.5 / 4.5 ≈ 1.67; as tf grows the
            // ratio approaches k1+1 = 2.5.
            score += queryWeight * idf * (numerator / denominator)
        }
        return score
    }
}
