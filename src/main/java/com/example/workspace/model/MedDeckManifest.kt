/*
 * Describes an exported workspace deck and checks it against fixed size limits before export.
 * validateForExport runs its checks in order: total item count, then media size, then sample
 * previews. It returns the first failure as an IllegalArgumentException wrapped in a Result, or
 * success if all checks pass.
 */
package com.example.workspace.model

data class MedDeckManifest(
    val formatVersion: Int = 1,
    val workspaceId: String,
    val title: String,
    val description: String,
    val authorId: String,
    val authorName: String,
    val authorBio: String? = null,
    val tier: WorkspaceTier,
    val version: Int = 1,
    val questionCount: Int,
    val flashcardCount: Int,
    val documentCount: Int,
    val samplePreviewQuestionIds: List<String> = emptyList(),
    val materials: List<MedDeckMaterialReference> = emptyList(),
    val totalMediaSizeBytes: Long = 0L,
    val hmacSignature: String? = null,
    val exportedAtEpoch: Long = System.currentTimeMillis()
) {
    companion object {
        const val MAX_MEDIA_SIZE_BYTES: Long = 25L * 1024L * 1024L // 25MB hard limit
        const val MAX_QUESTIONS_PER_DECK: Int = 1500
        const val REQUIRED_SAMPLE_PREVIEWS: Int = 5
    }

    fun validateForExport(): Result<Unit> {
        // Questions and flashcards share one cap, so 1000 + 600 = 1600 fails while a total of
        // exactly 1500 passes.
        if (questionCount + flashcardCount > MAX_QUESTIONS_PER_DECK) {
            return Result.failure(IllegalArgumentException("Workspace exceeds limit of $MAX_QUESTIONS_PER_DECK items. Please segment into Volume 1 and Volume 2."))
        }
        if (totalMediaSizeBytes > MAX_MEDIA_SIZE_BYTES) {
            // Integer division floors the shown size, so 30,000,000 bytes is reported as 28MB.
            return Result.failure(IllegalArgumentException("Media exceeds 25MB limit (${totalMediaSizeBytes / (1024 * 1024)}MB). Please compress images."))
        }
        // The cap shrinks for small decks: 3 questions need only 3 previews.
        val minPreviewsNeeded = minOf(REQUIRED_SAMPLE_PREVIEWS, questionCount)
        // FREE decks and decks without questions skip this check, and flashcards never count
        // toward it.
        if (tier != WorkspaceTier.FREE && questionCount > 0 && samplePreviewQuestionIds.size < minPreviewsNeeded) {
            return Result.failure(IllegalArgumentException("Marketplace workspaces must include at least $minPreviewsNeeded sample preview question(s)."))
        }
        return Result.success(Unit)
    }
}
