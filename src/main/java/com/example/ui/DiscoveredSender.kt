/*
 * Immutable record of one sender's ip and deviceName plus the quizName, subject and isPastQuestion
 * it reports.
 */
package com.example.ui

data class DiscoveredSender(val ip: String, val deviceName: String, val quizName: String, val subject: String, val isPastQuestion: Boolean)
