/*
 * Describes a checklist with its patient persona prompt and items. Raw text defaults to empty and
 * isCustom defaults to false.
 */
package com.example.data

data class OsceChecklist(
    val id: String,
    val title: String,
    val subject: String,
    val chiefComplaint: String,
    val patientPersonaPrompt: String,
    val checklistItems: List<String>,
    val rawTextContent: String = "",
    val isCustom: Boolean = false
)
