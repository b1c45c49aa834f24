/*
 * Immutable value holding a material name, its subject and an isPastQuestion flag, compared by all
 * three fields.
 */
package com.example.ui

data class BundleItem(val materialName: String, val subject: String, val isPastQuestion: Boolean)
