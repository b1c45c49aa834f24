/*
 * Question record mapped by Moshi, where snake_case JSON keys map to camelCase properties and
 * properties with defaults may be absent.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The generated adapter needs id, question, options, correct_option and answer in the JSON.
 */
@JsonClass(generateAdapter = true)
data class QuestionJson(
    val id: Int,
    val type: String = "recall",
    @Json(name = "source_section") val sourceSection: String = "",
    val question: String,
    val options: List<String>,
    @Json(name = "correct_option") val correctOption: String,
    val answer: String,
    val explanation: String = "",
    val tags: List<String> = emptyList(),
    val difficulty: String = "foundational",
    val review: Boolean = false
)
