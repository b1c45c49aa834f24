/*
 * Declares one suspending call that turns text into a float vector, or null.
 */
package com.example.rag

interface EmbeddingProvider {
    suspend fun embed(text: String): FloatArray?
}
