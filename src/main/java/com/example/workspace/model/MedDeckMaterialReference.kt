package com.example.workspace.model

/**
 * Describes one source document in a manifest, with its page and chunk counts, optional Drive
 * location and checksum.
 */
data class MedDeckMaterialReference(
    val id: String,
    val title: String,
    val subject: String,
    val pageCount: Int,
    val chunkCount: Int,
    val googleDriveWebUrl: String? = null,
    val googleDriveFileId: String? = null,
    val checksumMd5: String? = null,
    val isSelfContainedText: Boolean = true
)
