/*
 * Pairs a record id with only its chunk text, leaving out vector fields.
 */
package com.example.rag

data class EmbeddingTextRow(val id: String, val chunkText: String)
