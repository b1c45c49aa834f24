/*
 * Immutable record describing one batch item: its Uri, display name, byte size and optional MIME
 * type.
 */
package com.example.batch

import android.net.Uri

data class BatchItemDescriptor(
    val uri: Uri,
    val displayName: String,
    val sizeBytes: Long,
    val mimeType: String?
)
