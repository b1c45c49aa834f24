/*
 * Holds the id, grouping fields and stored vector text, without the chunk text.
 */
package com.example.rag

data class EmbeddingVectorRow(val id: String, val materialName: String, val questionId: Int?, val embeddingValues: String)
