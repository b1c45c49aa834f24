/*
 * Builds a sparse weighted term vector from text. The text is normalized, then expanded into
 * n-grams up to maxN. Each term the corpus index has seen gets a TF-IDF weight, and only the topK
 * heaviest terms are kept.
 */
package com.example.rag

object TermSalienceExtractor {
    fun extractQueryVector(
        queryOrMaterialText: String,
        corpusIndex: CorpusIndex,
        maxN: Int = 3,
        topK: Int = 30,
    ): Map<String, Double> {
        val tokens = Tokenizer.normalize(queryOrMaterialText)
        val terms = Tokenizer.ngrams(tokens, maxN)
        if (terms.isEmpty()) return emptyMap()
        val termFreq = HashMap<String, Int>()
        for (t in terms) {
            termFreq[t] = (termFreq[t] ?: 0) + 1
        }
        val docLen = tokens.size.coerceAtLeast(1)
        // TF-IDF weight for every term the corpus knows about
        val scored = termFreq.entries
            .filter { (term, _) -> corpusIndex.docFrequency(term) > 0 }
            .associate { (term, tf) ->
                val idf = corpusIndex.idf(term)
                // The count is divided by the token count, not the n-gram count, so a term seen
                // twice among 10 tokens gets 0.2, then times its idf.
                val tfNorm = tf.toDouble() / docLen
                term to (idf * tfNorm)
            }
        // The returned map keeps the terms in descending weight order.
        return scored.entries.sortedByDescending { it.value }.take(topK).associate { it.key to it.value }
    }
}
