/*
 * Moshi model for one study material: snake_case JSON keys map to camelCase fields, and only
 * materialName and questions lack defaults, so the other fields may be absent.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MaterialJson(
    @Json(name = "material_name") val materialName: String,
    @Json(name = "coverage_sections") val coverageSections: List<String> = emptyList(),
    @Json(name = "section_tags") val sectionTags: List<String> = emptyList(),
    val skipped: String = "",
    @Json(name = "study_material") val studyMaterial: String? = null,
    val questions: List<QuestionJson>
)
