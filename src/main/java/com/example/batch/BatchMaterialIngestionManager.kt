/*
 * Finds study files in a user-chosen document tree and imports them one at a time into a subject
 * workspace. scanFolderTree returns descriptors that executeBatchIngestion consumes. Each item is
 * converted to a PDF, registered with the repository, optionally parsed for answered questions,
 * indexed into the retrieval engine and optionally uploaded to Drive. Progress goes to one
 * StateFlow that ingestion sets at start, after each item and at the end, and that resetProgress
 * returns to defaults.
 */
package com.example.batch

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import com.example.data.QuizRepository
import com.example.data.WorkspaceDocConverter
import com.example.data.WorkspaceQuestion
import com.example.rag.PreAnsweredExamParser
import com.example.rag.RagPipelineEngine
import com.example.sync.GoogleDriveSyncManager
import com.example.sync.uploadWorkspacePdfToDrive
import java.util.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The Drive collaborators are optional; uploads run only when both the sync manager and the token
 * provider are given.
 */
class BatchMaterialIngestionManager(
    private val context: Context,
    private val repository: QuizRepository,
    private val ragEngine: RagPipelineEngine,
    private val googleDriveSyncManager: GoogleDriveSyncManager? = null,
    private val getDriveToken: (suspend () -> String?)? = null,
    private val onTriggerDebouncedDriveSync: (() -> Unit)? = null
) {
    companion object {
        private const val TAG = "BatchMaterialIngestion"
        /**
         * Matched against the lowercased text after the last dot, so "Notes.PDF" passes and a name
         * with no dot yields "" and is skipped.
         */
        val SUPPORTED_EXTENSIONS = setOf("pdf", "docx", "pptx", "txt")
    }

    private val _progress = MutableStateFlow(BatchProgressState())
    val progress: StateFlow<BatchProgressState> = _progress.asStateFlow()

    /**
     * Walks a document tree breadth-first on the IO dispatcher and collects
     * descriptors for the files with a supported extension.
     */
    suspend fun scanFolderTree(treeUri: Uri): List<BatchItemDescriptor> = withContext(Dispatchers.IO) {
        val resultList = mutableListOf<BatchItemDescriptor>()
        
        // The queue holds child-listing URIs rather than document URIs, starting with the listing
        // of the tree's root document.
        val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
        val rootChildrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, rootDocId)
        
        val queue = ArrayDeque<Uri>()
        queue.add(rootChildrenUri)

        while (queue.isNotEmpty()) {
            // Taking from the front while subfolders are appended at the back makes the walk
            // breadth-first.
            val currentDirUri = queue.removeFirst()
            // The try wraps one directory, so a failed query logs and skips that folder while the
            // rest of the queue is still walked.
            try {
                val cursor = context.contentResolver.query(
                    currentDirUri,
                    arrayOf(
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_SIZE
                    ),
                    null, null, null
                )

                // query can return null, which skips this directory; use closes the cursor even if
                // reading throws.
                cursor?.use { c ->
                    val idCol = c.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                    val nameCol = c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                    val mimeCol = c.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
                    val sizeCol = c.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE)

                    while (c.moveToNext()) {
                        val docId = c.getString(idCol)
                        // A missing display name becomes "", which has no extension and is never
                        // collected.
                        val name = c.getString(nameCol) ?: ""
                        val mime = c.getString(mimeCol)
                        // Size falls back to 0 when the provider does not expose the size column.
                        val size = if (sizeCol != -1) c.getLong(sizeCol) else 0L

                        if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                            // Child listings are built from the same tree URI, so the access
                            // granted on the tree covers nested folders.
                            val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
                            queue.add(childUri)
                        } else {
                            val ext = name.substringAfterLast('.', "").lowercase()
                            if (ext in SUPPORTED_EXTENSIONS) {
                                // Files get a document URI, not a children URI, so they can be
                                // opened later for conversion.
                                val fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
                                resultList.add(
                                    BatchItemDescriptor(
                                        uri = fileUri,
                                        displayName = name,
                                        sizeBytes = size,
                                        mimeType = mime
                                    )
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error listing files in directory tree", e)
            }
        }

        return@withContext resultList
    }

    /**
     * Executes batch ingestion using a bounded producer-consumer Channel pipeline.
     */
    suspend fun executeBatchIngestion(
        items: List<BatchItemDescriptor>,
        subjectName: String,
        isPastQuestionDeck: Boolean,
        apiKey: String = ""
    ): Int = withContext(Dispatchers.IO) {
        // An empty list returns before progress is touched, so any earlier state stays visible.
        if (items.isEmpty()) return@withContext 0

        _progress.value = BatchProgressState(
            isRunning = true,
            totalFiles = items.size,
            processedFiles = 0,
            failedFiles = 0,
            statusMessage = "Starting batch ingestion of ${items.size} materials..."
        )

        var successCount = 0
        var failureCount = 0

        val channel = Channel<BatchItemDescriptor>(capacity = 4) // Bounded queue

        // Producer coroutine suspends when the queue is full (back-pressure)
        val producerJob = launch {
            items.forEach { item ->
                channel.send(item)
            }
            // Closing the channel is what ends the consumer's for loop once the buffered items are
            // drained.
            channel.close()
        }

        // Consumer process
        for (item in channel) {
            // The shown position counts both outcomes, e.g. after 2 successes and 1 failure in a
            // batch of 10 it reads (4/10).
            _progress.value = _progress.value.copy(
                currentFileName = item.displayName,
                statusMessage = "Processing (${successCount + failureCount + 1}/${items.size}): ${item.displayName}"
            )

            try {
                // Convert the source document to a workspace PDF
                val workingSubjectId = subjectName.lowercase().replace(" ", "_")
                val cleanedDisplayName = item.displayName.substringBeforeLast(".")
                // Example: "Week 1 - Notes.docx" becomes "week 1 - notes", then "week_1___notes";
                // a name whose characters are all replaced and trimmed away falls back to a
                // timestamped name.
                val safeFileBaseName = cleanedDisplayName
                    .lowercase()
                    .replace(Regex("[^a-z0-9_]"), "_")
                    .trim('_')
                    .ifEmpty { "study_${System.currentTimeMillis()}" }

                val convertResult = WorkspaceDocConverter.processAndConvertToPdf(
                    context = context,
                    uri = item.uri,
                    destSubjectId = workingSubjectId,
                    targetSlug = safeFileBaseName
                )

                // A failed conversion counts as a failure without throwing, and nothing is
                // registered for the item.
                if (!convertResult.success || convertResult.pdfFile == null) {
                    failureCount++
                } else {
                    // Format display title nicely
                    val displayTitle = item.displayName
                        .substringBeforeLast(".")
                        .removeSuffix(".pdf")
                        .removeSuffix(".PDF")
                        .replace("_", " ")
                        .replace("-", " ")
                        .split(" ")
                        .filter { it.isNotBlank() }
                        .joinToString(" ") { it.lowercase().replaceFirstChar { ch -> ch.uppercase() } }
                        .ifEmpty { "Study Material" }

                    // A case-insensitive substring test on the file name, applied only inside
                    // past-question decks.
                    val isPreAnswered = isPastQuestionDeck &&
                        (item.displayName.contains("key", ignoreCase = true) ||
                            item.displayName.contains("ans", ignoreCase = true))

                    var extractedQuestions: List<WorkspaceQuestion> = emptyList()
                    if (isPreAnswered) {
                        // Only pre-answered files are parsed; all other items carry no questions.
                        val parseResult = PreAnsweredExamParser.parse(convertResult.extractedText, displayTitle)
                        extractedQuestions = parseResult.questions
                    }

                    // Register the material
                    repository.createWorkspaceMaterial(
                        materialName = displayTitle,
                        subject = subjectName,
                        isPastQuestion = isPastQuestionDeck,
                        studyText = convertResult.extractedText,
                        quizFileName = safeFileBaseName
                    )

                    // Store the parsed questions and collect them for indexing
                    val createdQuestions = mutableListOf<WorkspaceQuestion>()
                    // Each parsed question is copied with materialName set to the display title,
                    // stored, and kept for indexing.
                    extractedQuestions.forEach { question ->
                        val wq = WorkspaceQuestion(
                            materialName = displayTitle,
                            id = question.id,
                            type = question.type,
                            question = question.question,
                            optionA = question.optionA,
                            optionB = question.optionB,
                            optionC = question.optionC,
                            optionD = question.optionD,
                            optionE = question.optionE,
                            correctOption = question.correctOption,
                            answer = question.answer,
                            explanation = question.explanation
                        )
                        repository.addWorkspaceQuestion(wq)
                        createdQuestions.add(wq)
                    }

                    // Index document into retrieval engine
                    if (convertResult.extractedText.isNotBlank() || createdQuestions.isNotEmpty()) {
                        try {
                            ragEngine.indexWorkspaceMaterial(
                                materialName = displayTitle,
                                studyText = convertResult.extractedText,
                                questions = createdQuestions,
                                apiKey = apiKey,
                                isPastQuestion = isPastQuestionDeck
                            )
                        } catch (e: Exception) {
                            Log.w(TAG, "RAG indexing skipped for $displayTitle: ${e.message}")
                        }
                    }

                    // Upload the PDF to Google Drive
                    if (googleDriveSyncManager != null && getDriveToken != null) {
                        try {
                            val token = getDriveToken()
                            // A null or blank token skips the upload silently; the uploaded name
                            // reuses the safe base name plus ".pdf".
                            if (!token.isNullOrBlank()) {
                                googleDriveSyncManager.uploadWorkspacePdfToDrive(
                                    oauthToken = token,
                                    subjectName = subjectName,
                                    pdfFile = convertResult.pdfFile,
                                    destFileName = "$safeFileBaseName.pdf"
                                )
                            }
                        } catch (e: Exception) {
                            // Upload failures are logged as warnings and do not turn the item into
                            // a failure.
                            Log.w(TAG, "Drive upload notice for $displayTitle: ${e.message}")
                        }
                    }

                    // Success is counted once conversion and registration have finished, whatever
                    // happened to indexing or upload.
                    successCount++
                }
            } catch (e: Exception) {
                // Any exception from conversion, parsing or the repository fails only this item,
                // and the loop moves on.
                Log.e(TAG, "Error ingesting item ${item.displayName}", e)
                failureCount++
            }

            // processedFiles holds successes only, not every handled item.
            _progress.value = _progress.value.copy(
                processedFiles = successCount,
                failedFiles = failureCount
            )
        }

        // The consumer loop ends only after the producer closes the channel, so this join returns
        // once the producer has finished.
        producerJob.join()

        // Trigger the debounced Drive sync once anything was imported
        if (successCount > 0) {
            // The sync callback runs once per batch, not once per item.
            onTriggerDebouncedDriveSync?.invoke()
        }

        // The whole state is replaced rather than copied, so currentFileName returns to its default.
        _progress.value = BatchProgressState(
            isRunning = false,
            totalFiles = items.size,
            processedFiles = successCount,
            failedFiles = failureCount,
            statusMessage = "Completed! $successCount imported successfully, $failureCount failed."
        )

        // Failures are not part of the return value; they are reported only through the final
        // progress state.
        return@withContext successCount
    }

    /**
     * Restores default state, for example to clear a finished summary; it does not stop a batch
     * that is still running.
     */
    fun resetProgress() {
        _progress.value = BatchProgressState()
    }
}
