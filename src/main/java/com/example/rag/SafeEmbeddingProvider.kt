package com.example.rag

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

class SafeEmbeddingProvider(
    private val delegate: EmbeddingProvider,
    private val timeoutMs: Long = 2000L,
) : EmbeddingProvider {
    // Yields null when the delegate times out or fails.
    override suspend fun embed(text: String): FloatArray? {
        return try {
            // Both a timeout and any exception other than cancellation thrown by the delegate come back as null.
            withTimeoutOrNull(timeoutMs) { delegate.embed(text) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
    }
}
