/*
 * Defines a Room entity for workspace study material, keyed by material name so names must be
 * unique across every workspace. It implements LibraryItem so it can be listed with items from
 * other sources. Section tags are kept as a JSON array string and parsed on each call to
 * getSectionTags.
 */
package com.example.data

import org.json.JSONArray
import androidx.room.Entity

/**
 * Study material stored in a workspace.
 */
@Entity(tableName = "workspace_materials", primaryKeys = ["materialName"])
data class WorkspaceMaterial(
    override val materialName: String,
    val workspaceId: String = "user_vault_personal",

    override val subject: String = "General Medicine",
    override val isPastQuestion: Boolean = false,
    override val coverageSectionsJson: String = "[]",
    override val skipped: String = "",
    override val isPriority: Boolean = false,

    // Study progress
    override val lastPassAccuracy: Float? = null,
    override val lastStudiedDate: Long? = null,
    override val totalAttempts: Int = 0,
    override val correctAttempts: Int = 0,
    
    override val studyText: String = "",
    override val quizFileName: String? = null,
    override val pdfLastOpened: Long? = null,
    
    val sectionTagsJson: String = "[]", // Multiple section categorization
    val isFullCoverage: Boolean = false,
    val processedChunkIndex: Int = 0, // Indexing checkpoint
    val totalChunks: Int = 0,
    val lastUsedPromptStrategy: Int = 0,
    
    // Modification tracking for Drive sync
    val createdAt: Long = System.currentTimeMillis(),
    val lastModifiedAt: Long = System.currentTimeMillis(),
    val driveSyncStatus: String = "PENDING"
) : LibraryItem {
    /**
     * Every instance reports WORKSPACE, whatever its workspaceId.
     */
    override val source: LibrarySource
        get() = LibrarySource.WORKSPACE

    // Trimmed, lowercased, non-blank tags; empty when the JSON is missing or invalid
    fun getSectionTags(): List<String> {
        return try {
            // Skips the JSON parser for blank text and for the default empty array.
            if (sectionTagsJson.isBlank() || sectionTagsJson == "[]") {
                emptyList()
            } else {
                val array = JSONArray(sectionTagsJson)
                val list = mutableListOf<String>()
                for (i in 0 until array.length()) {
                    // Normalizes each entry, so " Cardio " becomes "cardio" and tags compare
                    // case-insensitively.
                    val tag = array.optString(i, "").trim().lowercase()
                    if (tag.isNotBlank()) list.add(tag)
                }
                list
            }
        } catch (e: Exception) {
            // Text that is not a JSON array, such as a bare word, lands here instead of throwing
            // to the caller.
            emptyList()
        }
    }
}
