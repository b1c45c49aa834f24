/*
 * Plain holder of five aggregate counts: materials, questions, unseen, missed and got-it.
 */
package com.example.data

data class GlobalStats(
    val totalMaterials: Int,
    val totalQuestions: Int,
    val totalUnseen: Int,
    val totalMissed: Int,
    val totalGotIt: Int
)
