/*
 * Turns raw text into lowercase content tokens and builds contiguous n-grams from them. The output
 * of normalize is what ngrams expects.
 */
package com.example.rag

import kotlin.collections.hashSetOf

object Tokenizer {
    private val STOP_WORDS: Set<String> = hashSetOf(
        "a", "an", "the", "and", "or", "but", "if", "then", "so",
        "of", "in", "on", "at", "to", "for", "with", "without", "by", "from", "as",
        "is", "are", "was", "were", "be", "been", "being", "this", "that", "these", "those",
        "it", "its", "into", "which", "what", "when", "where", "who", "whom", "how", "why",
        "not", "no", "nor", "do", "does", "did", "doing", "have", "has", "had", "having",
        "can", "could", "shall", "should", "will", "would", "may", "might", "must",
        "than", "also", "such", "each", "most", "other", "some", "any", "all", "both",
        "only", "own", "same", "above", "below", "up", "down", "out", "off",
        "again", "further", "once", "there", "here", "about", "against",
        "between", "during", "before", "after", "under", "over",
    )

    fun normalize(raw: String): List<String> {
        val lower = raw.lowercase()
        // Everything except ASCII letters, digits, whitespace and hyphens becomes a space, so
        // "don't" splits into "don" and "t", and accented letters also break words.
        val clean = lower.replace(Regex("[^a-z0-9\\s-]"), " ")
        // Stop words and single-character tokens are dropped, while hyphenated words stay as one
        // token.
        return clean.split(Regex("\\s+"))
            .filter { it.isNotBlank() && it !in STOP_WORDS && it.length > 1 }
    }

    fun ngrams(tokens: List<String>, maxN: Int = 3): List<String> {
        val out = ArrayList<String>(tokens.size * maxN)
        for (n in 1..maxN) {
            if (tokens.size < n) continue
            // For example, 4 tokens with maxN 3 give 4 unigrams, 3 bigrams and 2 trigrams, in that
            // order.
            for (i in 0..tokens.size - n) {
                out.add(tokens.subList(i, i + n).joinToString(" "))
            }
        }
        return out
    }
}
