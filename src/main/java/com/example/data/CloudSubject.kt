/*
 * Holds a subject's id, name, order number and list of CloudCategory entries.
 */
package com.example.data

import com.squareup.moshi.JsonClass

/**
 * Moshi's generated adapter throws unless all four fields appear non-null in the JSON.
 */
@JsonClass(generateAdapter = true)
public data class CloudSubject(
    val id: String,
    val name: String,
    val order: Int,
    val categories: List<CloudCategory>,
)
