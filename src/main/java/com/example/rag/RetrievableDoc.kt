package com.example.rag

/**
 * One candidate for [HybridTopicRetriever]: its text is scored by BM25, and its embedding, when
 * present and non-empty, by cosine similarity.
 */
data class RetrievableDoc(val id: String, val text: String, val embedding: FloatArray? = null)
