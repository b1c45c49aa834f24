/*
 * Saves one flashcard built from the given text and then pushes it to Google Drive. invoke trims
 * the front and back text and stores the card through the coordinator's repository. It then
 * fetches a Drive token, syncs that subject's flashcards at once and schedules a debounced sync.
 * Only after all of that does it call onSuccess.
 */
package com.example.ui.coordinator

import com.example.data.Flashcard
import com.example.sync.syncSubjectFlashcardsDirectly
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveFlashcardCoroutine(
    private val cardId: String?,
    private val subjectName: String,
    private val frontText: String,
    private val backText: String,
    private val tagsJson: String,
    private val coordinator: WorkspaceCoordinator,
    private val onSuccess: () -> Unit
) {
    suspend operator fun invoke() {
        // createdAt and lastModifiedAt share this timestamp.
        val now = System.currentTimeMillis()
        // A null cardId gets a fresh random UUID string, which makes a new card; a non-null id is
        // reused as given.
        val finalId = cardId ?: UUID.randomUUID().toString()
        val card = Flashcard(
            id = finalId,
            deckName = subjectName,
            frontText = frontText.trim(),
            backText = backText.trim(),
            tagsJson = tagsJson,
            createdAt = now,
            lastModifiedAt = now
        )
        
        // 1. Save the card locally
        coordinator.repository.insertFlashcard(card)
        
        // 2. Perform an immediate direct subject-file sync; a failed token lookup syncs without a token
        val token = try {
            coordinator.identityCoordinator.authManager.getOrRefreshDriveToken()
        } catch (e: Exception) {
            null
        }
        coordinator.googleDriveSyncManager.syncSubjectFlashcardsDirectly(subjectName, token)
        
        // 3. Schedule background debounced sync
        coordinator.scheduleDebouncedDriveSync()
        
        // onSuccess is called on the main dispatcher. If the insert or the direct sync throws, the
        // exception leaves invoke and onSuccess is never called.
        withContext(Dispatchers.Main) {
            onSuccess()
        }
    }
}
