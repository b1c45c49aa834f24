/*
 * Unless supplied, each message gets a random UUID id and its creation time in epoch milliseconds.
 */
package com.example.ui

import java.util.UUID

data class SupportChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val isUser: Boolean,
    val timestamp: Long = System.currentTimeMillis()
)
