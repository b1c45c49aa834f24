/*
 * One sender found at an IP; exam-server fields default to false and null.
 */
package com.example.sync

data class DiscoveredSender(
    val ip: String, 
    val deviceName: String, 
    val quizName: String, 
    val subject: String, 
    val isPastQuestion: Boolean,
    val isExamServer: Boolean = false,
    val examId: String? = null
)
