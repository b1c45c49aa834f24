package com.example.data

import androidx.room.Entity
import java.util.UUID

// 题库富媒体：题内配图
@Entity(tableName = "core_question_images", primaryKeys = ["materialName", "questionId", "id"])
data class CoreQuestionImage(
    val materialName: String,
    val questionId: Int,
    val id: String = UUID.randomUUID().toString(),
    val imageUrl: String,
    val displayOrder: Int = 0,
    val caption: String = ""
)
