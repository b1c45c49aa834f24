/*
 * Moshi model of a subject's material catalog, mapping snake_case JSON keys to properties.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only subject_id is required; missing fields default to empty or zero.
 */
@JsonClass(generateAdapter = true)
data class StudyMaterialCatalog(
    @Json(name = "subject_id") val subjectId: String,
    @Json(name = "generated_at_utc") val generatedAtUtc: String = "",
    @Json(name = "base_url") val baseUrl: String = "",
    @Json(name = "material_count") val materialCount: Int = 0,
    val materials: List<StudyMaterialCatalogItem> = emptyList()
)
