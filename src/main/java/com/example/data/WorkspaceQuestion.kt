/*
 * Defines a Room entity for one multiple-choice question in the workspace_questions table, keyed
 * by material name plus numeric id, so the same id can recur under different materials. Tags are
 * stored as a JSON string, and a computed property parses that string again on every read.
 */
package com.example.data

import org.json.JSONArray
import androidx.room.Entity

@Entity(tableName = "workspace_questions", primaryKeys = ["materialName", "id"])
data class WorkspaceQuestion(
    val materialName: String,
    val id: Int,
    val workspaceId: String = "user_vault_personal",
    val type: String = "recall",
    val sourceSection: String = "",
    val question: String,
    val optionA: String,
    val optionB: String,
    val optionC: String = "",
    val optionD: String = "",
    val optionE: String? = null,
    val optionF: String? = null,
    val correctOption: String,
    val answer: String,
    val explanation: String = "",
    val tagsJson: String = "[]",
    val difficulty: String = "foundational",
    val isReview: Boolean = false,
    val studyStatus: String = "unseen",
    val lastSelectedOption: String? = null,
    val timesAttempted: Int = 0,
    val timesCorrect: Int = 0,
    val lastModifiedAt: Long = System.currentTimeMillis()
) {
    // Trimmed, lowercased tags from tagsJson; malformed JSON yields an empty list
    val tags: List<String>
        get() = try {
            // Skips building a JSONArray in the common empty case.
            if (tagsJson.isBlank() || tagsJson == "[]") emptyList()
            else {
                val arr = JSONArray(tagsJson)
                val list = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    // Missing or non-string entries come back as text or blanks, and blanks are
                    // then dropped; for example, [" Bio ", ""] yields ["bio"].
                    val t = arr.optString(i, "").trim().lowercase()
                    if (t.isNotBlank()) list.add(t)
                }
                list
            }
        } catch (e: Exception) {
            emptyList()
        }
}
