package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * 클라우드에서 받을 수 있는 한 과목 항목:
 *
 *     { "id": "...", "name": "...", "version": 0,
 *       "file_name": "...", "url": "...", "size_bytes": 0,
 *       "checksum_sha256": "...", "released_at": "...",
 *       "published": false }
 *
 * "published" 가 생략되면 false 로 디코딩된다.
 */
@JsonClass(generateAdapter = true)
data class CloudCategory(
    val id: String,
    val name: String,
    val version: Int,
    @Json(name = "file_name") val fileName: String,
    val url: String,
    @Json(name = "size_bytes") val sizeBytes: Long,
    @Json(name = "checksum_sha256") val checksumSha256: String,
    @Json(name = "released_at") val releasedAt: String,
    val published: Boolean = false,
)
