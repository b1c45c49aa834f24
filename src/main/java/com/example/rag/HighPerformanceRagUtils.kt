package com.example.rag

import java.util.PriorityQueue

object HighPerformanceRagUtils {
    
    /**
     * Dot product of two equal-length vectors using an unrolled loop.
     * Returns 0.0 when the lengths differ or the vectors are empty.
     */
    fun vectorizedDotProduct(a: FloatArray, b: FloatArray): Double {
        val len = a.size
        if (len != b.size || len == 0) return 0.0
        
        var dot = 0.0
        var i = 0
        
        // Loop Unrolling by factor of 4
        val unrollLimit = len - (len % 4)
        while (i < unrollLimit) {
            // Each product is taken in Float and only widened for the running Double sum.
            dot += (a[i] * b[i]).toDouble() +
                   (a[i+1] * b[i+1]).toDouble() +
                   (a[i+2] * b[i+2]).toDouble() +
                   (a[i+3] * b[i+3]).toDouble()
            i += 4
        }
        
        // Scalar residual loop
        while (i < len) {
            dot += (a[i] * b[i]).toDouble()
            i++
        }
        return dot
    }

    /**
     * Cosine similarity with an unrolled loop computing the dot product and vector norms
     * in a single pass.
     */
    fun fastCosineSimilarity(a: FloatArray, b: FloatArray): Double {
        val len = a.size
        if (len != b.size || len == 0) return 0.0
        
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        var i = 0
        
        // Single Pass Loop Unrolling by factor of 4
        val unrollLimit = len - (len % 4)
        while (i < unrollLimit) {
            val a0 = a[i].toDouble()
            val b0 = b[i].toDouble()
            val a1 = a[i+1].toDouble()
            val b1 = b[i+1].toDouble()
            val a2 = a[i+2].toDouble()
            val b2 = b[i+2].toDouble()
            val a3 = a[i+3].toDouble()
            val b3 = b[i+3].toDouble()
            
            dot += a0 * b0 + a1 * b1 + a2 * b2 + a3 * b3
            na += a0 * a0 + a1 * a1 + a2 * a2 + a3 * a3
            nb += b0 * b0 + b1 * b1 + b2 * b2 + b3 * b3
            i += 4
        }
        
        while (i < len) {
            val ai = a[i].toDouble()
            val bi = b[i].toDouble()
            dot += ai * bi
            na += ai * ai
            nb += bi * bi
            i++
        }
        
        val denom = kotlin.math.sqrt(na) * kotlin.math.sqrt(nb)
        // An all-zero vector gives denom 0, so this returns 0.0 rather than NaN.
        return if (denom < 1e-9) 0.0 else dot / denom
    }

    /**
     * Top-K selection using a min-heap of at most [k] entries,
     * O(N log K) time and O(K) memory. Results are ordered by descending score.
     */
    fun <T> selectTopK(
        items: Sequence<T>,
        k: Int,
        scoreExtractor: (T) -> Double
    ): List<T> {
        if (k <= 0) return emptyList()
        
        // The head is always the lowest score kept so far, so one peek decides whether a new item
        // gets in.
        val minHeap = PriorityQueue<Pair<Double, T>>(k, compareBy { it.first })
        
        for (item in items) {
            val score = scoreExtractor(item)
            if (minHeap.size < k) {
                minHeap.offer(score to item)
            } else {
                // A strict comparison means a tied score never displaces an item already kept.
                if (score > minHeap.peek()!!.first) {
                    minHeap.poll()
                    minHeap.offer(score to item)
                }
            }
        }
        
        val result = mutableListOf<T>()
        while (minHeap.isNotEmpty()) {
            result.add(minHeap.poll()!!.second)
        }
        // Polling drains lowest first, so reversing gives descending order. Fewer than k items
        // come back in full.
        result.reverse()
        return result
    }
}
