/*
 * Counts term statistics over a document list once, in build, then answers read-only lookups:
 * per-document term counts and lengths, document frequencies and a smoothed IDF. Terms are n-grams
 * up to maxN, but lengths count only normalized tokens. Every list is indexed by input position.
 */
package com.example.rag

import kotlin.math.ln

class CorpusIndex private constructor(
    val docIds: List<String>,
    private val docTermFreqs: List<Map<String, Int>>,
    private val docFreq: Map<String, Int>,
    private val docLengths: List<Int>,
    val avgDocLength: Double,
    val n: Int
) {

    /** Smoothed Robertson-IDF: ln( (N - n_t + 0.5) / (n_t + 0.5) + 1 ). */
    fun idf(term: String): Double {
        val nt = docFreq[term] ?: 0
        // With n=10 and nt=2 this is ln(8.5/2.5+1) = ln 4.4 ≈ 1.48, and an unseen term gives ln 22
        // ≈ 3.09. The +1 keeps the result positive even when nt=n.
        return ln((n - nt + 0.5) / (nt + 0.5) + 1.0)
    }

    fun termFreqInDoc(docIndex: Int, term: String): Int = docTermFreqs[docIndex][term] ?: 0

    fun docLength(docIndex: Int): Int = docLengths[docIndex]

    fun docFrequency(term: String): Int = docFreq[term] ?: 0

    companion object {
        /**
         * Build the corpus statistics from a `RetrievableDoc` list.
         * `maxN` is passed to the tokenizer's n-gram generation; term
         * frequencies are counted over all emitted n-grams.
         */
        fun build(docs: List<RetrievableDoc>, maxN: Int = 3): CorpusIndex {
            val termFreqsPerDoc = ArrayList<Map<String, Int>>(docs.size)
            val df = HashMap<String, Int>()
            val lengths = ArrayList<Int>(docs.size)
            for (doc in docs) {
                val tokens = Tokenizer.normalize(doc.text)
                val terms = Tokenizer.ngrams(tokens, maxN)
                val tf = HashMap<String, Int>()
                for (t in terms) tf[t] = (tf[t] ?: 0) + 1
                termFreqsPerDoc.add(tf)
                // Floored at 1, so an empty text never has a zero length.
                lengths.add(tokens.size.coerceAtLeast(1))
                // Adds each term once per document, however often it repeats.
                for (uniqueTerm in tf.keys) df[uniqueTerm] = (df[uniqueTerm] ?: 0) + 1
            }
            // An empty list gives 0.0 instead of NaN.
            val avgLen = if (lengths.isEmpty()) 0.0 else lengths.average()
            return CorpusIndex(
                docIds = docs.map { it.id },
                docTermFreqs = termFreqsPerDoc,
                docFreq = df,
                docLengths = lengths,
                avgDocLength = avgLen,
                n = docs.size
            )
        }
    }
}
