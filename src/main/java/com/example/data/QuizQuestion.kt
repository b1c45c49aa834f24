/*
 * Stores one quiz question for a material as a Room row, with four required and two optional
 * answer options plus per-question study progress and attempt counters. Tags are kept as a JSON
 * array string and parsed on demand, while display accessors pass the stored stem and option texts
 * through shared cleaning helpers.
 */
package com.example.data

import org.json.JSONArray
import androidx.room.Entity

/**
 * Rows are keyed by materialName and id together, so an id may repeat across materials but not
 * within one.
 */
@Entity(tableName = "quiz_questions", primaryKeys = ["materialName", "id"])
data class QuizQuestion(
    val materialName: String,
    val id: Int,
    val type: String,
    val sourceSection: String,
    val question: String,
    val optionA: String,
    val optionB: String,
    val optionC: String,
    val optionD: String,
    val optionE: String? = null,
    val optionF: String? = null,
    val correctOption: String,
    val answer: String,
    val explanation: String,
    val tagsJson: String = "[]",
    val difficulty: String = "foundational",
    val isReview: Boolean = false,
    val studyStatus: String = "unseen",
    val lastSelectedOption: String? = null,
    val timesAttempted: Int = 0,
    val timesCorrect: Int = 0,
    val lastModifiedAt: Long = System.currentTimeMillis()
) {
    fun getTags(): List<String> {
        if (tagsJson.isNullOrBlank() || tagsJson == "[]") return emptyList()
        return try {
            val json = JSONArray(tagsJson)
            val list = mutableListOf<String>()
            for (j in 0 until json.length()) {
                // Tags are trimmed and lowercased and blank entries dropped, so [" Math ", ""]
                // yields [math].
                val tag = json.optString(j, "").trim().lowercase()
                if (tag.isNotBlank()) list.add(tag)
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Recomputed from question and type on every read; nothing is cached.
     */
    val displayStem: String
        get() = cleanQuestionStem(question, type)

    fun getCleanOptionA(): String = cleanOptionText(optionA, "A")
    fun getCleanOptionB(): String = cleanOptionText(optionB, "B")
    fun getCleanOptionC(): String = cleanOptionText(optionC, "C")
    fun getCleanOptionD(): String = cleanOptionText(optionD, "D")
    /**
     * Returns null when option E is absent, so a question shows four to six options.
     */
    fun getCleanOptionE(): String? = optionE?.let { cleanOptionText(it, "E") }
    fun getCleanOptionF(): String? = optionF?.let { cleanOptionText(it, "F") }
}
