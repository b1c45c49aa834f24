/*
 * Immutable chat entry; isUser separates the user's messages from replies.
 */
package com.example.ui

import java.util.UUID

data class AiChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val isUser: Boolean,
    val text: String,
    val timestamp: Long = System.currentTimeMillis()
)
