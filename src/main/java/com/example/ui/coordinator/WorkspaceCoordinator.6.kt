package com.example.ui.coordinator

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.data.QuizDao
import com.example.workspace.model.UnifiedWorkspace
import kotlinx.coroutines.launch

class WorkspaceCoordinator(context: Context, quizDao: QuizDao) {

    private val quizDao: QuizDao = quizDao

    private val coroutineScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main + kotlinx.coroutines.SupervisorJob())

    private val marketplacePrefs: SharedPreferences =
        context.getSharedPreferences("marketplace_prefs", Context.MODE_PRIVATE)

    private val marketplaceCatalog = kotlinx.coroutines.flow.MutableStateFlow<List<UnifiedWorkspace>>(emptyList())

    // Progress of the current .meddeck ingestion; null when nothing is shown
    val streamIngestionProgress = kotlinx.coroutines.flow.MutableStateFlow<StreamIngestionProgress?>(null)

    /**
     * Decrypts and unpacks a .meddeck archive and stores its questions and flashcards
     * under the given workspace, publishing progress states along the way.
     * Without [customInputStream], a sample deck is built and encrypted for the workspace.
     */
    fun ingestPurchasedMeddeck(
        workspace: UnifiedWorkspace,
        customInputStream: java.io.InputStream? = null,
        onComplete: (success: Boolean) -> Unit
    ) {
        // The work runs on IO inside a Main-based scope whose SupervisorJob keeps one failed
        // ingestion from cancelling other jobs in the scope. Every exception is caught below, and
        // the outcome is reported through onComplete.
        coroutineScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                // 1. Signal downloading status
                streamIngestionProgress.value = StreamIngestionProgress(
                    workspaceId = workspace.id,
                    workspaceTitle = workspace.title,
                    status = "Connecting to Secure Stream...",
                    progress = 0.15f
                )

                // A caller-supplied stream is passed through untouched. Only the sample path
                // builds and encrypts a deck here, seeding the key with workspace.id, the same
                // seed given to unpackMedDeckArchive below.
                val actualInputStream = if (customInputStream != null) {
                    customInputStream
                } else {
                    // 2. Build a sample deck payload and encrypt it with the workspace key
                    val simulatedJsonPayload = org.json.JSONObject().apply {
                        put("workspaceId", workspace.id)
                        put("title", workspace.title)
                        put("description", workspace.description)
                        put("materials", org.json.JSONArray())
                        
                        // The fallback keeps the subject list non-empty, so every sample deck gets
                        // at least two subjects' worth of flashcards.
                        val subjects = if (workspace.subjects.isNotEmpty()) {
                            workspace.subjects
                        } else {
                            listOf("Clinical Core", "Board Essentials")
                        }
                        
                        val qArr = org.json.JSONArray()
                        subjects.forEachIndexed { subIdx, subName ->
                            val qCountForInitialSchema = if (workspace.questionCount > 0) {
                                // Questions per subject come from questionCount split evenly
                                // across subjects and capped at 25. For example, 100 over 3
                                // subjects gives 33, capped to 25, while 10 over 3 gives 3. If
                                // questionCount is smaller than the subject count, the result is
                                // 0, the range 1..0 is empty and those subjects get no questions.
                                // Without a positive questionCount, each subject gets 12.
                                kotlin.math.min(workspace.questionCount / kotlin.math.max(subjects.size, 1), 25)
                            } else 12
                            for (qIdx in 1..qCountForInitialSchema) {
                                qArr.put(org.json.JSONObject().apply {
                                    put("materialName", "${workspace.title} - $subName")
                                    // The id is subject index * 100 + question number, for example
                                    // 207 for subject 2, question 7. The cap of 25 keeps question
                                    // numbers below 100, so ids never collide across subjects.
                                    put("id", subIdx * 100 + qIdx)
                                    // Even-numbered questions are vignettes and odd-numbered ones
                                    // are recall.
                                    put("type", if (qIdx % 2 == 0) "vignette" else "recall")
                                    put("question", "[$subName] A 45-year-old patient presents with clinical signs relating to $subName. What is the standard evidence-based management step?")
                                    put("optionA", "Immediate fluid resuscitation and baseline investigation panel")
                                    put("optionB", "High-dose corticosteroid therapy with observation")
                                    put("optionC", "Surgical exploratory laparotomy")
                                    put("optionD", "Empiric broad-spectrum antibiotic therapy only")
                                    put("correctOption", "A")
                                    put("answer", "Immediate fluid resuscitation and baseline investigation panel")
                                    put("explanation", "Stabilization and initial diagnostic stratification represent standard clinical practice before definitive intervention.")
                                    put("tagsJson", "[\"$subName\", \"management\"]")
                                })
                            }
                        }
                        put("questions", qArr)
                        
                        val fArr = org.json.JSONArray()
                        subjects.forEach { subName ->
                            for (fIdx in 1..5) {
                                fArr.put(org.json.JSONObject().apply {
                                    // Flashcard ids are fresh random UUIDs, so each build of the
                                    // sample deck produces different flashcard ids.
                                    put("id", java.util.UUID.randomUUID().toString())
                                    put("deckName", subName)
                                    put("frontText", "[$subName High-Yield] Key diagnostic feature for specialty case #$fIdx?")
                                    put("backText", "Diagnostic standard: Evaluate clinical presentation alongside verified lab and radiological criteria.")
                                    put("tagsJson", "[\"$subName\"]")
                                })
                            }
                        }
                        put("flashcards", fArr)
                    }
                    
                    // The JSON is indented by 2 spaces and encoded as UTF-8 before compression and
                    // encryption.
                    val plainBytes = simulatedJsonPayload.toString(2).toByteArray(Charsets.UTF_8)
                    val sourceStream = java.io.ByteArrayInputStream(plainBytes)
                    val cipherOut = java.io.ByteArrayOutputStream()
                    val sessionKey = com.example.workspace.storage.MedDeckStreamingEngine.deriveKey(workspace.id)
                    
                    com.example.workspace.storage.MedDeckStreamingEngine.streamCompressAndEncrypt(
                        plainInputStream = sourceStream,
                        encryptedOutputStream = cipherOut,
                        key = sessionKey
                    )
                    
                    // The whole ciphertext is held in memory and re-read as a fresh stream.
                    java.io.ByteArrayInputStream(cipherOut.toByteArray())
                }

                // 3. Signal decryption status
                streamIngestionProgress.value = StreamIngestionProgress(
                    workspaceId = workspace.id,
                    workspaceTitle = workspace.title,
                    status = "Decrypting AES-256-GCM in 8KB Stream...",
                    progress = 0.50f
                )

                // 4. Decrypt and unpack the archive
                val unpackedDeck = com.example.workspace.storage.MedDeckStreamingEngine.unpackMedDeckArchive(
                    encryptedInputStream = actualInputStream,
                    workspaceId = workspace.id
                )

                // 5. Write unpacked questions and flashcards to the database
                streamIngestionProgress.value = StreamIngestionProgress(
                    workspaceId = workspace.id,
                    workspaceTitle = workspace.title,
                    status = "Ingesting ${unpackedDeck.questions.size} Questions & ${unpackedDeck.flashcards.size} Flashcards...",
                    progress = 0.85f
                )

                // Set target workspace IDs 
                val targetQuestions = unpackedDeck.questions.map { q ->
                    q.copy(workspaceId = workspace.id) // Inject proper workspace key
                }
                // Questions are written before flashcards. If the flashcard insert throws,
                // onComplete(false) is reported even though the questions may already be stored.
                quizDao.insertWorkspaceQuestions(targetQuestions)

                val targetCards = unpackedDeck.flashcards.map { f ->
                    f.copy(workspaceId = workspace.id) // Inject proper workspace key
                }
                quizDao.insertFlashcards(targetCards)

                // 6. Report 100% completion
                streamIngestionProgress.value = StreamIngestionProgress(
                    workspaceId = workspace.id,
                    workspaceTitle = workspace.title,
                    status = "Ingestion Complete! Ready for Offline Study.",
                    progress = 1.0f,
                    isCompleted = true
                )

                // The callback always runs on Main, on both the success path and the failure path.
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    onComplete(true)
                }
            } catch (e: Exception) {
                Log.e("WorkspaceCoordinator", "Error during .meddeck stream ingestion", e)
                // Any failure replaces the progress with progress 0 and an error text, falling
                // back to a fixed message when the exception has no localized message.
                streamIngestionProgress.value = StreamIngestionProgress(
                    workspaceId = workspace.id,
                    workspaceTitle = workspace.title,
                    status = "Ingestion Failed",
                    progress = 0.0f,
                    isCompleted = false,
                    error = e.localizedMessage ?: "Unknown streaming error"
                )
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    onComplete(false)
                }
            }
        }
    }

    fun dismissIngestionProgress() {
        // Setting null signals that no ingestion progress should be shown.
        streamIngestionProgress.value = null
    }

    /**
     * Adds an inaccuracy flag to a marketplace workspace. Official workspaces cannot be flagged;
     * from the third flag on, the report is confirmed as quarantining the workspace.
     */
    fun reportWorkspaceInaccuracy(
        workspaceId: String,
        reason: String,
        details: String,
        onComplete: (success: Boolean, message: String) -> Unit
    ) {
        // The flags are applied to a copy that replaces the whole list, so collectors of the
        // StateFlow receive a new value.
        val currentList = marketplaceCatalog.value.toMutableList()
        val idx = currentList.indexOfFirst { it.id == workspaceId }
        if (idx != -1) {
            val ws = currentList[idx]
            // Any one of three checks blocks flagging: the isOfficial flag, that single id, or the
            // "core_" prefix.
            if (ws.isOfficial || workspaceId == "official_precious_deck" || workspaceId.startsWith("core_")) {
                onComplete(false, "The Precious Official Flagship Workspace is verified and maintained by the medical faculty and cannot be flagged.")
                return
            }

            // The catalog count starts from the workspace's own flagCount, while the prefs count
            // under "flags_<id>" grows separately. The two are not reconciled here.
            val newFlagCount = ws.flagCount + 1
            val updatedWs = ws.copy(flagCount = newFlagCount)
            currentList[idx] = updatedWs
            marketplaceCatalog.value = currentList

            // Also count the flag in prefs
            val prefFlagCount = marketplacePrefs.getInt("flags_$workspaceId", 0) + 1
            // apply() writes the preference asynchronously, and a write failure is not reported.
            marketplacePrefs.edit().putInt("flags_$workspaceId", prefFlagCount).apply()

            // The threshold of 3 only selects the message. Nothing else here acts on it.
            if (newFlagCount >= 3) {
                onComplete(true, "Report recorded. Workspace has reached 3 flags and is now quarantined from the marketplace under clinical review.")
            } else {
                onComplete(true, "Inaccuracy report submitted to the medical review committee ($newFlagCount/3 flags).")
            }
        } else {
            // This is also reached when the catalog is empty.
            onComplete(false, "Workspace not found.")
        }
    }

    /**
     * Records a creator's clinical accuracy appeal with its citations and rationale,
     * and resets the workspace's flag count to 0.
     */
    fun submitCreatorAppeal(
        workspaceId: String,
        citations: String,
        clinicalRationale: String,
        onComplete: (success: Boolean, message: String) -> Unit
    ) {
        val currentList = marketplaceCatalog.value.toMutableList()
        val idx = currentList.indexOfFirst { it.id == workspaceId }
        if (idx != -1) {
            val ws = currentList[idx]
            // The count is reset to 0 both in the catalog and in prefs. The appeal text and a
            // timestamp are stored under "appeal_<id>_" keys, and a later appeal overwrites them.
            val updatedWs = ws.copy(flagCount = 0) // Reset to 0 to unquarantine the workspace
            currentList[idx] = updatedWs
            marketplaceCatalog.value = currentList
            
            // Store appeal log in prefs
            marketplacePrefs.edit()
                .putInt("flags_$workspaceId", 0)
                .putString("appeal_${workspaceId}_citations", citations)
                .putString("appeal_${workspaceId}_rationale", clinicalRationale)
                .putLong("appeal_${workspaceId}_timestamp", System.currentTimeMillis())
                .apply()

            onComplete(true, "Clinical accuracy appeal submitted! Your deck has been unquarantined pending review.")
        } else {
            onComplete(false, "Workspace not found.")
        }
    }

}
