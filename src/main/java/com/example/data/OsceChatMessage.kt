/*
 * Holds one chat entry, whose timestamp defaults to its creation time in epoch milliseconds.
 */
package com.example.data

data class OsceChatMessage(
    val sender: String,
    val text: String,
    val timestamp: Long = System.currentTimeMillis()
)
