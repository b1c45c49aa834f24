package com.example.rag

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

object VectorMath {
    /** Cosine similarity; 0.0 for vectors of different length, empty or all-zero. */
    fun cosine(a: FloatArray, b: FloatArray): Double = HighPerformanceRagUtils.fastCosineSimilarity(a, b)
}

/** True for a missing or empty vector; false proves it present, as the stdlib's forms do. */
@OptIn(ExperimentalContracts::class)
fun FloatArray?.isNullOrEmpty(): Boolean {
    contract { returns(false) implies (this@isNullOrEmpty != null) }
    return this == null || this.isEmpty()
}
