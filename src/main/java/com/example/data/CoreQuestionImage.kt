package com.example.data

import java.util.UUID

// 题库富媒体：题内配图
data class CoreQuestionImage(
    val materialName: String,
    val questionId: Int,
    val id: String = UUID.randomUUID().toString(),
    val imageUrl: String,
    val displayOrder: Int = 0,
    val caption: String = ""
)
