/*
 * Runs two flows for study materials: searching a bank of past exam questions, and generating
 * quizzes from a material chunk by chunk. Every piece of UI state is a MutableStateFlow that
 * screens observe and the setters write. Searches launch coroutines on the shared scope and
 * publish into these flows. The related-questions sheet keeps one search job and one indexing job,
 * and a newer request cancels the older one. Generation entry points fetch or build a
 * WorkspaceMaterial, split its text with the RAG engine to get totalChunks, save it, then open the
 * dialog through targetGenMaterial and a progress message. Running generation, saving drafts and
 * starting practice are passed to same-named helpers that receive this coordinator.
 */
package com.example.ui.coordinator

import android.app.Application
import android.util.Log
import android.widget.Toast
import com.example.data.PdfTextExtractor
import com.example.data.QuizDatabase
import com.example.data.QuizRepository
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import com.example.data.toWorkspaceQuestion
import com.example.rag.AdaptiveQuizPromptManager
import com.example.rag.DraftGeneratedQuiz
import com.example.rag.GenerationProgressState
import com.example.rag.MedicalDifficultyLevel
import com.example.rag.RagPipelineEngine
import com.example.rag.RagSearchResult
import com.example.rag.semantic.RelatedQuestionRanker
import com.example.ui.Screen
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * The other coordinators, the API key and the PDF file lookup arrive as lambdas that are called at
 * each use rather than stored as values. All launched work runs in coroutineScope, so it lives
 * only as long as that scope.
 */
class RagQuizGenCoordinator(
    internal val application: Application,
    private val coroutineScope: CoroutineScope,
    internal val repository: QuizRepository,
    private val database: QuizDatabase,
    private val getIdentityCoordinator: () -> IdentitySecurityCoordinator,
    internal val getWorkspaceCoordinator: () -> WorkspaceCoordinator,
    internal val getEffectiveApiKey: () -> String,
    internal val getLocalPdfFile: (subjectName: String, materialName: String) -> File,
    internal val scheduleDebouncedDriveSync: () -> Unit,
    internal val ensureCustomSubjectExists: (String) -> Unit,
    private val navigateTo: (Screen) -> Unit,
    internal val startQuiz: (materialName: String, questionLimit: Int?) -> Unit
) {
    // ==== Semantic RAG Pipeline State ====
    val ragEngine = RagPipelineEngine(application, database.quizDao(), database.ragDao())
    /**
     * Trimmed before searching, and a blank query does nothing. launchQuizFromRagSearchResults
     * also reuses its first 25 characters in the quiz title.
     */
    val ragQueryText = MutableStateFlow("")
    /**
     * Replaced as a whole by each semantic search, and set to an empty list when a search throws.
     */
    val ragSearchResults = MutableStateFlow<List<RagSearchResult>>(emptyList())
    val ragIsSearching = MutableStateFlow(false)

    /**
     * Written by the post-coverage tag synthesis, both from its progress callback and from its
     * error paths.
     */
    val ragGenerationProgress = MutableStateFlow<GenerationProgressState>(GenerationProgressState.Idle)
    /**
     * Holds the last tag-synthesis draft, even an empty one. saveDraftQuizToWorkspace does nothing
     * while this is null.
     */
    val ragDraftQuiz = MutableStateFlow<DraftGeneratedQuiz?>(null)
    
    /**
     * The studio inputs from here down to ragIsPastQuestionMode are read once, as a snapshot, by
     * startCoverageGeneration.
     */
    val ragSelectedDifficulty = MutableStateFlow(MedicalDifficultyLevel.INTERMEDIATE)
    val ragCustomInstructions = MutableStateFlow("")
    val ragSourceNotes = MutableStateFlow("")
    val ragMaterialTitle = MutableStateFlow("")
    /**
     * Also the fallback subject when findRelatedPastQuestionsForMaterial has neither an argument
     * nor a stored material to take one from.
     */
    val ragSelectedSubject = MutableStateFlow("Internal Medicine")
    val ragIsPastQuestionMode = MutableStateFlow(false)
    
    /**
     * Copied into the material's lastUsedPromptStrategy when the studio starts generation.
     */
    val ragPromptStyleMode = MutableStateFlow(0)
    val ragStyleFallbackNotification = MutableStateFlow<String?>(null)

    /**
     * Only checked for null: a PDF alone lets startCoverageGeneration proceed when the notes and
     * title are both blank.
     */
    val ragPdfBase64 = MutableStateFlow<String?>(null)

    // ==== In-Place Bounded Quiz Generation State ====
    val targetGenMaterial = MutableStateFlow<WorkspaceMaterial?>(null)
    /**
     * Set true just before generation launches. While true, closeQuizGenDialog leaves the dialog
     * open.
     */
    val isGenInProgress = MutableStateFlow(false)
    val genErrorMessage = MutableStateFlow<String?>(null)
    /**
     * Seeded from the material's lastUsedPromptStrategy each time the dialog opens.
     */
    val genStrategyMode = MutableStateFlow(0)
    val genCustomPrompt = MutableStateFlow("")
    val genProgressMessage = MutableStateFlow<String>("")
    /**
     * Kept within 5..10 by setGenQuestionCount; it starts at 5.
     */
    val genQuestionCount = MutableStateFlow(5)

    fun setGenQuestionCount(count: Int) {
        // Clamps the value: 12 becomes 10 and 3 becomes 5.
        genQuestionCount.value = count.coerceIn(5, 10)
    }

    // ==== Searchable Related Past Questions Dialog State ====
    val relatedPastQuestionsMaterial = MutableStateFlow<WorkspaceMaterial?>(null)
    val relatedPastQuestionsQuery = MutableStateFlow("")
    val relatedPastQuestionsResults = MutableStateFlow<List<WorkspaceQuestion>>(emptyList())
    val relatedPastQuestionsTiers = MutableStateFlow<Map<String, RelatedQuestionRanker.Tier>>(emptyMap())
    /**
     * Number of related results shown. Opening the sheet, changing the query and closing it all
     * reset this to 20.
     */
    val relatedPastQuestionsDisplayLimit = MutableStateFlow(20)
    val isRelatedPastQuestionsLoading = MutableStateFlow(false)
    /**
     * Starts true and survives closing the sheet. Toggling it re-runs the search.
     */
    val relatedPastQuestionsIsGlobal = MutableStateFlow(true)
    /**
     * Each new related search cancels this job first, so an older search stops before a newer one
     * starts.
     */
    private var relatedSearchJob: Job? = null
    /**
     * The background indexing job. It is replaced whenever the sheet opens and cancelled when the
     * sheet closes.
     */
    private var relatedIndexJob: Job? = null

    fun setRelatedPastQuestionsScope(isGlobal: Boolean) {
        // Does nothing when the scope is unchanged. With no open sheet only the flag changes;
        // otherwise the search re-runs with no debounce, using the current query, or the material
        // name if the query is blank.
        if (relatedPastQuestionsIsGlobal.value != isGlobal) {
            relatedPastQuestionsIsGlobal.value = isGlobal
            val mat = relatedPastQuestionsMaterial.value ?: return
            val currentQuery = relatedPastQuestionsQuery.value.ifBlank { mat.materialName }
            searchRelatedPastQuestions(
                query = currentQuery,
                subject = mat.subject,
                excludeMaterialName = mat.materialName,
                debounceMs = 0L
            )
        }
    }

    /**
     * Primes the dialog from the saved progress. For example, processedChunkIndex 3 of 8 gives
     * "Chunk 4/8". Index 8 of 8 is capped at "8/8". Index 0 shows the start message.
     */
    fun openQuizGenDialog(material: WorkspaceMaterial) {
        targetGenMaterial.value = material
        genErrorMessage.value = null
        // Initialize strategy mode from saved value
        genStrategyMode.value = material.lastUsedPromptStrategy
        genCustomPrompt.value = ""
        genProgressMessage.value = if (material.processedChunkIndex > 0) {
            "Ready to resume from Chunk ${(material.processedChunkIndex + 1).coerceAtMost(material.totalChunks)}/${material.totalChunks}"
        } else {
            "Ready to start 100% Fact Coverage generation"
        }
    }

    fun closeQuizGenDialog() {
        // Closing is ignored while generation runs, so the dialog keeps its target material until
        // the work finishes.
        if (!isGenInProgress.value) {
            targetGenMaterial.value = null
            genErrorMessage.value = null
        }
    }

    fun setGenStrategyMode(mode: Int) {
        genStrategyMode.value = mode
    }

    fun setGenCustomPrompt(prompt: String) {
        genCustomPrompt.value = prompt
    }

    fun setRagQueryText(text: String) { ragQueryText.value = text }
    fun setRagMaterialTitle(text: String) { ragMaterialTitle.value = text }
    fun setRagSourceNotes(text: String) { ragSourceNotes.value = text }
    fun setRagPdfBase64(base64: String?) { ragPdfBase64.value = base64 }
    fun setRagCustomInstructions(text: String) { ragCustomInstructions.value = text }
    fun setRagSelectedSubject(subject: String) { ragSelectedSubject.value = subject }
    fun setRagSelectedDifficulty(level: MedicalDifficultyLevel) { ragSelectedDifficulty.value = level }
    fun setRagIsPastQuestionMode(isPast: Boolean) { ragIsPastQuestionMode.value = isPast }
    fun setRagPromptStyleMode(mode: Int) { ragPromptStyleMode.value = mode }
    fun clearStyleFallbackNotification() { ragStyleFallbackNotification.value = null }

    // ==== Search Past Questions Bank ====
    fun performSemanticSearch() {
        val queryStr = ragQueryText.value.trim()
        if (queryStr.isBlank()) return

        // Gate: requires cloud sync, Google Workspace eligibility or the core purchase
        val identity = getIdentityCoordinator()
        val wsCoord = getWorkspaceCoordinator()
        // Any one of the three flags unlocks search; otherwise the paywall opens and no search
        // runs.
        val isPremium = identity.isCloudSyncActivated.value || 
                        wsCoord.isGoogleWorkspaceEligible.value || 
                        wsCoord.isWorkspacePurchased("core_precious")
        if (!isPremium) {
            identity.openPaywall("Smart Clinical Past Question Retrieval")
            return
        }

        coroutineScope.launch {
            // The searching flag covers the whole call. The finally block clears it on success,
            // failure or cancellation.
            ragIsSearching.value = true
            try {
                val results = ragEngine.searchSemanticBank(
                    queryText = queryStr,
                    geminiApiKey = getEffectiveApiKey(),
                    // The workspaces hub's scope: the active workspace alone, or every one
                    scope = wsCoord.activeRagScope.value
                )
                ragSearchResults.value = results
            } catch (e: Exception) {
                ragSearchResults.value = emptyList()
            } finally {
                ragIsSearching.value = false
            }
        }
    }

    fun openRelatedPastQuestionsSheet(material: WorkspaceMaterial, initialQuery: String = "") {
        // The material is set first, because the scope toggle, query edits and the indexing job
        // all read it back from this flow.
        relatedPastQuestionsMaterial.value = material
        relatedPastQuestionsDisplayLimit.value = 20
        val effectiveQuery = initialQuery.ifBlank { material.materialName }
        relatedPastQuestionsQuery.value = effectiveQuery
        searchRelatedPastQuestions(
            query = effectiveQuery,
            subject = material.subject,
            excludeMaterialName = material.materialName,
            debounceMs = 0L
        )
        // Runs after the first search. If indexing adds vectors, the search runs again and picks
        // them up.
        indexWorkspacePastQuestionsInBackground(material)
    }

    private fun indexWorkspacePastQuestionsInBackground(material: WorkspaceMaterial) {
        // Only one indexing pass runs at a time; reopening the sheet cancels the previous pass.
        relatedIndexJob?.cancel()
        relatedIndexJob = coroutineScope.launch {
            try {
                val workspaceQs = repository.getWorkspacePastQuestionsForSubject(material.subject)
                if (workspaceQs.isEmpty()) return@launch
                
                // The vector index size is compared before and after indexing. A changed size is
                // the only sign that new questions were embedded.
                val beforeSize = ragEngine.getVectorIndex().size
                ragEngine.ensureWorkspaceQuestionsIndexed(workspaceQs, getEffectiveApiKey())
                val afterSize = ragEngine.getVectorIndex().size
                
                // Uses identity (===), not equality. The search repeats only if the sheet still
                // holds this exact material object, so a sheet closed or reopened since then is
                // left alone.
                if (afterSize != beforeSize && relatedPastQuestionsMaterial.value === material) {
                    val currentQuery = relatedPastQuestionsQuery.value.ifBlank { material.materialName }
                    searchRelatedPastQuestions(
                        query = currentQuery,
                        subject = material.subject,
                        excludeMaterialName = material.materialName,
                        debounceMs = 0L
                    )
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine ends as cancelled rather than being
                // logged as an indexing failure.
                if (e is CancellationException) throw e
                Log.w("RagQuizGenCoordinator", "Background indexing of past questions failed", e)
            }
        }
    }

    fun setRelatedPastQuestionsQuery(query: String) {
        relatedPastQuestionsQuery.value = query
        relatedPastQuestionsDisplayLimit.value = 20
        val mat = relatedPastQuestionsMaterial.value ?: return
        // Uses a 350 ms debounce while the user types, unlike the immediate searches elsewhere.
        searchRelatedPastQuestions(
            query = query,
            subject = mat.subject,
            excludeMaterialName = mat.materialName,
            debounceMs = 350L
        )
    }

    fun loadMoreRelatedPastQuestions(increment: Int = 20) {
        // Has no upper bound, so the limit can exceed the number of results.
        relatedPastQuestionsDisplayLimit.value += increment
    }

    fun showAllRelatedPastQuestions() {
        // Sets the limit to the count of results at this moment; results that arrive later are not
        // covered.
        relatedPastQuestionsDisplayLimit.value = relatedPastQuestionsResults.value.size
    }

    fun practiceRelatedPastQuestions(limit: Int? = null) {
        val mat = relatedPastQuestionsMaterial.value ?: return
        val query = relatedPastQuestionsQuery.value.trim().ifBlank { mat.materialName }
        val allResults = relatedPastQuestionsResults.value
        if (allResults.isEmpty()) return

        // A null, zero or negative limit means all results. For example, 30 results with limit 10
        // gives the title "Past Exam: <query> (10)".
        val limitedResults = if (limit != null && limit > 0) {
            allResults.take(limit)
        } else {
            allResults
        }
        val title = "Past Exam: $query (${limitedResults.size})"
        coroutineScope.launch {
            practiceRelatedPastQuestions(
                coordinator = this@RagQuizGenCoordinator,
                selected = limitedResults,
                examTitle = title,
                mat = mat
            )
        }
    }

    fun searchRelatedPastQuestions(
        query: String,
        subject: String,
        excludeMaterialName: String? = null,
        debounceMs: Long = 0L
    ) {
        // The previous job is cancelled before the blank check, so even a blank query stops an
        // in-flight search.
        relatedSearchJob?.cancel()
        val trimmedQuery = query.trim()
        // A blank query clears the results and the loading flag here, without launching anything.
        if (trimmedQuery.isBlank()) {
            relatedPastQuestionsResults.value = emptyList()
            isRelatedPastQuestionsLoading.value = false
            return
        }

        // Loading is switched on before the launch, so the sheet shows it during any debounce.
        isRelatedPastQuestionsLoading.value = true
        relatedSearchJob = coroutineScope.launch {
            searchRelatedPastQuestions(
                coordinator = this@RagQuizGenCoordinator,
                trimmedQuery = trimmedQuery,
                excludeMaterialName = excludeMaterialName,
                subject = subject,
                debounceMs = debounceMs
            )
        }
    }

    // Key for a question: lowercased material name and question id.
    fun relatedKey(materialName: String, questionId: Int): String =
        "${materialName.lowercase()}#${questionId}"

    // Convert RAG SearchResult snippet back to WorkspaceQuestion model for practice playback
    fun parseSnippetToWorkspaceQuestion(res: RagSearchResult): WorkspaceQuestion? {
        // Any exception while parsing is logged and turned into null, and the launcher's
        // mapNotNull then drops that result.
        return try {
            val snippet = res.snippet.trim()
            if (snippet.isBlank()) return null

            // Trimmed, non-blank lines serve the question text, the line-prefix option fallback
            // and the answer and explanation lookups.
            val lines = snippet.lines()
                .map { it.trim() }
                .filter { it.isNotBlank() }

            // 1. Question Text (first line that isn't an option, answer or explanation)
            val qText = lines.firstOrNull { 
                !it.startsWith("", true) && !it.startsWith("", true) && !it.startsWith("", true) && 
                !it.startsWith("Option", true) && 
                !it.startsWith("Answer:", true) && !it.startsWith("Explanation:", true)
            } ?: lines.firstOrNull() ?: snippet.take(150)

            // 2. Options (A to E)
            var oA = ""
            var oB = ""
            var oC = ""
            var oD = ""

            // Tries the start markers in order. For the first one found anywhere in the text
            // (case-insensitive, not just at a line start), the option runs to the nearest later
            // end marker. If that slice is blank, the next marker is tried. For example, "A)
            // Aspirin B) Heparin Answer: A" gives "Aspirin" for A: it starts after index 2 and
            // stops at "B)" on index 11, ahead of "Answer:" on index 22.
            fun extractOption(text: String, currentLetter: Char, nextLetter: Char?): String {
                val startMarkers = listOf("$currentLetter)", "$currentLetter.", "[$currentLetter]", "($currentLetter)", "Option $currentLetter:", "Option $currentLetter.", "$currentLetter:", "$currentLetter -")
                val endMarkers = if (nextLetter != null) {
                    listOf("$nextLetter)", "$nextLetter.", "[$nextLetter]", "($nextLetter)", "Option $nextLetter:", "Option $nextLetter.", "$nextLetter:", "$nextLetter -", "Answer:", "Explanation:")
                } else {
                    listOf("Answer:", "Explanation:")
                }
                for (marker in startMarkers) {
                    val startIdx = text.indexOf(marker, ignoreCase = true)
                    if (startIdx >= 0) {
                        val textStart = startIdx + marker.length
                        var textEnd = text.length
                        for (endMarker in endMarkers) {
                            val endIdx = text.indexOf(endMarker, startIndex = textStart, ignoreCase = true)
                            // Keeps the smallest end index, so the option stops at whichever end
                            // marker comes first.
                            if (endIdx >= textStart && endIdx < textEnd) {
                                textEnd = endIdx
                            }
                        }
                        val extracted = text.substring(textStart, textEnd).trim().trim(*charArrayOf())
                        if (extracted.isNotBlank()) return extracted
                    }
                }
                return ""
            }

            oA = extractOption(snippet, 'A', 'B')
            oB = extractOption(snippet, 'B', 'C')
            oC = extractOption(snippet, 'C', 'D')
            oD = extractOption(snippet, 'D', 'E')
            // E is bounded by F markers or by the Answer/Explanation labels.
            var oE = extractOption(snippet, 'E', 'F')

            // If still blank, fallback to line-by-line split for A to E
            if (oA.isBlank()) {
                val linesA = lines.find { it.startsWith("A)", true) || it.startsWith("A.", true) || it.startsWith("A:", true) }
                val linesB = lines.find { it.startsWith("B)", true) || it.startsWith("B.", true) || it.startsWith("B:", true) }
                val linesC = lines.find { it.startsWith("C)", true) || it.startsWith("C.", true) || it.startsWith("C:", true) }
                val linesD = lines.find { it.startsWith("D)", true) || it.startsWith("D.", true) || it.startsWith("D:", true) }
                val linesE = lines.find { it.startsWith("E)", true) || it.startsWith("E.", true) || it.startsWith("E:", true) }
                oA = linesA?.substring(2)?.trim()?.trim(*charArrayOf()) ?: ""
                oB = linesB?.substring(2)?.trim()?.trim(*charArrayOf()) ?: ""
                oC = linesC?.substring(2)?.trim()?.trim(*charArrayOf()) ?: ""
                oD = linesD?.substring(2)?.trim()?.trim(*charArrayOf()) ?: ""
                oE = linesE?.substring(2)?.trim()?.trim(*charArrayOf()) ?: ""
            }

            // 3. Answer & Correct Option Letter
            val answerLine = lines.find { it.startsWith("Answer:", true) }
            val explanationLine = lines.find { it.startsWith("Explanation:", true) }
            // substringAfter(":") keeps everything after the first colon; if there is no
            // explanation line, the text is empty.
            val explanationText = explanationLine?.substringAfter(":")?.trim() ?: ""
            
            // With no answer line, the answer text falls back to the explanation. The correct
            // letter still stays empty in that case.
            var answerVal = answerLine?.substringAfter(":")?.trim() ?: explanationText
            var correctLetter = ""
            // The letter is read from the answer line only, never from the explanation
            if (answerLine != null && answerVal.isNotBlank()) {
                // Takes the first character, uppercased; for example "b) Heparin" gives B. Only A
                // through F are accepted; anything else leaves the letter empty.
                val l = answerVal.trim().firstOrNull()?.uppercaseChar()
                if (l in listOf('A', 'B', 'C', 'D', 'E', 'F')) {
                    correctLetter = l.toString()
                }
            }

            // If both A and B are blank, all five options become fixed placeholders. Option A
            // becomes the snippet's first four words when the snippet has more than four words.
            if (oA.isBlank() && oB.isBlank()) {
                // Plain text block fallback
                val words = snippet.split(" ").filter { it.isNotBlank() }
                oA = if (words.size > 4) words.take(4).joinToString(" ") else "Present as clinically indicated"
                oB = "Standard first-line intervention"
                oC = "Conservative clinical monitoring"
                oD = "Surgical / procedural management"
                oE = "Contraindicated in this presentation"
            } else {
                // The partial fallback fills only A to D. A blank E becomes null in the result
                // below.
                if (oA.isBlank()) oA = "Option A"
                if (oB.isBlank()) oB = "Option B"
                if (oC.isBlank()) oC = "Option C"
                if (oD.isBlank()) oD = "Option D"
            }

            // Without a questionId, the id is the current time in milliseconds modulo 10000; for
            // example, a time ending in 123456 gives 3456. A blank answer falls back to option A,
            // and a blank explanation to a fixed sentence.
            WorkspaceQuestion(
                id = res.questionId ?: (System.currentTimeMillis() % 10000L).toInt(),
                materialName = res.materialName,
                question = qText,
                optionA = oA,
                optionB = oB,
                optionC = oC,
                optionD = oD,
                optionE = oE.takeIf { it.isNotBlank() },
                correctOption = correctLetter,
                answer = answerVal.ifBlank { oA },
                explanation = explanationText.ifBlank { "Verified clinical past examination concept." }
            )
        } catch (e: Exception) {
            Log.e("RagQuizGenCoordinator", "Error parsing snippet to workspace question", e)
            null
        }
    }

    fun closeRelatedPastQuestionsSheet() {
        // Both jobs are cancelled before the state resets. The sheet state returns to its
        // defaults, but the global/workspace scope flag is kept.
        relatedSearchJob?.cancel()
        relatedIndexJob?.cancel()
        isRelatedPastQuestionsLoading.value = false
        relatedPastQuestionsMaterial.value = null
        relatedPastQuestionsQuery.value = ""
        relatedPastQuestionsResults.value = emptyList()
        relatedPastQuestionsTiers.value = emptyMap()
        relatedPastQuestionsDisplayLimit.value = 20
    }

    // ==== Find Related: by material name ====
    fun findRelatedPastQuestionsForMaterial(materialName: String, subjectName: String = "", studyText: String = "") {
        coroutineScope.launch {
            // A workspace row wins. The core material is looked up only when no workspace row
            // exists.
            val existingWorkspace = repository.getWorkspaceMaterialByName(materialName)
            val existingCore = if (existingWorkspace == null) {
                repository.getMaterialByName(materialName)
            } else null
            
            val wsMat: WorkspaceMaterial = if (existingWorkspace != null) {
                existingWorkspace
            } else {
                // A material built here is not saved; it only drives the sheet. Its subject comes
                // from the argument, then the core material, then the studio's subject; its study
                // text from the argument, then the core material.
                WorkspaceMaterial(
                    materialName = materialName,
                    subject = subjectName.ifBlank { existingCore?.subject ?: ragSelectedSubject.value },
                    studyText = studyText.ifBlank { existingCore?.studyText ?: "" }
                )
            }
            openRelatedPastQuestionsSheet(wsMat)
        }
    }

    // ==== Prepare the studio's material and open the generation dialog ====
    fun startCoverageGeneration() {
        val notes = ragSourceNotes.value.trim()
        var title = ragMaterialTitle.value.trim()
        val subject = ragSelectedSubject.value
        val isPast = ragIsPastQuestionMode.value
        val promptStyleMode = ragPromptStyleMode.value
        val customInstructions = ragCustomInstructions.value.trim()
        val pdfB64 = ragPdfBase64.value
        
        // Returns with nothing done when there are no notes, no title and no PDF.
        if (notes.isBlank() && title.isBlank() && pdfB64 == null) return
        
        if (title.isBlank()) {
            // The default title joins the subject, "Past Exam" or "Study Notes", and today's date
            // as yyyy-MM-dd in parentheses. It is written back to the title field before the
            // eligibility gate, so it is set even when generation is refused.
            val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            title = "$subject ${if (isPast) "Past Exam" else "Study Notes"} ($todayDate)"
            ragMaterialTitle.value = title
        }

        // Gate: Require Active Google Workspace subscription to start/resume AI generation
        if (!getWorkspaceCoordinator().isGoogleWorkspaceEligible.value) {
            getWorkspaceCoordinator().showWorkspaceRestrictedNotice()
            return
        }

        coroutineScope.launch {
            try {
                ensureCustomSubjectExists(subject)
                val existingMat = repository.getWorkspaceMaterialByName(title)
                
                // With no notes, a "PDF Study Material: <title>" placeholder is stored. The reset,
                // re-evaluate and launch methods treat that prefix as meaning the text has not
                // been extracted yet.
                val effectiveText = if (notes.isNotBlank()) notes else "PDF Study Material: $title"
                val batches = ragEngine.partitionMaterialIntoBatches(effectiveText, isPast)
                // The chunk count is at least 1, even if the partitioner returns no batches.
                val computedTotalChunks = batches.size.coerceAtLeast(1)
                
                val matToGen = if (existingMat != null) {
                    // For an existing row, real study text and a positive chunk count are kept;
                    // only a blank or placeholder text and a zero count are replaced. The strategy
                    // is always updated.
                    existingMat.copy(
                        studyText = if (existingMat.studyText.isNotBlank() && !existingMat.studyText.startsWith("PDF Study Material:")) existingMat.studyText else effectiveText,
                        totalChunks = if (existingMat.totalChunks > 0) existingMat.totalChunks else computedTotalChunks,
                        lastUsedPromptStrategy = promptStyleMode
                    )
                } else {
                    WorkspaceMaterial(
                        materialName = title,
                        subject = subject,
                        isPastQuestion = isPast,
                        studyText = effectiveText,
                        isFullCoverage = false,
                        processedChunkIndex = 0,
                        totalChunks = computedTotalChunks,
                        lastUsedPromptStrategy = promptStyleMode
                    )
                }

                // Only new rows are inserted here. The changes copied onto an existing row reach
                // the dialog but are not written by this method.
                if (existingMat == null) {
                    repository.insertWorkspaceMaterial(matToGen)
                }

                // Synchronize strategy & instructions into the generator dialog state
                genStrategyMode.value = promptStyleMode
                genCustomPrompt.value = customInstructions

                // Open the decoupled quiz generation dialog
                openQuizGenDialog(matToGen)

            } catch (e: Throwable) {
                // Failures are only logged, and the dialog stays closed.
                Log.e("RagQuizGenCoordinator", "Failed to launch in-place quiz generation from studio", e)
            }
        }
    }

    fun launchQuizGenerationForMaterial(
        materialName: String,
        subjectName: String,
        isPastQuestion: Boolean,
        studyText: String = "",
        pdfSlug: String? = null
    ) {
        // Gate: Require Active Google Workspace subscription to generate quizzes
        if (!getWorkspaceCoordinator().isGoogleWorkspaceEligible.value) {
            getWorkspaceCoordinator().showWorkspaceRestrictedNotice()
            return
        }

        coroutineScope.launch {
            try {
                ensureCustomSubjectExists(subjectName)
                // 1. Fetch or create the WorkspaceMaterial row
                val existingMat = repository.getWorkspaceMaterialByName(materialName)
                
                var matToGen = existingMat
                // Only rows with real extracted text are re-partitioned here. Placeholder or blank
                // rows wait for the PDF step below.
                if (matToGen != null && matToGen.studyText.isNotBlank() && !matToGen.studyText.startsWith("PDF Study Material:")) {
                    val batches = ragEngine.partitionMaterialIntoBatches(matToGen.studyText, matToGen.isPastQuestion)
                    if (batches.isNotEmpty()) {
                        val computedTotal = batches.size
                        // A correction is needed when the recomputed count differs from the stored
                        // one, or when the row is marked complete while its processed index is
                        // below the new count.
                        val isResetNeeded = computedTotal != matToGen.totalChunks || (matToGen.isFullCoverage && matToGen.processedChunkIndex < computedTotal)
                        if (isResetNeeded) {
                            // Only totalChunks and the complete flag are corrected;
                            // processedChunkIndex is kept. For example, processed 6 with 8
                            // recomputed chunks is not complete, while processed 8 of 8 is.
                            val newIsFull = matToGen.processedChunkIndex >= computedTotal && computedTotal > 0
                            val correctedMat = matToGen.copy(
                                totalChunks = computedTotal,
                                isFullCoverage = newIsFull
                            )
                            repository.insertWorkspaceMaterial(correctedMat)
                            matToGen = correctedMat
                        }
                    }
                }

                // Yields the row's positive chunk count, or 1. A row created just below always
                // starts with 1 chunk.
                val initialTotalChunks = matToGen?.totalChunks?.takeIf { it > 0 } ?: 1

                if (matToGen == null) {
                    // A blank study text becomes the placeholder, which sends the new row through
                    // PDF extraction below.
                    val effectiveStudyText = studyText.ifBlank { "PDF Study Material: $materialName" }
                    matToGen = WorkspaceMaterial(
                        materialName = materialName,
                        subject = subjectName,
                        isPastQuestion = isPastQuestion,
                        studyText = effectiveStudyText,
                        totalChunks = initialTotalChunks
                    )
                    repository.insertWorkspaceMaterial(matToGen)
                }

                // Open the decoupled quiz generation dialog immediately
                openQuizGenDialog(matToGen)

                // If not fully converted yet, read it in background and reapportion chunks
                val effectiveSlug = pdfSlug ?: materialName
                // The PDF is looked up by the given slug, or by the material name when there is
                // none.
                val pdfFile = getLocalPdfFile(subjectName, effectiveSlug)
                // Extraction runs only when the file exists and the row has no real text yet.
                if (pdfFile.exists() && (matToGen.studyText.isBlank() || matToGen.studyText.startsWith("PDF Study Material:"))) {
                    try {
                        val extractedText = PdfTextExtractor.extractTextFromFile(application, pdfFile)
                        if (extractedText.isNotBlank()) {
                            val recomputedBatches = ragEngine.partitionMaterialIntoBatches(extractedText, matToGen.isPastQuestion)
                            val recomputedTotal = recomputedBatches.size.coerceAtLeast(1)
                            // Complete only if the processed index already reaches the new count;
                            // a fresh row at index 0 never does.
                            val isCaughtUp = matToGen.processedChunkIndex >= recomputedTotal && recomputedTotal > 0
                            val updatedMat = matToGen.copy(
                                studyText = extractedText,
                                totalChunks = recomputedTotal,
                                isFullCoverage = isCaughtUp
                            )
                            repository.insertWorkspaceMaterial(updatedMat)
                            
                            // Sync the dialog state with the updated material
                            if (targetGenMaterial.value?.materialName == materialName) {
                                targetGenMaterial.value = updatedMat
                                // Index 2 of 6 gives "Resume from Chunk 3/6". An index at or past
                                // a positive total gives the completion message. Index 0 gives the
                                // start message.
                                genProgressMessage.value = if (updatedMat.processedChunkIndex in 1 until updatedMat.totalChunks) {
                                    "Ready to resume from Chunk ${(updatedMat.processedChunkIndex + 1).coerceAtMost(updatedMat.totalChunks)}/${updatedMat.totalChunks}"
                                } else if (updatedMat.processedChunkIndex >= updatedMat.totalChunks && updatedMat.totalChunks > 0) {
                                    "100% Coverage Complete (${updatedMat.totalChunks} chunks)"
                                } else {
                                    "Ready to start generation (${updatedMat.totalChunks} chunks)"
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        // An extraction failure is logged as a warning and keeps the placeholder
                        // row, so the dialog stays open.
                        Log.w("RagQuizGenCoordinator", "Background PDF extraction warning for $effectiveSlug", e)
                    }
                }

            } catch (e: Throwable) {
                Log.e("RagQuizGenCoordinator", "Failed to prepare material for generation: $materialName", e)
            }
        }
    }

    fun resetMaterialGenerationProgress(materialName: String) {
        coroutineScope.launch {
            try {
                val mat = repository.getWorkspaceMaterialByName(materialName) ?: return@launch
                
                var freshText = mat.studyText
                // Text is re-extracted only when it is blank or the placeholder. An empty
                // extraction keeps the old text.
                if (freshText.isBlank() || freshText.startsWith("PDF Study Material:")) {
                    val pdfFile = getLocalPdfFile(mat.subject, mat.quizFileName ?: mat.materialName)
                    // The PDF named by quizFileName is tried first, then the one named after the
                    // material.
                    val sourcePdf = if (pdfFile.exists()) pdfFile else getLocalPdfFile(mat.subject, mat.materialName)
                    if (sourcePdf.exists()) {
                        val extracted = PdfTextExtractor.extractTextFromFile(application, sourcePdf)
                        if (extracted.isNotBlank()) {
                            freshText = extracted
                        }
                    }
                }

                val batches = ragEngine.partitionMaterialIntoBatches(freshText, mat.isPastQuestion)
                val computedTotalChunks = batches.size.coerceAtLeast(1)

                // Progress starts over: index 0, not complete, with a fresh chunk count and
                // modification time.
                val resetMat = mat.copy(
                    studyText = freshText,
                    isFullCoverage = false,
                    processedChunkIndex = 0,
                    totalChunks = computedTotalChunks,
                    lastModifiedAt = System.currentTimeMillis()
                )

                repository.insertWorkspaceMaterial(resetMat)

                // The open dialog is updated only when it targets this material, matched by name.
                if (targetGenMaterial.value?.materialName == materialName) {
                    targetGenMaterial.value = resetMat
                    genProgressMessage.value = "Progress reset. Ready to process Chunk 1 of $computedTotalChunks."
                }
            } catch (e: Throwable) {
                Log.e("RagQuizGenCoordinator", "Failed to reset material generation progress", e)
            }
        }
    }

    fun reevaluateMaterialChunks(materialName: String) {
        coroutineScope.launch {
            try {
                val mat = repository.getWorkspaceMaterialByName(materialName) ?: return@launch
                
                var freshText = mat.studyText
                // Same text recovery as in the reset above: the quizFileName PDF first, then the
                // material-name PDF, keeping the old text if extraction comes back empty.
                if (freshText.isBlank() || freshText.startsWith("PDF Study Material:")) {
                    val pdfFile = getLocalPdfFile(mat.subject, mat.quizFileName ?: mat.materialName)
                    val sourcePdf = if (pdfFile.exists()) pdfFile else getLocalPdfFile(mat.subject, mat.materialName)
                    if (sourcePdf.exists()) {
                        val extracted = PdfTextExtractor.extractTextFromFile(application, sourcePdf)
                        if (extracted.isNotBlank()) {
                            freshText = extracted
                        }
                    }
                }

                val batches = ragEngine.partitionMaterialIntoBatches(freshText, mat.isPastQuestion)
                val computedTotalChunks = batches.size.coerceAtLeast(1)
                
                // The processed index is kept and completion is recomputed. For example, index 4
                // with 4 new chunks is complete; with 6 it is not, and the message reads "6 chunks
                // detected (4 completed)".
                val isComplete = mat.processedChunkIndex >= computedTotalChunks && computedTotalChunks > 0

                val updatedMat = mat.copy(
                    studyText = freshText,
                    isFullCoverage = isComplete,
                    totalChunks = computedTotalChunks,
                    lastModifiedAt = System.currentTimeMillis()
                )

                repository.insertWorkspaceMaterial(updatedMat)

                if (targetGenMaterial.value?.materialName == materialName) {
                    targetGenMaterial.value = updatedMat
                    genProgressMessage.value = "Re-analyzed: $computedTotalChunks chunks detected (${updatedMat.processedChunkIndex} completed)."
                }
            } catch (e: Throwable) {
                Log.e("RagQuizGenCoordinator", "Failed to reevaluate material chunks", e)
            }
        }
    }

    fun startInPlaceQuizGeneration() {
        val mat = targetGenMaterial.value ?: return
        val effectiveKey = getEffectiveApiKey()
        // A blank key only sets the error message; the progress flag stays false.
        if (effectiveKey.isBlank()) {
            genErrorMessage.value = "Gemini API key is required. Please set your Gemini API key in Settings."
            return
        }

        genErrorMessage.value = null
        // Both flags are set synchronously, so the dialog shows a busy state before the coroutine
        // starts. This method does not clear them afterwards.
        isGenInProgress.value = true
        genProgressMessage.value = "Preparing study document..."

        coroutineScope.launch {
            // The generation object is built with the dialog's material and key, then invoked with
            // the launched coroutine's own scope.
            InPlaceQuizGeneration(
                coordinator = this@RagQuizGenCoordinator,
                mat = mat,
                userKey = effectiveKey
            )(this)
        }
    }

    fun saveDraftQuizToWorkspace(onComplete: (String) -> Unit) {
        // With no draft, nothing launches and onComplete is never called.
        val draft = ragDraftQuiz.value ?: return
        coroutineScope.launch {
            saveDraftQuizToWorkspace(draft, this@RagQuizGenCoordinator, onComplete)
        }
    }

    // ==== Post-100%-Coverage multi-tag combination synthesis ====
    fun startPost100PercentTagCombinationGeneration(material: WorkspaceMaterial, count: Int = 10) {
        val identity = getIdentityCoordinator()
        // This path needs cloud sync itself; the eligibility and purchase that unlock search do
        // not count here.
        if (!identity.isCloudSyncActivated.value) {
            identity.openPaywall("100% Coverage AI Quiz Generator")
            return
        }

        // Clamps the question count: 25 becomes 20 and 1 becomes 3.
        val config = count.coerceIn(3, 20)
        isGenInProgress.value = true
        genErrorMessage.value = null
        genProgressMessage.value = "Synthesizing $config cross-topic mastery questions connecting accumulated concepts..."

        coroutineScope.launch {
            try {
                val existingQuestions = repository.getWorkspaceQuestionsForMaterial(material.materialName)

                // Section tags from the material are merged with every tag on its existing
                // questions and de-duplicated before the two-tag minimum is checked.
                val allExtractedTags = material.getSectionTags().toMutableList()
                allExtractedTags.addAll(existingQuestions.flatMap { it.tags })
                val combinedTags = allExtractedTags.distinct()

                // Fewer than two distinct tags reports the error through both flows and stops. The
                // finally block clears the progress flag again.
                if (combinedTags.size < 2) {
                    val errMsg = "At least 2 tags are required for multi-concept combination synthesis."
                    ragGenerationProgress.value = GenerationProgressState.Error(errMsg)
                    genErrorMessage.value = errMsg
                    isGenInProgress.value = false
                    return@launch
                }

                val draft = ragEngine.generatePost100PercentQuiz(
                    subjectName = material.subject,
                    materialName = material.materialName,
                    allTags = combinedTags,
                    count = config,
                    alreadyExistingQuestionsCount = existingQuestions.size,
                    geminiApiKey = getEffectiveApiKey()
                ) { progress ->
                    ragGenerationProgress.value = progress
                    // Each engine progress state is mirrored into the dialog's message or error.
                    // Other states only update ragGenerationProgress.
                    when (progress) {
                        is GenerationProgressState.GeneratingInitial -> {
                            genProgressMessage.value = progress.message
                        }
                        is GenerationProgressState.RateLimiting -> {
                            genProgressMessage.value = "Rate limited. Waiting ${progress.retryAfterSeconds}"
                        }
                        is GenerationProgressState.Completed -> {
                            genProgressMessage.value = progress.message
                        }
                        is GenerationProgressState.Error -> {
                            genErrorMessage.value = progress.errorMessage
                        }
                        else -> {}
                    }
                }

                ragDraftQuiz.value = draft

                if (draft.questions.isNotEmpty()) {
                    // Every generated question is stamped with this material's name before it is
                    // saved and indexed, whatever name the draft carried.
                    val safeQuestions = draft.questions.map { q ->
                        q.copy(materialName = material.materialName)
                    }
                    repository.insertWorkspaceQuestions(safeQuestions)

                    ragEngine.indexWorkspaceMaterial(
                        materialName = material.materialName,
                        studyText = draft.sourceNotes,
                        questions = safeQuestions,
                        apiKey = getEffectiveApiKey(),
                        isPastQuestion = material.isPastQuestion
                    )

                    // The union of old and new tags is stored as a JSON array string.
                    // targetGenMaterial is updated so the dialog shows the saved row.
                    val updatedTagsList = (combinedTags + draft.sectionTags).distinct()
                    val updatedTagsJson = JSONArray(updatedTagsList).toString()
                    val updatedMat = material.copy(
                        sectionTagsJson = updatedTagsJson,
                        lastModifiedAt = System.currentTimeMillis()
                    )
                    repository.insertWorkspaceMaterial(updatedMat)

                    targetGenMaterial.value = updatedMat

                    val totalCount = existingQuestions.size + safeQuestions.size
                    genProgressMessage.value = "Generated ${safeQuestions.size} cross-topic mastery questions! Saved to Topic Quizzes ($totalCount total)."
                }

            } catch (e: Exception) {
                // Cancellation is rethrown. The finally block still clears the progress flag.
                if (e is CancellationException) throw e
                val errMsg = e.message ?: "Tag synthesis generation error"
                ragGenerationProgress.value = GenerationProgressState.Error(errMsg)
                genErrorMessage.value = errMsg
            } finally {
                isGenInProgress.value = false
            }
        }
    }

    // ==== AI Generation Master Prompt Manager Controls ====
    fun getCustomMasterPrompt(): String {
        // Reads the stored template through the prompt manager with the application context. The
        // save, reset and validate calls below delegate in the same way.
        return AdaptiveQuizPromptManager.getMasterPromptTemplate(application)
    }

    fun saveCustomMasterPrompt(template: String): Boolean {
        return AdaptiveQuizPromptManager.saveMasterPromptTemplate(application, template)
    }

    fun resetMasterPromptToDefault() {
        AdaptiveQuizPromptManager.resetToDefault(application)
    }

    fun validateCustomPrompt(template: String): List<String> {
        return AdaptiveQuizPromptManager.validatePromptTemplate(template)
    }

    // ==== Launch past quiz attempt directly from clinical semantic search bank ====
    fun launchQuizFromRagSearchResults() {
        val results = ragSearchResults.value
        // Empty results only show a short toast and launch nothing.
        if (results.isEmpty()) {
            Toast.makeText(application, "No search results to launch quiz from. Please perform a search first.", Toast.LENGTH_SHORT).show()
            return
        }

        // Extract workspace questions, falling back to parsing the snippet
        val workspaceQuestions = results.mapNotNull { res ->
            res.question?.toWorkspaceQuestion()
                ?: res.workspaceQuestion
                ?: parseSnippetToWorkspaceQuestion(res)
        }

        if (workspaceQuestions.isEmpty()) {
            Toast.makeText(application, "Unable to extract quiz questions from matches. Please try another query.", Toast.LENGTH_SHORT).show()
            return
        }

        // The title uses at most the first 25 query characters, falling back to "Clinical Match".
        // For example, "chest pain" with 7 questions gives "Past Exam: chest pain (7)".
        val query = ragQueryText.value.trim().take(25).ifBlank { "Clinical Match" }
        val title = "Past Exam: $query (${workspaceQuestions.size})"

        coroutineScope.launch {
            // All raw results are passed along with the matched questions, so the two lists can
            // differ in length.
            launchQuizFromRagSearchResults(
                coordinator = this@RagQuizGenCoordinator,
                results = results,
                matchedQuestions = workspaceQuestions,
                queryTitle = title
            )
        }
    }
}
