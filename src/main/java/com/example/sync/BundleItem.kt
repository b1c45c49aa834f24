/*
 * Pairs a material name with its subject and a past-question flag.
 */
package com.example.sync

data class BundleItem(
    val materialName: String,
    val subject: String,
    val isPastQuestion: Boolean
)
