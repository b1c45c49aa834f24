/*
 * Room entity attaching ordered, captioned image URLs to a question by material name and question
 * id; the random UUID id lets one question have several images.
 */
package com.example.data

import androidx.room.Entity
import java.util.UUID

@Entity(tableName = "workspace_question_images", primaryKeys = ["materialName", "questionId", "id"])
data class WorkspaceQuestionImage(
    val materialName: String,
    val questionId: Int,
    val id: String = UUID.randomUUID().toString(),
    val imageUrl: String,
    val displayOrder: Int = 0,
    val caption: String = ""
)
