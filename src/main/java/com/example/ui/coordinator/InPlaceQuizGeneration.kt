/*
 * Runs one generation step for a single workspace material and records its progress. It settles on
 * the study text and an optional base64 PDF, then picks the chunk to work on. When strategy mode 2
 * is selected it adds sample past questions to the prompt, and it asks the RAG engine for a draft.
 * New questions are de-duplicated, stored and indexed, and the material row is saved with its new
 * chunk index and section tags. Progress, errors and the result are published through the
 * coordinator's observable values, and the in-progress flag is cleared however the run ends.
 */
package com.example.ui.coordinator

import com.example.data.PdfTextExtractor
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import com.example.data.toWorkspaceQuestion
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

/**
 * Holds the material being processed and the coordinator whose state it reads and updates. userKey
 * is passed only as the chunk generator's apiKey; the search and indexing calls use the
 * coordinator's effective key instead.
 */
internal class InPlaceQuizGeneration(
    private val mat: WorkspaceMaterial,
    private val coordinator: RagQuizGenCoordinator,
    private val userKey: String
) {
    /**
     * The whole body sits in one try, so any failure other than cancellation ends as a message in
     * genErrorMessage rather than a thrown exception.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // Extract study text or check if PDF exists locally
            var effectiveText = mat.studyText.trim()
            var targetPdf = coordinator.getLocalPdfFile(mat.subject, mat.quizFileName ?: mat.materialName)
            if (!targetPdf.exists()) {
                targetPdf = coordinator.getLocalPdfFile(mat.subject, mat.materialName)
            }
            
            var pdfBase64: String? = null
            // Only files of at most 10 * 1024 * 1024 = 10,485,760 bytes are read into memory.
            // NO_WRAP yields one line without line breaks. If encoding fails, the error is logged
            // and pdfBase64 stays null.
            if (targetPdf.exists() && targetPdf.length() <= 10 * 1024 * 1024) {
                try {
                    pdfBase64 = android.util.Base64.encodeToString(targetPdf.readBytes(), android.util.Base64.NO_WRAP)
                } catch (e: Throwable) {
                    android.util.Log.w("RagQuizGenCoordinator", "Could not encode PDF to base64", e)
                }
            }
            // Used only when no local file was encoded, and only if the coordinator's held PDF
            // matches this material's title or the study text carries the direct-attachment
            // marker.
            if (pdfBase64 == null && coordinator.ragPdfBase64.value != null && (coordinator.ragMaterialTitle.value == mat.materialName || mat.studyText.contains("PDF document attached directly"))) {
                pdfBase64 = coordinator.ragPdfBase64.value
            }

            // Extraction runs when the stored text is blank or starts with the "PDF Study
            // Material:" header. A blank extraction result leaves the existing text in place.
            if (effectiveText.isBlank() || effectiveText.startsWith("PDF Study Material:")) {
                if (targetPdf.exists()) {
                    try {
                        coordinator.genProgressMessage.value = "Extracting text from PDF document..."
                        val extracted = PdfTextExtractor.extractTextFromFile(coordinator.application, targetPdf)
                        if (extracted.isNotBlank()) {
                            effectiveText = extracted
                        }
                    } catch (e: Throwable) {
                        android.util.Log.w("RagQuizGenCoordinator", "PDF extraction warning during generation", e)
                    }
                }
            }
            // This is a last resort, so the text handed to partitioning and generation is never
            // blank.
            if (effectiveText.isBlank()) {
                effectiveText = "Study notes and core material for ${mat.materialName} in ${mat.subject}."
            }

            // Compute batches
            val batches = coordinator.ragEngine.partitionMaterialIntoBatches(effectiveText, mat.isPastQuestion)
            // The count is floored at 1 so the upper bound passed to coerceIn is never negative.
            // With 0 batches the chunk index is forced to 0; with 5 batches, a stored index of 7
            // becomes 4.
            val computedTotalChunks = batches.size.coerceAtLeast(1)
            val currentChunkIdx = mat.processedChunkIndex.coerceIn(0, computedTotalChunks - 1)

            var customInstructions = coordinator.genCustomPrompt.value.trim()
            val strategyMode = coordinator.genStrategyMode.value

            // Add Style Match fetch if needed
            if (!mat.isPastQuestion && strategyMode == 2) {
                var sampleQuestions: List<WorkspaceQuestion>
                try {
                    // The query is the first 400 characters of the text, asking for up to 3
                    // matches within this material's subject.
                    val semanticResults = coordinator.ragEngine.searchSemanticBank(
                        queryText = effectiveText.take(400),
                        limit = 3,
                        subjectFilter = mat.subject,
                        geminiApiKey = coordinator.getEffectiveApiKey()
                    )
                    // The workspace snapshot is preferred, with a converted question as the
                    // fallback; results carrying neither are dropped.
                    sampleQuestions = semanticResults.mapNotNull { res ->
                        // Prefer the workspace question snapshot
                        res.workspaceQuestion
                            ?: res.question?.toWorkspaceQuestion()
                    }
                } catch (e: Throwable) {
                    // A failed search is treated as no results, so the repository fallback below
                    // still runs.
                    sampleQuestions = emptyList()
                }
                if (sampleQuestions.isEmpty()) {
                    sampleQuestions = coordinator.repository.getAllPastQuestionsForSubject(mat.subject)
                }
                if (sampleQuestions.isNotEmpty()) {
                    // At most 3 samples are formatted, separated by "---". Options E and F appear
                    // only when they are non-blank.
                    val samplesText = sampleQuestions.take(3).joinToString("\n---\n") { q ->
                        val optE = if (!q.optionE.isNullOrBlank()) " E) ${q.optionE}" else ""
                        val optF = if (!q.optionF.isNullOrBlank()) " F) ${q.optionF}" else ""
                        "Exam: ${q.materialName}\nQ: ${q.question}\nA) ${q.optionA} B) ${q.optionB} C) ${q.optionC} D) ${q.optionD}${optE}${optF}\nCorrect: ${q.correctOption}\nExplanation: ${q.explanation}"
                    }
                    // The style block is appended after the user's own prompt. Trimming removes
                    // the leading blank lines when the user's prompt is empty.
                    customInstructions = (customInstructions + "\n\nMATCH PAST QUESTION EXAM STYLE REQUIREMENT:\nAdopt the exact question stem structure, distractor subtlety, and clinical vignette style of these verified past exam questions from this subject bank:\n$samplesText").trim()
                } else {
                    // This only reports a notice; generation continues without style samples.
                    coordinator.genErrorMessage.value = "No past questions found in this subject's bank; using default style"
                }
            }

            // These rows feed three things: the current-count argument, the duplicate check and
            // the final total shown to the user.
            val existingQs = coordinator.repository.getWorkspaceQuestionsForMaterial(mat.materialName)
            val existingTags = mat.getSectionTags()

            // Generate one chunk's worth of questions
            val targetQCount = if (mat.isPastQuestion) 20 else coordinator.genQuestionCount.value
            val level = coordinator.ragSelectedDifficulty.value
            
            // Progress callbacks only update messages. An Error state sets genErrorMessage but
            // does not stop this method, and unlisted states are ignored.
            val draft = coordinator.ragEngine.generateTopicQuizChunk(
                noteText = effectiveText,
                topicName = mat.materialName,
                subject = mat.subject,
                level = level,
                customPrompt = customInstructions,
                isPastQuestion = mat.isPastQuestion,
                apiKey = userKey,
                chunkIndex = currentChunkIdx,
                targetQuestionCount = targetQCount,
                currentQuestionsCount = existingQs.size,
                existingTags = existingTags,
                pdfBase64 = pdfBase64,
                onProgress = { state ->
                    when (state) {
                        is com.example.rag.GenerationProgressState.GeneratingInitial -> {
                            coordinator.genProgressMessage.value = state.message
                        }
                        is com.example.rag.GenerationProgressState.AuditingCoverage -> {
                            coordinator.genProgressMessage.value = state.message
                        }
                        is com.example.rag.GenerationProgressState.RateLimiting -> {
                            coordinator.genProgressMessage.value = "Rate limited. Waiting ${state.retryAfterSeconds}s..."
                        }
                        is com.example.rag.GenerationProgressState.Completed -> {
                            coordinator.genProgressMessage.value = state.message
                        }
                        is com.example.rag.GenerationProgressState.Error -> {
                            coordinator.genErrorMessage.value = state.errorMessage
                        }
                        else -> {}
                    }
                }
            )

            // De-dupe against stems already in the DB and within this batch
            val existingStemNorms = existingQs.mapNotNull { q ->
                val n = q.question.trim().lowercase().replace(Regex("[^a-z0-9]"), "")
                // A stem is lowercased and stripped of every character outside a-z and 0-9. Stems
                // that reduce to nothing, such as "???", are left out of the set.
                if (n.isBlank()) null else n
            }.toSet()
            val seenInBatch = mutableSetOf<String>()
            // Example: "What is ATP?" becomes "whatisatp". A draft question is dropped if that
            // form is already in the database. Within the draft, seenInBatch.add returns false for
            // a repeat, so only the first copy is kept. Questions whose stem normalises to blank
            // are always kept.
            val filteredQuestions = draft.questions.filter { q ->
                val norm = q.question.trim().lowercase().replace(Regex("[^a-z0-9]"), "")
                if (norm.isBlank()) {
                    true
                } else if (existingStemNorms.contains(norm)) {
                    false
                } else {
                    seenInBatch.add(norm)
                }
            }

            if (filteredQuestions.isNotEmpty()) {
                // materialName is overwritten so every stored question is tied to this material,
                // whatever the draft set.
                val safeQuestions = filteredQuestions.map { it.copy(materialName = mat.materialName) }
                coordinator.repository.insertWorkspaceQuestions(safeQuestions)
                // Indexing uses the draft's source notes and only the questions that survived
                // filtering. It is skipped when nothing new was saved.
                coordinator.ragEngine.indexWorkspaceMaterial(
                    materialName = mat.materialName,
                    studyText = draft.sourceNotes,
                    questions = safeQuestions,
                    apiKey = coordinator.getEffectiveApiKey(),
                    isPastQuestion = mat.isPastQuestion
                )
            }
            val savedQuestionsCount = filteredQuestions.size

            // Update local material row
            val isFull = draft.processedChunkIndex >= draft.totalChunks && draft.totalChunks > 0
            // Old tags come first and duplicates are removed; the list is stored as a JSON array
            // string.
            val newTags = (existingTags + draft.sectionTags).distinct()
            val newTagsJson = JSONArray(newTags).toString()

            // The effective text is saved back, so extracted or placeholder text replaces the
            // original. totalChunks is floored at 1, matching the floor used above.
            val updatedMat = mat.copy(
                studyText = effectiveText,
                sectionTagsJson = newTagsJson,
                isFullCoverage = isFull,
                processedChunkIndex = draft.processedChunkIndex,
                totalChunks = draft.totalChunks.coerceAtLeast(1),
                lastUsedPromptStrategy = strategyMode,
                lastModifiedAt = System.currentTimeMillis()
            )
            coordinator.repository.insertWorkspaceMaterial(updatedMat)
            // The updated copy is published only after it has been written to the repository.
            coordinator.targetGenMaterial.value = updatedMat

            // Provide success message
            val totalQuestionsNow = existingQs.size + savedQuestionsCount
            val folderName = if (mat.isPastQuestion) "Past Questions" else "Topic Quizzes"
            // The full-coverage and per-chunk messages both report the total as existing rows plus
            // this run's saved count.
            if (isFull) {
                coordinator.genProgressMessage.value = "Full coverage (100%) achieved! All ${draft.totalChunks} chunks processed (${totalQuestionsNow} questions saved to $folderName)."
            } else {
                coordinator.genProgressMessage.value = "Chunk ${draft.processedChunkIndex} of ${draft.totalChunks} completed (${draft.coverageScore}% coverage)! Saved ${savedQuestionsCount} questions (${totalQuestionsNow} total in $folderName)."
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine actually stops; the finally block still
            // clears the flag.
            if (t is kotlinx.coroutines.CancellationException) throw t
            android.util.Log.e("RagQuizGenCoordinator", "Quiz generation error", t)
            val rawMsg = t.message ?: "Failed to generate quiz"
            // Messages are matched by substring in the order written. A message containing both
            // "503" and "quota" gets the high-demand text, and "403" anywhere in the message
            // selects the key error. OutOfMemoryError is matched only when no earlier pattern
            // fits.
            coordinator.genErrorMessage.value = when {
                rawMsg.contains("503") || rawMsg.contains("overloaded", ignoreCase = true) || rawMsg.contains("high demand", ignoreCase = true) ->
                    "AI High Demand: Google's AI servers are temporarily experiencing high traffic. Completed sections are safely preserved. Tap Resume to continue."
                rawMsg.contains("429") || rawMsg.contains("RESOURCE_EXHAUSTED", ignoreCase = true) || rawMsg.contains("quota", ignoreCase = true) ->
                    "Gemini API Quota Exceeded (429): Your Gemini API quota limit was reached. Please check your billing or use another API key in Settings."
                rawMsg.contains("API_KEY_INVALID", ignoreCase = true) || rawMsg.contains("403") || rawMsg.contains("key not valid", ignoreCase = true) ->
                    "Invalid Gemini API Key. Please verify your API key in Settings."
                t is OutOfMemoryError ->
                    "Memory limit reached while processing document. Try splitting the PDF into smaller sections."
                else ->
                    "Generation Error: $rawMsg"
            }
        } finally {
            // Cleared on success, on handled errors and on cancellation alike.
            coordinator.isGenInProgress.value = false
        }
    }
}
