/*
 * Runs the app's study-assistant chat and its Gemini calls. The user's API key and a forced
 * on-device mode are kept in a private preferences file and mirrored into StateFlows that the UI
 * observes. askAiQuestion appends the user's message, then on an IO coroutine answers one of three
 * ways: by searching local questions when that mode is forced, by calling the Gemini text
 * endpoint, or with a notice when no key is set. Both Gemini callers block on OkHttp and walk a
 * fixed model list with retries, so they must run off the main thread. Other entry points turn a
 * photo into stored workspace MCQs, build a ready-made prompt for the current screen, and serve or
 * generate paid mnemonic cards.
 */
package com.example.ui.coordinator

import android.app.Application
import android.content.Context
import com.example.data.QuestionMnemonicEntity
import com.example.data.QuizDatabase
import com.example.data.QuizQuestion
import com.example.data.QuizRepository
import com.example.ui.ActiveStudyContext
import com.example.ui.AiChatMessage
import com.example.ui.Screen
import com.example.ui.coordinator.addWorkspaceQuestionImage as insertWorkspaceQuestionImage
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Specialized Coordinator to isolate Clinical AI (Gemini Cloud & Local) Interactions.
 * Holds AI persistence settings, chat history, and network generation calls.
 */
class AiAssistantCoordinator(
    private val application: Application,
    private val coroutineScope: CoroutineScope,
    private val repository: QuizRepository,
    internal val database: QuizDatabase,
    private val getIdentityCoordinator: () -> IdentitySecurityCoordinator
) {

    /**
     * Private preferences file that backs the two persisted settings below. Writes use apply(), so
     * the flow updates at once and the disk write happens asynchronously.
     */
    private val aiPrefs = application.getSharedPreferences("ai_assistant_prefs", Context.MODE_PRIVATE)
    // The Gemini address is the setting "gemini_url" of cloud_sync_prefs when set.
    internal val geminiUrl: String
        get() = application.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE).getString("gemini_url", null)
            ?: "https://generativelanguage.googleapis.com"

    /**
     * Seeded from the stored key at construction. saveCustomApiKey is the only writer here; it
     * keeps the flow and the preference in step and always stores the trimmed value.
     */
    private val _aiUserApiKey = MutableStateFlow(aiPrefs.getString("custom_api_key", "") ?: "")
    val aiUserApiKey: StateFlow<String> = _aiUserApiKey.asStateFlow()

    /**
     * Seeded from preferences. When true, askAiQuestion answers from the local question bank and
     * never contacts Gemini, even when a key is saved.
     */
    private val _forceOnDeviceMode = MutableStateFlow(aiPrefs.getBoolean("force_on_device_mode", false))
    val forceOnDeviceMode: StateFlow<Boolean> = _forceOnDeviceMode.asStateFlow()

    /**
     * Not persisted, so the sheet starts hidden each time the coordinator is created.
     */
    private val _showAiSheet = MutableStateFlow(false)
    val showAiSheet: StateFlow<Boolean> = _showAiSheet.asStateFlow()

    /**
     * Chat history in display order, oldest first, starting with one assistant greeting. Messages
     * are added with update, which applies each change atomically even when the IO coroutine and
     * the caller write at the same time.
     */
    private val _aiMessages = MutableStateFlow<List<AiChatMessage>>(listOf(
        AiChatMessage(isUser = false, text = "Hello! I'm your AI Study Assistant. Ask me medical questions, paste quiz options to confirm answers, or clarify concepts!")
    ))
    val aiMessages: StateFlow<List<AiChatMessage>> = _aiMessages.asStateFlow()

    /**
     * Busy flag that limits the chat to one pending question. It is set before the coroutine
     * starts and cleared just before the reply is appended.
     */
    private val _aiIsLoading = MutableStateFlow(false)
    val aiIsLoading: StateFlow<Boolean> = _aiIsLoading.asStateFlow()

    /**
     * Updates the in-memory flag first so the UI reacts at once, then persists it. A question
     * already in flight has read the old value; the next askAiQuestion call uses the new one.
     */
    fun setForceOnDeviceMode(force: Boolean) {
        _forceOnDeviceMode.value = force
        aiPrefs.edit().putBoolean("force_on_device_mode", force).apply()
    }

    /**
     * With no argument the sheet flips its current state; true or false sets it outright. For
     * example, toggleAiSheet() on a hidden sheet shows it, while toggleAiSheet(false) always hides
     * it.
     */
    fun toggleAiSheet(show: Boolean? = null) {
        _showAiSheet.value = show ?: !_showAiSheet.value
    }

    /**
     * Whitespace around a pasted key is dropped before it is shown or stored, so " abc " is saved
     * as "abc". A blank key clears the setting.
     */
    fun saveCustomApiKey(key: String) {
        val trimmed = key.trim()
        _aiUserApiKey.value = trimmed
        aiPrefs.edit().putString("custom_api_key", trimmed).apply()
    }

    /**
     * Returns the trimmed stored key, or an empty string when that key is blank or equals the
     * literal MY_GEMINI_API_KEY. Callers can therefore treat a blank result as "no key".
     */
    fun getEffectiveApiKey(): String {
        val customKey = _aiUserApiKey.value.trim()
        return if (customKey.isNotBlank() && customKey != "MY_GEMINI_API_KEY") customKey else ""
    }

    /**
     * Resets the history to a single assistant line and drops all earlier turns. The loading flag
     * is left alone, so a reply still in flight is appended after the reset.
     */
    fun clearAiMessages() {
        _aiMessages.value = listOf(
            AiChatMessage(isUser = false, text = "Chat cleared. What medical topic or question would you like help with?")
        )
    }

    /**
     * Appends without the blank and busy checks that askAiQuestion applies, and leaves the loading
     * flag unchanged.
     */
    fun addAiMessage(msg: AiChatMessage) {
        _aiMessages.update { it + msg }
    }

    /**
     * Entry point for the chat box. Everything before the launch runs on the caller's thread, so
     * the empty check, the busy check and the echo of the user's message all happen synchronously.
     */
    fun askAiQuestion(promptText: String) {
        val text = promptText.trim()
        // Blank prompts, and prompts sent while an answer is pending, are dropped silently;
        // nothing is added to the history.
        if (text.isEmpty() || _aiIsLoading.value) return

        val userMsg = AiChatMessage(isUser = true, text = text)
        _aiMessages.update { it + userMsg }
        _aiIsLoading.value = true

        // Both the network call and the DAO query block, so the work moves to IO. StateFlow values
        // may be written from any thread.
        coroutineScope.launch(Dispatchers.IO) {
            val isOnDeviceForced = _forceOnDeviceMode.value
            val autoKey = getEffectiveApiKey()
            // False whenever local mode is forced, so the cloud branch below runs only for a
            // usable key with local mode off.
            val isKeyConfigured = !isOnDeviceForced && autoKey.isNotBlank() && autoKey != "MY_GEMINI_API_KEY"

            // Three outcomes. Forced local mode searches the question bank. A usable key tries
            // Gemini and turns a null or blank result into a connection notice. No key yields a
            // setup notice. No branch falls back to local search on its own.
            val responseText: String? = if (isOnDeviceForced) {
                // FORCED LOCAL MODE
                generateOnDeviceLocalAiAnswer(text, isCloudAttempted = false)
            } else if (isKeyConfigured) {
                // TRY GEMINI CLOUD FIRST
                val cloudResponse = callGeminiApi(text, autoKey)
                // callGeminiApi returns null only after exhausting every model and retry, so
                // reaching this notice can take several timed-out requests.
                if (cloudResponse.isNullOrBlank()) {
                    "⚠️ **Cloud AI Connection Notice**\n\n" +
                    "Could not reach Google Gemini Cloud Intelligence due to network latency or connection timeout.\n\n" +
                    "• Please check your internet connection and tap to retry.\n" +
                    "• If you are offline or in an area with poor reception, switch to **Local AI** in the top bar to search clinical questions instantly with zero data usage."
                } else {
                    cloudResponse
                }
            } else {
                "⚠️ **Gemini Cloud Key Not Configured**\n\n" +
                "Please add your free Gemini API key in **Settings → AI Engine**, or tap the top bar badge to switch to **Local AI (Offline Mode)**."
            }

            // Cleared before the reply is added, so the UI can briefly show not-loading without
            // the answer. Both writes happen on the IO thread.
            _aiIsLoading.value = false
            _aiMessages.update {
                it + AiChatMessage(
                    isUser = false,
                    text = responseText ?: "No response generated. Please retry."
                )
            }
        }
    }

    /**
     * Offline answer builder. It first matches the whole prompt as one case-insensitive substring
     * against six text fields of every stored question and formats the first hit as a Markdown
     * table. With no hit, it picks a canned topic table by keyword.
     */
    private suspend fun generateOnDeviceLocalAiAnswer(promptText: String, isCloudAttempted: Boolean): String {
        return withContext(Dispatchers.IO) {
            // Loads the full question table into memory on every call, so the cost grows with the
            // size of the bank.
            val allQuestions = database.quizDao().getAllQuestions()
            // The prompt is matched as a whole, not word by word. "labetalol" matches a question
            // whose explanation mentions it, but "labetalol dose" matches only text containing
            // that exact phrase. Of the options, only A and B are searched.
            val matches = allQuestions.filter {
                it.question.contains(promptText, ignoreCase = true) ||
                it.explanation.contains(promptText, ignoreCase = true) ||
                it.answer.contains(promptText, ignoreCase = true) ||
                it.materialName.contains(promptText, ignoreCase = true) ||
                it.optionA.contains(promptText, ignoreCase = true) ||
                it.optionB.contains(promptText, ignoreCase = true)
            }

            val builder = java.lang.StringBuilder()
            builder.append("📱 **On-Device Local AI Response**\n\n")

            if (matches.isNotEmpty()) {
                // Only the first match in DAO order is shown; later matches are ignored.
                val match = matches.first()
                builder.append("### 🎯 Local Study Match\n")
                builder.append("**Question:** ${match.question}\n\n")
                builder.append("| Component | Details |\n")
                builder.append("|---|---|\n")
                // Example: correctOption "C" with answer "Heparin" renders as "Choice C
                // (Heparin)".
                builder.append("| **Correct Option** | Choice ${match.correctOption} (${match.answer}) |\n")
                builder.append("| **Material** | ${match.materialName} |\n\n")
                if (match.explanation.isNotBlank()) {
                    builder.append("💡 **Clinical Rationale:**\n${match.explanation}\n\n")
                }
            } else {
                // OFFLINE MEDICAL FALLBACK ANSWERS BY KEYWORD
                val query = promptText.lowercase(Locale.ROOT)
                
                // The branches are checked in this order and the first hit wins. All are plain
                // substring tests on the lower-cased prompt except "mi", which must be a whole
                // word (or STEMI/NSTEMI), so a short key like "bp" also matches inside longer words.
                if (query.contains("chest pain") || Regex("\\b(n?ste)?mi\\b").containsMatchIn(query) || query.contains("infarction")) {
                    // Example: "Management of STEMI" lower-cases to "management of stemi", which
                    // the regex matches. "admit" does not match, because its "mi" has no word
                    // boundary.
                    builder.append("## 🫀 Acute Chest Pain: Differential & Approach\n\n")
                    builder.append("| Diagnosis | Clinical Clue | First-line Test |\n")
                    builder.append("|---|---|---|\n")
                    builder.append("| **STEMI / ACS** | Crushing retrosternal pain, radiation to jaw/arm | 12-lead ECG → Troponin |\n")
                    builder.append("| **Aortic Dissection** | Tearing interscapular pain, pulse asymmetry | CT Angiography |\n")
                    builder.append("| **Pulmonary Embolism** | Pleuritic pain, tachycardia, hypoxia | CTPA / Wells Score |\n")
                    builder.append("| **Tension Pneumo** | Hyper-resonance, tracheal deviation | Needle decompression |\n\n")
                    builder.append("💡 **Immediate MONA Protocol:** Oxygen (if SpO2 < 90%) → Sublingual Nitro → Aspirin 300mg chewed → Morphine for refractory pain.\n")
                    builder.append("\n⚠️ **Contraindication Alert:** Avoid nitrates if RV infarction (ST elevation in V4R) or recent PDE-5 inhibitor use.")
                } else if (query.contains("fever") || query.contains("pediatric") || query.contains("child")) {
                    // Reached only when no chest-pain key hit. Fever is tested before
                    // hypertension, so "child with high bp" lands here and not in the pregnancy
                    // table.
                    builder.append("## 👶 Pediatric Fever & Triage Protocol\n\n")
                    builder.append("⚠️ **Red Flags to Rule Out:** Lethargy → Poor feeding → Bulging fontanelle → Non-blanching petechial rash → Grunting.\n\n")
                    builder.append("| Age Bracket | High-Risk Pathogens | Initial Empirical Workup |\n")
                    builder.append("|---|---|---|\n")
                    builder.append("| **< 28 days** | GBS, E. coli, Listeria | Full Septic Screen (LP + Blood + Urine) |\n")
                    builder.append("| **1 - 3 months** | Strep pneumo, N. meningitidis | Blood culture, Urinalysis, CXR |\n")
                    builder.append("| **> 3 months** | Viral URI, UTI, Otitis | Clinical exam, Urine dipstick |\n\n")
                    builder.append("💡 **Symptomatic Relief:** Paracetamol 15mg/kg every 4-6 hours (Max 60mg/kg/day).")
                } else if (query.contains("hypertension") || query.contains("bp") || query.contains("preeclampsia")) {
                    // Reached only when neither earlier branch matched; for example, "preeclampsia
                    // workup" lands here.
                    builder.append("## 🤰 Hypertensive Disorders in Pregnancy\n\n")
                    builder.append("| Condition | Diagnostic Criteria | First-Line Therapy |\n")
                    builder.append("|---|---|---|\n")
                    builder.append("| **Gestational HTN** | BP >= 140/90 after 20w, No proteinuria | Oral Labetalol / Nifedipine |\n")
                    builder.append("| **Preeclampsia** | BP >= 140/90 + Proteinuria / End-organ signs | Labetalol + Delivery planning |\n")
                    builder.append("| **Eclampsia** | Preeclampsia + Generalized tonic-clonic seizures | IV Magnesium Sulfate (Loading 4g) |\n\n")
                    builder.append("💡 **Seizure Prophylaxis Protocol:** IV MgSO4 4g loading dose over 10-15 min → 1g/hr maintenance for 24h post-delivery.")
                } else {
                    // GENERIC CLINICAL OUTPUT
                    builder.append("## 🩺 Clinical Concept Breakdown\n\n")
                    // Any prompt with no question match and no keyword hit gets this same generic
                    // table.
                    builder.append("| Stage | Action Plan |\n")
                    builder.append("|---|---|\n")
                    builder.append("| **1. Evaluation** | ABCDE Primary Survey → Focused History |\n")
                    builder.append("| **2. Investigations** | Baseline CBC, Chem-7, ECG, targeted imaging |\n")
                    builder.append("| **3. Management** | Immediate stabilization → Definitive therapy |\n\n")
                    builder.append("💡 **High-Yield Takeaway:** Prioritize ruling out life threats before symptomatic therapy.")
                }
            }

            // The tip depends only on the stored key being empty after trimming. It is appended
            // both to question matches and to keyword answers.
            if (_aiUserApiKey.value.trim().isEmpty()) {
                builder.append("\n\n---\n")
                builder.append("💡 *Tip: Running in On-Device Local Search Mode. You can add your free Gemini API key from Google AI Studio in Settings to supercharge answers with live cloud AI!*")
            }
            builder.toString()
        }
    }

    /**
     * Blocking text-generation call. It sends the prompt with a fixed tutor system instruction,
     * trying each model in order with up to two attempts per model. It returns the joined text of
     * the first non-blank answer, or null. Network I/O runs on the calling thread, so Android
     * requires this to be called off the main thread.
     */
    fun callGeminiApi(prompt: String, apiKey: String): String? {
        // Returns null without sending any request; askAiQuestion turns that null into its
        // connection notice.
        if (apiKey.isEmpty() || apiKey == "MY_GEMINI_API_KEY") return null

        // Order matters: a later model is tried only after the earlier one fails or returns no
        // text.
        val modelsToTry = listOf(
            "gemini-2.5-flash",
            "gemini-3.5-flash",
            "gemini-flash-latest"
        )

        // System instruction sent with every text request. It restricts answers to medical topics
        // and fixes formatting rules for the chat view, such as no ASCII diagrams and no LaTeX
        // arrows.
        val systemPrompt = """You are an expert medical study tutor and clinical mentor for MBBS students, medical residents, and licensing candidates.

RULE 1: DOMAIN GATEKEEPER & TOKEN CONSERVATION (STRICT)
- You ONLY answer questions related to medicine, anatomy, physiology, pharmacology, pathology, clinical medicine, surgery, obstetrics & gynecology, pediatrics, and healthcare sciences.
- If the student query is non-medical (e.g. sports, football scores, pop culture, non-medical coding, politics, general trivia, creative writing):
  → POLITELY REFUSE in exactly 1-2 sentences to conserve tokens:
  "I am your clinical study tutor dedicated exclusively to medical and healthcare sciences. Please ask a clinical concept, anatomy, pharmacology, pathology, or exam question to continue."
  → DO NOT provide any general trivia or preamble.

RULE 2: CLINICAL OUTPUT ARCHITECTURE (INVERTED PYRAMID)
Structure your medical response cleanly based on query type:
A) FOR QUIZ & EXAM QUESTIONS:
   1. Direct Verdict (1–2 sentences: why the correct choice is right and why key distractors are wrong).
   2. Numbered Causal Mechanism: Explain step-by-step pathophysiological progression.
   3. Conditional Comparative Table: ONLY when comparing 2 or more differential diagnoses, classifications, or drug classes, or if explicitly requested.
   4. High-Yield Clinical Pearl or ⚠️ Red Flag (1 concise bullet).

B) FOR DIRECT MEDICAL CONCEPT INQUIRIES (e.g., "What is connective tissue?"):
   1. High-Yield Definition (1–2 concise sentences).
   2. Core Structural / Functional Breakdown or Mechanism.
   3. Conditional Table: ONLY if comparing subtypes, stages, or classifications; otherwise use clean bullet points.
   4. High-Yield Clinical / Board Correlation (1 concise bullet).

RULE 3: LINEAR CAUSAL CHAINS & ARROWS (MANDATORY)
- Express all mechanisms and pathways as a linear numbered progression with inline arrows:
  1. [Trigger/Etiology] → 2. [Cellular/Physiological Change] → 3. [Consequence/Presentation]
- Use standard unicode symbols:
  • "→" for causal progression (leads to / results in)
  • "↑" for elevated / increased / upregulated (e.g., ↑ serum potassium)
  • "↓" for decreased / reduced / deficient (e.g., ↓ glomerular filtration)
- STRICT PROHIBITION: NEVER use LaTeX math tags (e.g., \downarrow, \rightarrow, \to). All arrows must be inline unicode.

RULE 4: DIAGRAM & ASCII PROHIBITION (MOBILE VIEWPORT SAFETY)
- STRICT PROHIBITION: NEVER generate ASCII art, box-drawing characters (┌, ─, │, └, ┼, ▼, ▲), or monospace code-block diagrams. Mobile screens distort and wrap ASCII trees.

RULE 5: TABLE GOVERNANCE
- Default to structured bullet lists.
- Do NOT generate tables for simple descriptions or single entities.
- When generating tables: Hard cap of 4–5 columns maximum. Cells must be concise.

Keep responses high-yield, exam-focused, and concise."""

        // Request body in the generateContent shape: one user content with a single text part, the
        // system instruction as its own field, and generation settings. Temperature 0.2 keeps
        // answers steady, and output is capped at 8192 tokens.
        val payload = JSONObject()
            .put("contents", JSONArray()
                .put(JSONObject()
                    .put("parts", JSONArray()
                        .put(JSONObject().put("text", prompt))
                    )
                )
            )
            .put("systemInstruction", JSONObject()
                .put("parts", JSONArray()
                    .put(JSONObject().put("text", systemPrompt))
                )
            )
            .put("generationConfig", JSONObject()
                .put("temperature", 0.2)
                .put("maxOutputTokens", 8192)
            )

        val mediaType = "application/json; charset=utf-8".toMediaType()
        // Built once and reused for every attempt; a body created from a string can be written
        // more than once.
        val requestBody = payload.toString().toRequestBody(mediaType)
        // A new client is built per call, with 20 s connect and write timeouts and a 60 s read
        // timeout to leave room for long answers.
        val client = OkHttpClient.Builder()
            .connectTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        // At most six requests: three models times two attempts. Example: model one answers 429
        // twice (waiting 1 s, then 2 s), model two returns 400 and is skipped at once, and model
        // three answers with the text that is returned.
        for (model in modelsToTry) {
            for (attempt in 0..1) {
                try {
                    // The base address comes from geminiUrl, re-read on each attempt, and the key
                    // is passed as a query parameter.
                    val url = "$geminiUrl/v1beta/models/$model:generateContent?key=$apiKey"
                    val request = Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    val code = response.code
                    // The body is read before the status check so the error text can be logged on
                    // failure.
                    val bodyString = response.body?.string() ?: ""

                    if (response.isSuccessful) {
                        val json = JSONObject(bodyString)
                        val candidates = json.optJSONArray("candidates")
                        // A success without candidates or text parts falls through, so the same
                        // model is asked once more and then the next one.
                        if (candidates != null && candidates.length() > 0) {
                            val firstCandidate = candidates.getJSONObject(0)
                            val content = firstCandidate.optJSONObject("content")
                            val parts = content?.optJSONArray("parts")
                            if (parts != null && parts.length() > 0) {
                                val resText = java.lang.StringBuilder()
                                // All text parts of the first candidate are joined in order; empty
                                // or non-text parts are skipped.
                                for (i in 0 until parts.length()) {
                                    val partObj = parts.getJSONObject(i)
                                    val t = partObj.optString("text", "")
                                    if (t.isNotEmpty()) {
                                        resText.append(t)
                                    }
                                }
                                val finalResult = resText.toString().trim()
                                // A reply that is only whitespace counts as no answer, and the
                                // loop continues.
                                if (finalResult.isNotBlank()) return finalResult
                            }
                        }
                    } else {
                        android.util.Log.w("GeminiAi", "Model $model attempt $attempt failed with HTTP $code: $bodyString")
                        // For 429 and 503 the loop waits 1 s after the first attempt and 2 s after
                        // the second. After the second wait, the next model is tried.
                        if (code == 429 || code == 503) {
                            // Back off before retrying same model
                            Thread.sleep(1000L * (attempt + 1))
                        } else {
                            // Other errors: move on to the next model
                            break
                        }
                    }
                } catch (e: Exception) {
                    // Network errors, timeouts and JSON parse failures all land here. After an 800
                    // ms pause the same model is retried, then the next model.
                    android.util.Log.e("GeminiAi", "API call exception for $model attempt $attempt", e)
                    try { Thread.sleep(800) } catch (_: Exception) {}
                }
            }
        }

        // Reached only when no model and no attempt gave usable text.
        return null
    }

    /**
     * Multimodal Vision OCR call.
     * Sends binary image bytes encoded as Base64 to vision-capable Gemini models with fallback recovery.
     */
    fun callGeminiMultimodalVisionApi(prompt: String, imageBytes: ByteArray, mimeType: String = "image/jpeg", apiKey: String): String? {
        // This guard uses isBlank, so a whitespace-only key also returns null without any request.
        if (apiKey.isBlank() || apiKey == "MY_GEMINI_API_KEY") return null

        // NO_WRAP keeps the Base64 text on one line so it fits as a single JSON string value.
        val base64Image = android.util.Base64.encodeToString(imageBytes, android.util.Base64.NO_WRAP)
        val modelsToTry = listOf(
            "gemini-2.5-flash",
            "gemini-3.5-flash",
            "gemini-flash-latest"
        )

        // Longer connect and write timeouts than the text call, because the upload carries the
        // whole image; the read timeout is 50 s.
        val client = okhttp3.OkHttpClient.Builder()
            .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(50, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        // Same model order and two-attempt loop as callGeminiApi, but with no pause after an
        // exception.
        for (model in modelsToTry) {
            for (attempt in 0..1) {
                try {
                    val url = "$geminiUrl/v1beta/models/$model:generateContent?key=$apiKey"
                    
                    // The request holds the prompt text part followed by an inline_data image
                    // part. No system instruction or generation settings are sent, so the model's
                    // defaults apply.
                    val payload = org.json.JSONObject().put("contents", org.json.JSONArray()
                        .put(org.json.JSONObject()
                            .put("parts", org.json.JSONArray()
                                .put(org.json.JSONObject().put("text", prompt))
                                .put(org.json.JSONObject().put("inline_data", org.json.JSONObject()
                                    .put("mime_type", mimeType)
                                    .put("data", base64Image))
                                )
                            )
                        )
                    )

                    val mediaType = "application/json; charset=utf-8".toMediaType()
                    val requestBody = payload.toString().toRequestBody(mediaType)

                    val request = okhttp3.Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build()

                    val response = client.newCall(request).execute()
                    val code = response.code
                    val bodyString = response.body?.string() ?: ""

                    if (response.isSuccessful) {
                        val json = org.json.JSONObject(bodyString)
                        val candidates = json.optJSONArray("candidates")
                        if (candidates != null && candidates.length() > 0) {
                            val firstCandidate = candidates.getJSONObject(0)
                            val content = firstCandidate.optJSONObject("content")
                            val parts = content?.optJSONArray("parts")
                            if (parts != null && parts.length() > 0) {
                                // Only the first part's text is returned, and it is not trimmed;
                                // callers must strip any fences or whitespace themselves.
                                val resText = parts.getJSONObject(0).optString("text")
                                if (resText.isNotBlank()) return resText
                            }
                        }
                    } else {
                        // Same back-off as the text call: wait 1 s, then 2 s, for 429 or 503. Any
                        // other status moves on to the next model without logging the body.
                        if (code == 429 || code == 503) {
                            Thread.sleep(1000L * (attempt + 1))
                        } else {
                            break
                        }
                    }
                } catch (e: Exception) {
                    // The exception is logged and the next attempt starts immediately.
                    android.util.Log.e("GeminiVisionOcr", "Multimodal API call failed for $model attempt $attempt", e)
                }
            }
        }
        // Null means no model produced a non-blank first text part.
        return null
    }

    /**
     * Turns a photo of notes into stored workspace questions. On IO it checks for a stored key,
     * asks the vision call for a JSON array of MCQs, creates the OCR material if needed and saves
     * each question. Results go to onResult on the main thread through one of four report helpers.
     */
    fun generateQuestionsFromMultimodalImage(context: Context, imageBytes: ByteArray, mimeType: String = "image/jpeg", subject: String, onResult: (Boolean, String) -> Unit) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // Reads the stored key directly rather than through getEffectiveApiKey; the
                // literal MY_GEMINI_API_KEY is rejected below.
                val userKey = _aiUserApiKey.value.trim()
                val defaultKey = "" // No static API key
                val keyToUse = if (userKey.isNotBlank()) userKey else defaultKey

                // Without a usable key nothing is sent, and the missing-key report runs on the
                // main thread.
                if (keyToUse.isBlank() || keyToUse == "MY_GEMINI_API_KEY") {
                    withContext(Dispatchers.Main) { reportMissingVisionKey(onResult) }
                    return@launch
                }

                val prompt = """You are Gemini 2.5 Flash Multimodal Vision OCR.
1. Transcribe all text, handwritten clinical notes, whiteboards, or diagrams present in this image.
2. Based on the transcribed medical content, generate 3 to 5 high-yield 5-option (A-E) clinical MCQs for subject '$subject'.
3. Return ONLY a valid JSON array of question objects without markdown formatting or code blocks:
[
  {
    "question": "Question text...",
    "optionA": "Option A...",
    "optionB": "Option B...",
    "optionC": "Option C...",
    "optionD": "Option D...",
    "optionE": "Option E...",
    "correctAnswer": "A",
    "explanation": "Detailed explanation..."
  }
]"""

                val rawResponse = callGeminiMultimodalVisionApi(prompt, imageBytes, mimeType, keyToUse)
                // A null or blank vision reply ends the job before any material or question is
                // created.
                if (rawResponse.isNullOrBlank()) {
                    withContext(Dispatchers.Main) { reportVisionFailure(onResult) }
                    return@launch
                }

                // Strips Markdown code fences the model may add despite the prompt; for example,
                // "```json\n[...]\n```" becomes "[...]". Any other stray text makes the JSONArray
                // parse throw, which the catch below handles.
                val cleanJson = rawResponse.replace(Regex("```json|```"), "").trim()
                val jsonArray = JSONArray(cleanJson)
                // One material per subject: subject "Cardiology" gives "Multimodal Photo OCR Notes
                // (Cardiology)", so repeated photos for a subject add to the same list.
                val ocrMaterialName = "Multimodal Photo OCR Notes ($subject)"
                // The questions are listed under their own workspace material, made on first use.
                if (repository.getWorkspaceMaterialDirect(ocrMaterialName) == null) {
                    repository.createWorkspaceMaterial(ocrMaterialName, subject)
                }
                var count = 0
                // Each item is saved as soon as it is parsed. If a later item throws, the earlier
                // items stay stored, and onResult gets the error report instead of a count.
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    // question, optionA, optionB and correctAnswer are required, since getString
                    // throws when they are absent. The remaining fields default to empty.
                    val qText = obj.getString("question")
                    val optA = obj.getString("optionA")
                    val optB = obj.getString("optionB")
                    val optC = obj.optString("optionC", "")
                    val optD = obj.optString("optionD", "")
                    val optE = obj.optString("optionE", "")
                    val correct = obj.getString("correctAnswer")
                    val expl = obj.optString("explanation", "")

                    // Every item is passed id 0 and type vignette, and a blank optionE becomes
                    // null. The answer text is copied from the chosen option: correctAnswer " b "
                    // normalizes to "B" and takes optionB's text. A value outside A–E, such as
                    // "AB", is stored upper-cased as the letter, and the raw value becomes the
                    // answer.
                    val workspaceQuestion = com.example.data.WorkspaceQuestion(
                        materialName = ocrMaterialName,
                        id = 0,
                        type = "vignette",
                        question = qText,
                        optionA = optA,
                        optionB = optB,
                        optionC = optC,
                        optionD = optD,
                        optionE = optE.ifBlank { null },
                        correctOption = correct.trim().uppercase(),
                        answer = when (correct.trim().uppercase()) {
                            "A" -> optA
                            "B" -> optB
                            "C" -> optC
                            "D" -> optD
                            "E" -> optE
                            else -> correct
                        },
                        explanation = expl,
                        sourceSection = "Gemini 2.5 Flash Vision OCR"
                    )
                    repository.addWorkspaceQuestion(workspaceQuestion)
                    // count equals the number of saved items and is what the success report
                    // receives.
                    count++
                }

                // Each of the four report helpers is called on the main thread, so the callback
                // can touch UI state.
                withContext(Dispatchers.Main) { reportParsedQuestionCount(count, onResult) }
            } catch (e: Exception) {
                // Catches JSON errors, repository failures and anything thrown by the report
                // helper above.
                android.util.Log.e("AiAssistantCoordinator", "Error in Gemini Vision OCR question generation", e)
                withContext(Dispatchers.Main) { reportVisionError(e, onResult) }
            }
        }
    }

    /**
     * Builds a one-tap assistant prompt for what the user is viewing. On the quiz or cram screen
     * with a question, it asks for an MCQ or True/False breakdown. On the PDF reader it asks for a
     * topic summary, and in an OSCE session for a checklist. Every other case, including quiz or
     * cram with a null question, returns null.
     */
    fun getActiveStudyContext(screen: Screen, currentQuestion: QuizQuestion?): ActiveStudyContext? {
        // Normalizes an option to "X) text" by stripping a leading copy of its own letter followed
        // by dots, brackets, dashes or spaces. For prefix "B", "b) Aspirin" gives "B) Aspirin". If
        // stripping leaves nothing, as with "B.", the trimmed original is kept, giving "B) B.".
        fun cleanOpt(prefix: String, text: String): String {
            val trimmed = text.trim()
            val stripped = trimmed.replace(Regex("^[${prefix.lowercase()}${prefix.uppercase()}][.)\\-\\s]+", RegexOption.IGNORE_CASE), "").trim()
            return "$prefix) ${if (stripped.isNotBlank()) stripped else trimmed}"
        }

        return when {
            currentQuestion != null && (screen is Screen.Quiz || screen is Screen.Cram) -> {
                // Empty options are dropped, so each letter stays tied to its own field but the
                // list can have gaps, such as A, B, D when C is empty.
                val rawOpts = listOfNotNull(
                    currentQuestion.optionA.takeIf { it.isNotEmpty() }?.let { "A" to it },
                    currentQuestion.optionB.takeIf { it.isNotEmpty() }?.let { "B" to it },
                    currentQuestion.optionC.takeIf { it.isNotEmpty() }?.let { "C" to it },
                    currentQuestion.optionD.takeIf { it.isNotEmpty() }?.let { "D" to it },
                    currentQuestion.optionE?.takeIf { it.isNotEmpty() }?.let { "E" to it },
                    currentQuestion.optionF?.takeIf { it.isNotEmpty() }?.let { "F" to it }
                )

                // For multiple_tf, correctOption is read as one character per statement: "TFTFF"
                // marks A True, B False and so on. Any other character, or a string shorter than
                // the list, shows Unknown. The index is the statement's position in the filtered
                // option list.
                if (currentQuestion.type == "multiple_tf") {
                    val statementsList = rawOpts.mapIndexed { idx, (opt, text) ->
                        val cleanStatement = text.trim().replace(Regex("^$opt[.)\\-\\s]+", RegexOption.IGNORE_CASE), "").trim()
                        val isTrue = currentQuestion.correctOption.getOrNull(idx) == 'T'
                        val keyLabel = if (isTrue) "True" else if (currentQuestion.correctOption.getOrNull(idx) == 'F') "False" else "Unknown"
                        "$opt) $cleanStatement [Official Key: $keyLabel]"
                    }.joinToString("\n")
                    
                    val stem = currentQuestion.displayStem
                    // The answer is added as a summary only when it is non-blank and differs from
                    // the raw key string.
                    val answerSummary = if (currentQuestion.answer.isNotBlank() && currentQuestion.answer != currentQuestion.correctOption) "**Summary Answer:** ${currentQuestion.answer}\n\n" else ""
                    // The last listed letter sets the "A through X" wording; with no options the
                    // wording uses E.
                    val lastLetter = rawOpts.lastOrNull()?.first ?: "E"
                    
                    val explicitPrompt = "Please analyze this MBBS Multiple True/False Question:\n\n**Stem / Question:** $stem\n\n**Statements & Official Keys:**\n$statementsList\n\n${answerSummary}**Provide a structured high-yield clinical breakdown:**\n1. 🔍 **Statement-by-Statement Rationale**: Explain clearly with medical evidence why EACH statement (A through $lastLetter) is TRUE or FALSE.\n2. 🔬 **Pathophysiological Mechanisms**: Detail causal progression with inline unicode arrows (→, ↑, ↓).\n3. ⚠️ **Common Exam Pitfalls & Pearls**: Distinguish high-yield clinical nuances and traps examiners test."
                    
                    ActiveStudyContext("Explain Multiple T/F Question", explicitPrompt)
                } else {
                    val formattedOptions = rawOpts.joinToString("\n") { (prefix, txt) -> cleanOpt(prefix, txt) }
                    
                    val rawAnsTxt = currentQuestion.answer.trim()
                    // Strips a leading option letter from the stored answer, so "C. Heparin" or
                    // "c) Heparin" becomes "Heparin". The lookahead skips text where the letter is
                    // followed by whitespace, so "A cardiac tamponade" keeps its article. If
                    // stripping empties the text, the raw answer is used instead.
                    val strippedAnsTxt = rawAnsTxt.replace(Regex("^(?![A-Fa-f]\\s)[A-Fa-f][.)\\-\\s]+", RegexOption.IGNORE_CASE), "").trim()
                    val cleanAnswerText = if (strippedAnsTxt.isNotBlank()) strippedAnsTxt else currentQuestion.answer
                    
                    val explicitPrompt = "Please analyze this MBBS MCQ:\n\n" +
                                 "**Question:** ${currentQuestion.displayStem}\n\n" +
                                 "**Options:**\n$formattedOptions\n\n" +
                                 "**Correct Choice:** Option ${currentQuestion.correctOption} ($cleanAnswerText)\n\n" +
                                 "**Provide a structured high-yield clinical explanation:**\n" +
                                 "1. 🎯 **Direct Verdict**: Clear 1–2 sentence statement of why Option ${currentQuestion.correctOption} is correct.\n" +
                                 "2. 🔬 **Step-by-Step Pathophysiological Mechanism**: Linear causal chain using unicode progression arrows (→, ↑, ↓).\n" +
                                 "3. 📊 **Differential Comparison Table**: Include ONLY when comparing differential diagnoses, classifications, or drug mechanisms; otherwise use clean bullet points.\n" +
                                 "4. 💡 **High-Yield Clinical Pearl / Red Flag**: Key board takeaway or diagnostic trap to remember."
                    ActiveStudyContext("Explain Current Question", explicitPrompt)
                }
            }
            screen is Screen.PdfReader -> {
                val prompt = "Please provide a structured high-yield medical summary, pathophysiological mechanisms, and conditional differential comparison tables for the topic: ${screen.materialName} (${screen.subjectName})."
                // The chip label keeps only the first 20 characters of the material name and
                // always adds "...", even for short names.
                ActiveStudyContext("Summarize ${screen.materialName.take(20)}...", prompt)
            }
            screen is Screen.OsceSession -> {
                // The raw caseId is used as the station name.
                val prompt = "Please provide a rapid clinical OSCE clerking checklist, differential diagnosis table, and red flags for station: ${screen.caseId}."
                ActiveStudyContext("OSCE Station Guide", prompt)
            }
            else -> null
        }
    }

    /**
     * Read-only lookup of a stored card by material name and question id. It runs on IO, so
     * callers may suspend from the main thread.
     */
    suspend fun getQuestionMnemonic(materialName: String, questionId: Int): com.example.data.QuestionMnemonicEntity? {
        return withContext(Dispatchers.IO) {
            database.quizDao().getQuestionMnemonic(materialName, questionId)
        }
    }

    /**
     * Returns at once and inserts on IO. The call goes through the import alias because, inside
     * this class, the bare name would resolve to this member (Kotlin prefers members over
     * extensions) and the method would call itself.
     */
    fun addWorkspaceQuestionImage(materialName: String, questionId: Int, imageUrl: String, caption: String = "") {
        coroutineScope.launch(Dispatchers.IO) {
            insertWorkspaceQuestionImage(materialName, questionId, imageUrl, caption)
        }
    }

    /**
     * Returns the cached mnemonic & clinical differential diagnosis card for a question,
     * or generates a new one. Requires an active license.
     */
    fun generateMnemonicAndDdx(question: QuizQuestion, isCore: Boolean, onResult: (String?, String?) -> Unit) {
        // Launched on the scope's own dispatcher, so onResult runs there; only the lookup of an
        // existing card is moved to IO.
        coroutineScope.launch {
            val identity = getIdentityCoordinator()
            // Any one of three flags unlocks the feature: the cloud-sync activation or either of
            // the two cloud flags on the auth state.
            val isPaid = identity.isCloudSyncActivated.value || identity.userAuthState.value.isPaidInCloud || identity.userAuthState.value.isActivatedInCloud
            if (!isPaid) {
                // Unpaid users see the paywall, and onResult receives a null card together with an
                // error message.
                identity.openPaywall("Mnemonic & Differential Diagnosis Engine")
                onResult(null, "Active MBBS License required for AI Mnemonic & DDx Generator.")
                return@launch
            }

            // A stored card is returned first, so generation runs only for questions that have
            // none.
            val existing = withContext(Dispatchers.IO) { findExistingMnemonic(question) }
            if (existing != null) {
                onResult(existing.mnemonicText, null)
                return@launch
            }

            // Generation is handed to GenerateMnemonicAndDdxBlock, which receives the question,
            // this coordinator, the isCore flag and the same callback.
            GenerateMnemonicAndDdxBlock(question, this@AiAssistantCoordinator, isCore, onResult).run()
        }
    }
}
