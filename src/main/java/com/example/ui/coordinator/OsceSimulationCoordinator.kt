/*
 * Runs an OSCE practice station: it keeps a catalog of built-in and user-uploaded checklists, runs
 * a timed chat between a student and a simulated patient with spoken replies, and scores the
 * session at the end. Each piece of state is held in a private MutableStateFlow and exposed
 * read-only, and custom checklists persist as one JSON array in SharedPreferences. Uploads take
 * two steps: prepareUploadedOsceChecklist publishes a pending upload and classifies its subject in
 * the background, then commitUploadedOsceChecklist parses, stores and clears it. startOsceSession
 * resets the session and starts a one-second countdown, and each student message updates patient
 * affect and asks callGeminiApi for a reply. finishAndEvaluateOsceSession runs when called or when
 * the countdown reaches zero; it keyword-scores checklist items against the transcript and hands
 * the result to recordOsceResult.
 */
package com.example.ui.coordinator

import android.app.Application
import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.example.data.DefaultOsceCases
import com.example.data.OsceChatMessage
import com.example.data.OsceChecklist
import com.example.data.OsceEvaluationResult
import com.example.data.OsceItemScore
import com.example.data.OsceParserUtils
import com.example.data.PatientAffect
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collaborators come in as functions. getEffectiveApiKey is read each time an upload or message is
 * handled, so a blank key at that moment selects the offline fallback text instead of an API call.
 */
class OsceSimulationCoordinator(
    private val application: Application,
    private val coroutineScope: CoroutineScope,
    private val recordOsceResult: (OsceEvaluationResult) -> Unit,
    private val ensureCustomSubjectExists: (String) -> Unit,
    private val getAllSubjects: () -> List<String>,
    private val getDefaultSubjects: () -> List<String>,
    private val getEffectiveApiKey: () -> String,
    private val callGeminiApi: suspend (String, String) -> String
) {
    /**
     * This store holds a single key, custom_cases_json, which is written by
     * saveCustomOsceChecklists and read by loadCustomOsceChecklists.
     */
    private val prefs = application.getSharedPreferences("osce_custom_checklists_prefs", Context.MODE_PRIVATE)

    // ====================== OSCE Catalog ======================
    private val _customOsceCases = MutableStateFlow<List<OsceChecklist>>(emptyList())
    val customOsceCases = _customOsceCases.asStateFlow()

    /**
     * Starts with only the sample cases. loadCustomOsceChecklists in init and every method that
     * changes custom cases rebuild it as samples followed by customs, and startOsceSession looks
     * up ids here.
     */
    private val _allOsceCases = MutableStateFlow(DefaultOsceCases.sampleCases)
    val allOsceCases = _allOsceCases.asStateFlow()

    // ====================== Active Session State ======================
    private val _activeOsceCase = MutableStateFlow<OsceChecklist?>(null)
    val activeOsceCase = _activeOsceCase.asStateFlow()

    private val _oscePatientAffect = MutableStateFlow(PatientAffect.COOPERATIVE)
    val oscePatientAffect = _oscePatientAffect.asStateFlow()

    private val _osceMessages = MutableStateFlow<List<OsceChatMessage>>(emptyList())
    val osceMessages = _osceMessages.asStateFlow()

    /**
     * Kept equal to the selected minutes times 60 by setOsceTimerMinutes and startOsceSession. The
     * timer loop counts it down, so 8 minutes gives 480 ticks.
     */
    private val _osceTimerSecondsLeft = MutableStateFlow(8 * 60) // 8 mins default
    val osceTimerSecondsLeft = _osceTimerSecondsLeft.asStateFlow()

    private val _osceSelectedTimerMinutes = MutableStateFlow(8)
    val osceSelectedTimerMinutes = _osceSelectedTimerMinutes.asStateFlow()

    private val _osceIsActive = MutableStateFlow(false)
    val osceIsActive = _osceIsActive.asStateFlow()

    private val _osceIsPatientThinking = MutableStateFlow(false)
    val osceIsPatientThinking = _osceIsPatientThinking.asStateFlow()

    private val _osceIsEvaluating = MutableStateFlow(false)
    val osceIsEvaluating = _osceIsEvaluating.asStateFlow()

    private val _osceEvaluationResult = MutableStateFlow<OsceEvaluationResult?>(null)
    val osceEvaluationResult = _osceEvaluationResult.asStateFlow()

    // ====================== TTS & Audio State ======================
    private val _osceAudioEnabled = MutableStateFlow(true)
    val osceAudioEnabled = _osceAudioEnabled.asStateFlow()

    private val _osceIsSpeaking = MutableStateFlow(false)
    val osceIsSpeaking = _osceIsSpeaking.asStateFlow()

    private val _osceIsListening = MutableStateFlow(false)
    val osceIsListening = _osceIsListening.asStateFlow()

    private var tts: TextToSpeech? = null
    /**
     * Becomes true only inside the asynchronous init callback on success, so speakOsceText does
     * nothing before that point, after a failed init, and after shutdownTts.
     */
    private var ttsReady = false
    private var timerJob: Job? = null

    // Pending upload flow state for 2-step confirm prompt
    private val _pendingOsceUpload = MutableStateFlow<PendingOsceUpload?>(null)
    val pendingOsceUpload = _pendingOsceUpload.asStateFlow()

    /**
     * Runs at construction, so custom checklists are read from disk synchronously while the speech
     * engine starts up in the background.
     */
    init {
        initTts()
        loadCustomOsceChecklists()
    }

    private fun initTts() {
        try {
            // The success callback attaches a listener whose onDone and onError clear
            // _osceIsSpeaking, so the speaking flag drops when each utterance ends.
            tts = TextToSpeech(application) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    tts?.language = Locale.US
                    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {}
                        override fun onDone(utteranceId: String?) {
                            _osceIsSpeaking.value = false
                        }
                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) {
                            _osceIsSpeaking.value = false
                        }
                    })
                    ttsReady = true
                }
            }
        } catch (e: Exception) {
            // If construction throws, tts stays null and ttsReady stays false, so audio stays
            // silent for the whole session.
            Log.w("OsceCoordinator", "TTS initialization failed: ${e.message}")
        }
    }

    // Persistence
    fun loadCustomOsceChecklists() {
        // A missing key yields null and a blank string is skipped, so either case publishes an
        // empty custom list.
        val json = prefs.getString("custom_cases_json", null)
        val list = mutableListOf<OsceChecklist>()
        if (!json.isNullOrBlank()) {
            // One try covers the whole loop. A malformed entry stops parsing there, but entries
            // already added to list are still published below.
            try {
                val arr = JSONArray(json)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val itemsArr = obj.getJSONArray("checklistItems")
                    val items = mutableListOf<String>()
                    for (j in 0 until itemsArr.length()) {
                        items.add(itemsArr.getString(j))
                    }
                    // id, title, subject and checklistItems are required because getString and
                    // getJSONArray throw when they are absent, while the other fields fall back
                    // through optString. Every loaded case is marked custom.
                    list.add(
                        OsceChecklist(
                            id = obj.getString("id"),
                            title = obj.getString("title"),
                            subject = obj.getString("subject"),
                            chiefComplaint = obj.optString("chiefComplaint", "Clinical History Case"),
                            patientPersonaPrompt = obj.optString("patientPersonaPrompt", ""),
                            checklistItems = items,
                            rawTextContent = obj.optString("rawTextContent", ""),
                            isCustom = true
                        )
                    )
                }
            } catch (e: Exception) {
                Log.e("OsceCoordinator", "Error loading custom OSCE checklists", e)
            }
        }
        _customOsceCases.value = list
        _allOsceCases.value = DefaultOsceCases.sampleCases + list
    }

    /**
     * Rewrites the full custom list under the same keys that loadCustomOsceChecklists reads,
     * replacing the previous value. apply() writes the change asynchronously.
     */
    private fun saveCustomOsceChecklists() {
        val arr = JSONArray()
        _customOsceCases.value.forEach { testCase ->
            val obj = JSONObject().apply {
                put("id", testCase.id)
                put("title", testCase.title)
                put("subject", testCase.subject)
                put("chiefComplaint", testCase.chiefComplaint)
                put("patientPersonaPrompt", testCase.patientPersonaPrompt)
                put("rawTextContent", testCase.rawTextContent)
                val itemsArr = JSONArray()
                testCase.checklistItems.forEach { item -> itemsArr.put(item) }
                put("checklistItems", itemsArr)
            }
            arr.put(obj)
        }
        prefs.edit().putString("custom_cases_json", arr.toString()).apply()
    }

    // Upload processing
    fun prepareUploadedOsceChecklist(fileName: String, extractedText: String) {
        // Drops the last extension and turns underscores into spaces, so "chest_pain_case.pdf"
        // becomes "chest pain case". A name with no dot is kept whole.
        val safeTitle = fileName.substringBeforeLast('.').replace("_", " ").trim()

        // 1. Set up pending state immediately
        val pending = PendingOsceUpload(
            fileName = fileName,
            title = safeTitle,
            suggestedSubject = "General Medicine",
            extractedText = extractedText,
            isDetectingSubject = true
        )
        // Published before any network work so the UI can show the detecting state at once.
        _pendingOsceUpload.value = pending

        // 2. Launch coroutine for Gemini classification if API key available
        coroutineScope.launch(Dispatchers.IO) {
            var detectedSubject: String
            val apiKey = getEffectiveApiKey()

            if (apiKey.isNotBlank()) {
                // Candidates are the union of both subject lists with duplicates removed:
                // ["Cardiology","Surgery"] plus ["Surgery"] gives "Cardiology, Surgery". Only the
                // first 1500 characters of the text go into the prompt.
                val allSubjectsList = (getAllSubjects().toList() + getDefaultSubjects()).distinct().joinToString(", ")
                val classifyPrompt = "Based on this clinical station text, classify which specialty it belongs to from these choices: [$allSubjectsList]. Return only the exact specialty name:\n\n${extractedText.take(1500)}"

                try {
                    val predicted = callGeminiApi(classifyPrompt, apiKey).trim()
                    // The reply is used only if it equals a known subject ignoring case.
                    // "cardiology" maps to "Cardiology", while any extra words or punctuation fall
                    // back to General Medicine.
                    val exactMatch = (getAllSubjects().toList() + getDefaultSubjects()).find { it.equals(predicted, ignoreCase = true) }
                    detectedSubject = exactMatch ?: "General Medicine"
                } catch (e: Exception) {
                    Log.w("OsceCoordinator", "Gemini classification fallback: ${e.message}")
                    detectedSubject = "General Medicine"
                }
            } else {
                detectedSubject = "General Medicine"
            }

            // Publish the detected subject and end the analysis state
            _pendingOsceUpload.compareAndSet(pending, pending.copy(
                suggestedSubject = detectedSubject,
                isDetectingSubject = false
            ))
        }
    }

    /**
     * Takes the title and subject as the user confirmed them. The subject is registered as given,
     * before the blank fallback below is applied.
     */
    fun commitUploadedOsceChecklist(title: String, subject: String, extractedText: String) {
        // Ensure the user specified subject is registered in the custom subjects pool
        ensureCustomSubjectExists(subject)

        val newItems = OsceParserUtils.parseChecklistItemsFromText(extractedText)
        // The random UUID gives each upload its own id, which deleteCustomOsceChecklist and
        // startOsceSession use for lookup.
        val id = "custom_${UUID.randomUUID()}"
        val cleanTitle = title.ifBlank { "Custom OSCE Station" }
        val cleanSubject = subject.ifBlank { "General Medicine" }
        // The first parsed item doubles as the chief complaint. If nothing parses, the checklist
        // has no items and a generic complaint is used.
        val chief = newItems.firstOrNull() ?: "Patient presentation"
        val persona = "You are a simulated standardized patient presenting with clinical history: $cleanTitle. Answer the doctor naturally."

        val newTest = OsceChecklist(
            id = id,
            title = cleanTitle,
            subject = cleanSubject,
            chiefComplaint = chief,
            patientPersonaPrompt = persona,
            checklistItems = newItems,
            rawTextContent = extractedText,
            isCustom = true
        )

        // The case is appended, the combined catalog is rebuilt, the list is saved, and then the
        // pending upload is cleared.
        _customOsceCases.value = _customOsceCases.value + newTest
        _allOsceCases.value = DefaultOsceCases.sampleCases + _customOsceCases.value
        saveCustomOsceChecklists()

        _pendingOsceUpload.value = null
    }

    fun dismissPendingOsceUpload() {
        _pendingOsceUpload.value = null
    }

    /**
     * Only starts step one. Nothing is stored until commitUploadedOsceChecklist runs.
     */
    fun addUploadedOsceChecklist(fileName: String, extractedText: String) {
        // Delegates to the two-step upload flow (sets the pending state)
        prepareUploadedOsceChecklist(fileName, extractedText)
    }

    /**
     * An unknown id leaves the list unchanged but still rewrites storage. The active session case
     * is not touched.
     */
    fun deleteCustomOsceChecklist(id: String) {
        _customOsceCases.value = _customOsceCases.value.filter { it.id != id }
        _allOsceCases.value = DefaultOsceCases.sampleCases + _customOsceCases.value
        saveCustomOsceChecklists()
    }

    // Timer selection
    fun setOsceTimerMinutes(minutes: Int) {
        // There is no range check, so 0 minutes gives 0 seconds left.
        _osceSelectedTimerMinutes.value = minutes
        _osceTimerSecondsLeft.value = minutes * 60
    }

    fun startOsceSession(caseId: String, timerMinutes: Int) {
        // An id not in the catalog falls back to the first sample case.
        val matchedCase = _allOsceCases.value.find { it.id == caseId } ?: DefaultOsceCases.sampleCases.first()
        _activeOsceCase.value = matchedCase
        _osceSelectedTimerMinutes.value = timerMinutes
        _osceTimerSecondsLeft.value = timerMinutes * 60
        // The transcript restarts with one fixed opening line from the patient.
        _osceMessages.value = listOf(
            OsceChatMessage("Patient", "Hello doctor, thank you for seeing me. I've been feeling quite unwell.", System.currentTimeMillis())
        )
        _oscePatientAffect.value = PatientAffect.COOPERATIVE
        _osceEvaluationResult.value = null
        _osceIsActive.value = true

        // startTimer cancels any earlier countdown before starting a new one.
        startTimer()
    }

    /**
     * Speech stops first. After this tts is null, and nothing in this class creates it again.
     */
    fun shutdownTts() {
        stopOsceSpeaking()
        try {
            tts?.shutdown()
            tts = null
            ttsReady = false
        } catch (e: Exception) {
            Log.w("OsceCoordinator", "Error shutting down TTS: ${e.message}")
        }
    }

    // Toggle audio
    fun toggleOsceAudio(enabled: Boolean? = null) {
        // Passing null flips the current setting, and passing a value sets it directly. Turning
        // audio off also cuts off speech in progress.
        _osceAudioEnabled.value = enabled ?: !_osceAudioEnabled.value
        if (!_osceAudioEnabled.value) {
            stopOsceSpeaking()
        }
    }

    fun setOsceListening(listening: Boolean) {
        _osceIsListening.value = listening
    }

    fun speakOsceText(text: String, force: Boolean = false) {
        // force bypasses the audio setting but not engine readiness.
        if (!_osceAudioEnabled.value && !force) return
        if (ttsReady && tts != null) {
            _osceIsSpeaking.value = true
            val utteranceId = "osce_speech_${System.currentTimeMillis()}"
            // QUEUE_FLUSH discards whatever is speaking, so each new reply replaces the previous
            // one.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
        }
    }

    fun stopOsceSpeaking() {
        tts?.stop()
        _osceIsSpeaking.value = false
    }

    // Timer Loop
    private fun startTimer() {
        timerJob?.cancel()
        timerJob = coroutineScope.launch {
            // Both conditions are checked before each one-second tick. Ending the session sets
            // _osceIsActive to false, which stops the loop on its next check.
            while (_osceTimerSecondsLeft.value > 0 && _osceIsActive.value) {
                delay(1000)
                _osceTimerSecondsLeft.value -= 1
            }
            // Auto-evaluates only when the countdown ran out while the session was still active,
            // so a session already finished by hand is not scored twice.
            if (_osceIsActive.value && _osceTimerSecondsLeft.value <= 0) {
                finishAndEvaluateOsceSession()
            }
        }
    }

    // Affect Tracker
    fun updatePatientAffectForStudentText(text: String) {
        val lower = text.lowercase(Locale.ROOT)
        // The first matching branch wins, and matching is by substring. "sorry about your pain"
        // gives SEVERE_PAIN because pain is checked first, and "help, emergency" gives COOPERATIVE
        // because help is checked before emergency.
        _oscePatientAffect.value = when {
            lower.contains("pain") || lower.contains("hurt") || lower.contains("severe") -> PatientAffect.SEVERE_PAIN
            lower.contains("sorry") || lower.contains("understand") || lower.contains("help") -> PatientAffect.COOPERATIVE
            lower.contains("emergency") || lower.contains("danger") || lower.contains("bad") -> PatientAffect.ANXIOUS
            lower.contains("angry") || lower.contains("frustrat") -> PatientAffect.FRUSTRATED
            lower.contains("cry") || lower.contains("tear") -> PatientAffect.TEARFUL
            else -> PatientAffect.COOPERATIVE
        }
    }

    // API Interaction
    fun sendStudentSpeechToPatient(userText: String, onPatientSpeak: (String) -> Unit) {
        val trimmed = userText.trim()
        // Blank input is ignored and adds nothing to the transcript.
        if (trimmed.isBlank()) return

        val studentMsg = OsceChatMessage(sender = "Student", text = trimmed)
        _osceMessages.value = _osceMessages.value + studentMsg
        updatePatientAffectForStudentText(trimmed)

        // Without an active case the student message is still recorded and affect updated, but no
        // reply is requested and the thinking flag is left alone.
        val currentCase = _activeOsceCase.value ?: return
        val apiKey = getEffectiveApiKey()

        _osceIsPatientThinking.value = true
        coroutineScope.launch(Dispatchers.IO) {
            val patientReply = if (apiKey.isNotBlank()) {
                // Uses the last six messages, including the one just added, as context.
                val currentHistory = _osceMessages.value.takeLast(6).joinToString("\n") { "${it.sender}: ${it.text}" }
                val prompt = """
                    Persona: ${currentCase.patientPersonaPrompt}
                    Chief complaint: ${currentCase.chiefComplaint}
                    Current Conversation:
                    $currentHistory
                    Respond in 1-2 realistic, concise sentences as the patient to the medical student:
                """.trimIndent()

                // An API failure gives one canned reply, and a blank key gives a different canned
                // reply.
                try {
                    callGeminiApi(prompt, apiKey).trim()
                } catch (e: Exception) {
                    "Yes doctor, that's correct. Could you please check me?"
                }
            } else {
                "Yes doctor. It started suddenly and it really worries me."
            }

            // Publishing, speaking and the caller's callback all run on Main, in that order.
            withContext(Dispatchers.Main) {
                _osceIsPatientThinking.value = false
                val patientMsg = OsceChatMessage(sender = "Patient", text = patientReply)
                _osceMessages.value = _osceMessages.value + patientMsg
                speakOsceText(patientReply)
                onPatientSpeak(patientReply)
            }
        }
    }

    // Evaluation
    fun finishAndEvaluateOsceSession() {
        // Deactivating first makes the timer loop exit. When this is called from the timer itself,
        // evaluation still runs because it is launched on coroutineScope, not inside timerJob.
        _osceIsActive.value = false
        timerJob?.cancel()
        stopOsceSpeaking()

        // With no active case the session still stops, but nothing is evaluated.
        val currentCase = _activeOsceCase.value ?: return
        _osceIsEvaluating.value = true

        coroutineScope.launch(Dispatchers.IO) {
            val transcript = _osceMessages.value.joinToString("\n") { "${it.sender}: ${it.text}" }
            val lowerTranscript = transcript.lowercase(Locale.ROOT)

            val scoredItems = currentCase.checklistItems.map { item ->
                val lowerItem = item.lowercase(Locale.ROOT)
                // Only words longer than four characters count, and punctuation stays attached to
                // them. "Asks about chest pain onset" yields about, chest and onset.
                val significantWords = lowerItem.split(" ").filter { it.length > 4 }
                // Matching is by substring against the whole transcript, including the patient's
                // lines. If two of those words appear, the item gets full marks.
                val matches = significantWords.count { lowerTranscript.contains(it) }

                val scoreObt = when {
                    matches >= 2 -> 2
                    matches >= 1 -> 1
                    else -> 0
                }
                val remark = when (scoreObt) {
                    2 -> "Addressed comprehensively in consultation."
                    1 -> "Partially explored; could probe deeper."
                    else -> "Not adequately elicited in interview."
                }
                OsceItemScore(item, scoreObt, 2, remark)
            }

            val totalScore = scoredItems.sumOf { it.scoreObtained }
            // Each item is worth 2 points, and the floor of 1 avoids division by zero for an empty
            // checklist, which scores 0%. For example, scores of 2, 1 and 0 give 3/6 = 50%, which
            // is Satisfactory.
            val maxScore = (currentCase.checklistItems.size * 2).coerceAtLeast(1)
            val percentage = totalScore.toFloat() / maxScore * 100f

            val overallFeedback = when {
                percentage >= 75f -> "Excellent clinical acumen and structured history taking."
                percentage >= 50f -> "Satisfactory history taking. Ensure all red flags are systematically ruled out."
                else -> "Needs improvement. Review the station checklist points and structure your interview."
            }

            val result = OsceEvaluationResult(
                totalScore = totalScore,
                maxPossibleScore = maxScore,
                percentage = percentage,
                overallFeedback = overallFeedback,
                itemScores = scoredItems
            )

            // The result is published and the evaluating flag cleared on Main before the result is
            // passed to recordOsceResult.
            withContext(Dispatchers.Main) {
                _osceEvaluationResult.value = result
                _osceIsEvaluating.value = false
                recordOsceResult(result)
            }
        }
    }
}
