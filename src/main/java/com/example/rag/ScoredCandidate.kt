/*
 * Pairs a document with its BM25, optional dense and fused scores and ranks.
 */
package com.example.rag

data class ScoredCandidate(
    val doc: RetrievableDoc,
    val bm25Score: Double,
    val denseScore: Double?,
    val fusedScore: Double,
    val bm25Rank: Int,
    val denseRank: Int?,
)
