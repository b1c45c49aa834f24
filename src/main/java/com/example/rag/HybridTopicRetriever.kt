/*
 * Ranks candidate documents against a query text by blending lexical BM25 relevance with dense
 * cosine similarity, then trims the ranked list where the fused score curve bends. Each candidate
 * is scored by position in one pass. Raw BM25 scores are min-max normalized over all candidates.
 * Cosine scores are normalized only over candidates that have an embedding. The two are fused per
 * document, and the call returns nothing when neither signal is strong enough. Otherwise the top
 * 50 by fused score go to knee detection. The rank maps only annotate the results and do not
 * affect the fused score.
 */
package com.example.rag

import kotlinx.coroutines.coroutineScope

/**
 * Hybrid retriever: Okapi BM25 (IDF-weighted) combined with dense cosine similarity
 * as a weighted sum of normalized scores, with adaptive knee-curve cutoff.
 */
class HybridTopicRetriever(
    private val embeddingProvider: EmbeddingProvider? = null,
    private val bm25Weight: Double = 0.5,
    private val denseWeight: Double = 0.5,
    private val kneeSensitivity: Double = 1.0,
    private val maxNgram: Int = 3,
) {
    suspend fun findRelated(
        queryOrMaterialText: String,
        queryEmbedding: FloatArray? = null,
        candidates: List<RetrievableDoc>,
    ): List<ScoredCandidate> = coroutineScope {
        // An empty candidate list or blank text returns an empty list before any index is built.
        if (candidates.isEmpty() || queryOrMaterialText.isBlank()) return@coroutineScope emptyList()

        // Step 1: BM25 (IDF-weighted lexical scoring)
        val corpus = CorpusIndex.build(candidates, maxNgram)
        val queryVector = TermSalienceExtractor.extractQueryVector(queryOrMaterialText, corpus, maxNgram)
        val bm25 = Bm25Scorer(corpus)
        // Every per-candidate list here is indexed by the candidate's position, so later steps can
        // line scores up by index i.
        val bm25Scores = candidates.indices.map { bm25.score(queryVector, it) }
        val bm25Normalized = ScoreNormalizer.minMax(bm25Scores)
        val bm25Order = candidates.indices.sortedByDescending { bm25Scores[it] }
        // Ranks are keyed by document id; sortedByDescending is stable, so tied BM25 scores keep
        // their input order.
        val bm25Ranks = ReciprocalRankFusion.toRankMap(bm25Order.map { candidates[it].id })

        // A caller-supplied embedding takes precedence, and the provider is called only when none
        // is passed; with neither, every dense score stays null.
        val matEmb = queryEmbedding ?: embeddingProvider?.embed(queryOrMaterialText)
        val denseScores: List<Double?> = if (matEmb == null) {
            candidates.map { null }
        } else {
            // Documents without an embedding (null or empty) get no dense score
            candidates.map { doc ->
                if (doc.embedding.isNullOrEmpty()) {
                    null
                } else {
                    VectorMath.cosine(matEmb, doc.embedding)
                }
            }
        }
        val denseAvailable = denseScores.any { it != null }
        // Only candidates that have a cosine score are normalized, so a missing embedding neither
        // counts as zero nor shifts the min and max.
        val denseNormalized: Map<String, Double> = if (!denseAvailable) emptyMap() else {
            val present = candidates.indices.filter { denseScores[it] != null }
            val scores = present.map { denseScores[it]!! }
            val norm = ScoreNormalizer.minMax(scores)
            present.zip(norm).associate { (i, s) -> candidates[i].id to s }
        }
        val denseRanks: Map<String, Int>? = if (!denseAvailable) null else {
            ReciprocalRankFusion.toRankMap(
                candidates.indices.filter { denseScores[it] != null }
                    .sortedByDescending { denseScores[it] }
                    .map { candidates[it].id },
            )
        }

        // True when at least one candidate has a raw BM25 score above zero.
        val hasLexicalSignal = bm25Scores.any { it > 0.0 }
        val fusedScoresRaw = candidates.indices.map { i ->
            val id = candidates[i].id
            val dense = denseNormalized[id]
            val bm25S = bm25Normalized[i]
            // Without a dense score or any lexical signal, the single available signal is used:
            // dense if present, otherwise normalized BM25. Otherwise the weighted sum is divided
            // by the total weight. For example, weights 2 and 1 with bm25S 0.8 and dense 0.4 give
            // (1.6 + 0.4) / 3 ≈ 0.667.
            if (dense == null || !hasLexicalSignal) {
                if (dense != null) dense else bm25S
            } else {
                // フュージョンスコアの正規化
                val totalWeight = bm25Weight + denseWeight
                (bm25Weight * bm25S + denseWeight * dense) / totalWeight
            }
        }

        // Step 5: Build scored tuples
        val scored = candidates.indices.map { i ->
            val doc = candidates[i]
            // A document missing from the BM25 rank map gets Int.MAX_VALUE, and denseRank is null
            // whenever no dense ranking exists.
            ScoredCandidate(
                doc = doc,
                bm25Score = bm25Scores[i],
                denseScore = denseScores[i],
                fusedScore = fusedScoresRaw[i],
                bm25Rank = bm25Ranks[doc.id] ?: Int.MAX_VALUE,
                denseRank = denseRanks?.get(doc.id),
            )
        }

        val maxBm25 = bm25Scores.maxOrNull() ?: 0.0
        val maxDense = denseScores.filterNotNull().maxOrNull() ?: 0.0
        // Both checks use raw scores. If no document has a positive BM25 score and the best cosine
        // is 0.2, the result is empty; a best cosine of 0.3 lets scoring continue.
        if (maxBm25 <= 0.0 && maxDense < 0.25) {
            return@coroutineScope emptyList()
        }

        // Step 6: Sort descending and take top candidates for knee detection
        val topCandidates =
            HighPerformanceRagUtils.selectTopK(scored.asSequence(), 50) { it.fusedScore }

        val fusedCurve = topCandidates.map { it.fusedScore }
        val knee = AdaptiveKneeDetector.detect(fusedCurve, kneeSensitivity)
        // The result holds at most the 50 selected candidates, cut at the detected knee.
        topCandidates.take(knee.cutoff)
    }
}
