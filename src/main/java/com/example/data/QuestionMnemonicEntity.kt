/*
 * Room row holding one mnemonic text per question within a material, keyed by both together, with
 * an isCore flag and a creation time that defaults to the current milliseconds.
 */
package com.example.data

import androidx.room.Entity

@Entity(tableName = "question_mnemonics", primaryKeys = ["materialName", "questionId"])
data class QuestionMnemonicEntity(
    val materialName: String,
    val questionId: Int,
    val mnemonicText: String,
    val isCore: Boolean,
    val generatedAt: Long = System.currentTimeMillis()
)
