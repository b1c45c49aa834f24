/*
 * Scores one checklist item, with a maximum of 2 points unless another maximum is given.
 */
package com.example.data

data class OsceItemScore(
    val item: String,
    val scoreObtained: Int,
    val maxScore: Int = 2,
    val feedback: String
)
