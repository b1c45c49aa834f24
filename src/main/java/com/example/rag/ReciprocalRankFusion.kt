package com.example.rag

object ReciprocalRankFusion {
    /** 1-based rank of each id in [orderedIds]; an id listed twice keeps its first rank. */
    fun toRankMap(orderedIds: List<String>): Map<String, Int> {
        val ranks = HashMap<String, Int>(orderedIds.size)
        orderedIds.forEachIndexed { i, id -> ranks.putIfAbsent(id, i + 1) }
        return ranks
    }
}
