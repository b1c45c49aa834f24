/*
 * Moshi model of one catalog entry; slug and url are required, and a missing source_ext defaults
 * to pdf.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StudyMaterialCatalogItem(
    val slug: String,
    @Json(name = "source_filename") val sourceFilename: String = "",
    @Json(name = "source_ext") val sourceExt: String = "pdf",
    val url: String
)
