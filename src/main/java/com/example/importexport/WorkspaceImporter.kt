package com.example.importexport

/**
 * Parses without saving anything; callers act on the returned preview.
 */
interface WorkspaceImporter {
    /**
     * Parses the file bytes into study materials, questions and flashcards,
     * and returns an ImportPreviewResult.
     */
    fun previewImport(bytes: ByteArray, filename: String): ImportPreviewResult
}
