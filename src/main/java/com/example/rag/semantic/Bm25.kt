package com.example.rag.semantic

import kotlin.math.ln

/**
 * A deliberately small Okapi BM25 scorer.
 *
 * It is corpus-relative: scoring a query needs the whole [documents] list to
 * compute document frequencies and the average length.
 */
internal object Bm25 {

    private const val K1 = 1.2
    private const val B = 0.75

    /**
     * Scores each document against [queryTerms]. The result is aligned index
     * for index with [documents]; a document sharing no terms scores 0.0.
     */
    fun score(queryTerms: List<String>, documents: List<String>): DoubleArray {
        val out = DoubleArray(documents.size)
        if (queryTerms.isEmpty() || documents.isEmpty()) return out

        val docTokens = documents.map { doc ->
            val tokens = Tokenizer.tokens(doc)
            // Also index adjacent token pairs so a two-word query term can
            // match a phrase directly.
            val termFreq = HashMap<String, Int>()
            tokens.forEach { t -> termFreq.merge(t, 1) { a, b -> a + b } }
            tokens.windowed(2) { "${it[0]} ${it[1]}" }
                .forEach { bg -> termFreq.merge(bg, 1) { a, b -> a + b } }
            Pair(termFreq, tokens.size)
        }
        // The average length counts only single tokens, not the added word pairs.
        val avgLen = docTokens.sumOf { it.second }.toDouble() / documents.size
        val n = documents.size.toDouble()

        for (term in queryTerms) {
            val df = docTokens.count { it.first.containsKey(term) }
            if (df == 0) continue
            // The +1.0 keeps idf positive even when most documents contain the term; with n=4 and
            // df=4, idf = ln(0.5/4.5 + 1) ≈ 0.105.
            val idf = ln((n - df + 0.5) / (df + 0.5) + 1.0)
            docTokens.forEachIndexed { i, (termFreq, docLen) ->
                val tf = termFreq[term] ?: return@forEachIndexed
                // The floor of 1.0 avoids dividing by zero when every document has no tokens.
                val norm = K1 * (1.0 - B + B * docLen / avgLen.coerceAtLeast(1.0))
                out[i] += tf * idf * (K1 + 1.0) / (tf + norm)
            }
        }
        return out
    }
}
