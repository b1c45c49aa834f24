package com.example.rag.semantic

/**
 * Builds the [RelatedQuestionRanker.Query] for the Related Questions view from the
 * selected material's own sections (headings/topics). Pure stdlib.
 *
 * Matching rule: an entry is relevant to a piece of text when at least one of its tags
 * is *entirely* contained in that text's tokens — never partial substring/stem matching.
 * Tags too common in the pool (above [MAX_TAG_SHARE] of entries, with a floor of three)
 * or too generic to discriminate ("pharmacology", "disease", …) are ignored entirely —
 * only specific sub-topic tags imprint the profile. The profile vector is the normalized
 * sum of a whole-material matched-set centroid plus one per-section centroid, so both the
 * material's theme and its specific sections pull related questions toward them.
 */
object MaterialProfileBuilder {

    private const val MAX_SECTIONS = 80
    private const val MAX_TAG_SHARE = 0.05
    const val MIN_MATCHES = 2

    // Meaningless headings/tags that must not imprint the profile.
    private val HEADING_STOPWORDS = setOf(
        "the", "and", "for", "with", "from", "are", "was", "were", "this", "that", "these", "those",
        "which", "what", "who", "its", "into", "her", "his", "their", "has", "have", "had", "not",
        "after", "before", "during", "about", "including", "include", "other", "others",
        "part", "chapter", "notes", "note", "lecture", "manual", "review", "comprehensive",
        "complete", "tutorial", "mbbs", "final", "year", "introduction", "definition",
        "definitions", "overview", "general", "principles", "basic", "types", "classification",
        "features", "approach", "case", "clinical", "management", "treatment", "diagnosis",
        "investigation", "investigations", "evaluation", "assessment", "use", "uses", "common",
        "some", "level", "based", "methods", "method", "measures", "ensure", "detailed",
        "list", "context", "patient", "student", "students", "medical", "study", "master",
        "combined", "history", "examination",
    )

    // Single-token tags too generic to discriminate within a medical corpus.
    private val GENERIC_TAGS = setOf(
        "age", "sex", "gender", "morbidity", "mortality", "incidence", "prevalence", "risk",
        "prognosis", "complication", "complications", "epidemiology", "pathology", "pathophysiology",
        "physiology", "anatomy", "pharmacology", "surgery", "medicine", "pediatric",
        "paediatric", "adult", "child", "children", "infant", "neonate", "pregnancy", "woman",
        "women", "male", "female", "health", "disease", "syndrome", "infection", "therapy",
        "drug", "drugs", "screening", "prevention", "education",
    )

    /**
     * Tags and texts go through the same tokenizer, so stopword removal and plural folding apply
     * equally to both sides.
     */
    fun tokens(text: String): List<String> = text.lowercase()
        .split(Regex("[^a-z0-9]+"))
        .filter { it.length >= 3 && it !in HEADING_STOPWORDS }
        // Light plural fold so "ulcers" in a heading meets the tag "ulcer".
        .map { if (it.length > 4 && it.endsWith("s") && !it.endsWith("ss")) it.dropLast(1) else it }

    /**
     * @param title material name; @param sections its headings/topic phrases (unbounded is
     * fine — they are capped and deduplicated); @param pool pool entry ids; @param tagsOf
     * provides each entry's tags. Returns null when nothing usable is found.
     */
    fun build(
        index: VectorIndex,
        title: String,
        sections: List<String>,
        pool: List<Int>,
        tagsOf: (Int) -> List<String>,
    ): RelatedQuestionRanker.Query? {
        if (pool.isEmpty()) return null
        // Untagged entries can never match, and are also left out of the pool size that the share
        // ceiling is based on.
        val entryTags: Map<Int, List<String>> = pool
            .associateWith { tagsOf(it) }
            .filterValues { it.isNotEmpty() }
        if (entryTags.isEmpty()) return null

        // Specific tags only: too-common and too-generic tags are ignored outright.
        val tagDf = HashMap<String, Int>()
        // toSet() makes a tag repeated within one entry count once toward its entry frequency.
        for (tags in entryTags.values) for (t in tags.toSet()) tagDf.merge(t, 1) { a, b -> a + b }
        // The share ceiling has a floor of three, so small pools are not over-pruned. With 200
        // tagged entries a tag may appear in up to 10 of them; with 40 entries the share gives 2,
        // so the floor of 3 applies.
        val dfCeiling = maxOf(3.0, entryTags.size * MAX_TAG_SHARE)
        val usable: HashMap<String, List<String>> = HashMap()
        for ((tag, df) in tagDf) {
            if (df > dfCeiling) continue
            val toks = tokens(tag)
            if (toks.isEmpty()) continue
            // Only single-token tags are checked for length and genericness. A multi-token tag
            // such as "drug resistance" stays usable even though it contains a generic word.
            if (toks.size == 1 && (toks[0].length < 4 || toks[0] in GENERIC_TAGS)) continue
            usable[tag] = toks
        }
        if (usable.isEmpty()) return null

        // Whole-material profile: the matched set of the material's title.
        val docMatched = buildMatches(entryTags, usable, title)
        // A single matched entry is too thin to represent the theme, so fewer than MIN_MATCHES
        // gives no centroid.
        val docCentroid = if (docMatched.size >= MIN_MATCHES) index.centroid(docMatched) else null

        // Per-section matched sets — only matched entries form each section's influence.
        val generalSections =
            sections.asSequence().map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(MAX_SECTIONS).toList()
        val generalCentroids: List<FloatArray> = generalSections.mapNotNull { section ->
            val matched = buildMatches(entryTags, usable, section)
            if (matched.size >= MIN_MATCHES) index.centroid(matched) else null
        }

        val centroids: List<FloatArray> = buildList {
            docCentroid?.let { add(it) }
            addAll(generalCentroids)
        }
        if (centroids.isEmpty()) return null

        val sum = FloatArray(index.dimension)
        for (c in centroids) for (i in sum.indices) sum[i] += c[i]
        val avg = VectorIndex.normalize(sum) ?: return null

        // Only the section centroids are passed on separately. The title centroid exists only
        // inside the summed vector.
        return RelatedQuestionRanker.Query(avg, generalCentroids, title)
    }

    private fun buildMatches(
        entryTags: Map<Int, List<String>>,
        usable: HashMap<String, List<String>>,
        text: String,
    ): List<Int> {
        val textTokens = tokens(text).toSet()
        if (textTokens.isEmpty()) return emptyList()
        return entryTags.filterValues { tags ->
            tags.any { tag ->
                val toks = usable[tag] ?: return@any false
                // Every token of the tag must appear in the text, in any order. A partial overlap
                // does not count.
                toks.all { it in textTokens }
            }
        }.keys.toList()
    }
}
