package com.example.rag.semantic

/** A hand-crafted tokenizer: lowercase, alphanumeric words, stop-word removal. */
object Tokenizer {

    /**
     * Matching runs before de-pluralising, so plural forms such as "options" must be listed
     * separately.
     */
    private val STOPWORDS = setOf(
        "a", "an", "the", "and", "or", "of", "in", "on", "at", "to", "for", "with", "by", "from",
        "is", "are", "was", "were", "be", "been", "this", "that", "these", "those", "which", "what",
        "who", "whom", "whose", "most", "likely", "following", "true", "false", "except", "all",
        "following:", "as", "it", "its", "into", "her", "his", "their", "she", "he", "they", "has",
        "have", "had", "not", "no", "yes", "after", "before", "during", "about", "best", "next",
        "step", "management", "patient", "year", "years", "old", "presents", "options", "option",
        "answer", "explanation", "question",
    )

    /** Meaningful tokens: >= 3 chars, not a stop word, de-pluralised slightly. */
    fun tokens(text: String): List<String> =
        text.lowercase()
            .split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 3 && it !in STOPWORDS }
            .map { token -> if (token.length > 4 && token.endsWith("s") && !token.endsWith("ss")) token.dropLast(1) else token }

    /** The meaningful tokens plus every adjacent token pair, without duplicates. */
    fun queryTerms(text: String): List<String> {
        // Tokens arrive lowercased, stop-word-free and de-pluralised, e.g. "kidney stones" gives
        // "kidney", "stone".
        val toks = tokens(text)
        // Pairs join tokens left after filtering, so "pain in the chest" yields "pain chest".
        val bigrams = toks.zipWithNext { a, b -> "$a $b" }
        // Unigrams come before bigrams, and distinct keeps the first occurrence.
        return (toks + bigrams).distinct()
    }
}
