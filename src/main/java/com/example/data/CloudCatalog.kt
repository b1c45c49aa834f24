package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * 클라우드 매니페스트:
 *   { "schema_version": ..., "generated_at": "...", "subjects": [...], "admin_enabled": ... }
 */
@JsonClass(generateAdapter = true)
data class CloudCatalog(
    @Json(name = "schema_version") val schemaVersion: Int,
    @Json(name = "generated_at") val generatedAt: String,
    val subjects: List<CloudSubject>,
    // "admin_enabled" 키가 생략되면 false 로 디코딩된다.
    @Json(name = "admin_enabled") val adminEnabled: Boolean? = false,
)
