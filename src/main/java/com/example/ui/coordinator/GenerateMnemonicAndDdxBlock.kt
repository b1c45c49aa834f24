/*
 * Builds a mnemonic-only Gemini request from one quiz question and posts it through OkHttp to a
 * fixed list of models, with at most two attempts per model. The first non-blank text is stored
 * through the coordinator's DAO and then handed on. run does all its work on the IO dispatcher and
 * reads the API key, base URL and database from the coordinator. When no text comes back, the last
 * recorded HTTP code or exception message becomes a user-facing message. Each exit path switches
 * to the main dispatcher and passes onResult to one of four helpers.
 */
package com.example.ui.coordinator

import com.example.data.QuestionMnemonicEntity
import com.example.data.QuizQuestion
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * isCore is not used to build the request; it is only stored on the saved mnemonic entity.
 */
internal class GenerateMnemonicAndDdxBlock(
    private val question: QuizQuestion,
    private val coordinator: AiAssistantCoordinator,
    private val isCore: Boolean,
    private val onResult: (String?, String?) -> Unit
) {

    /**
     * The outer try covers everything outside the retry loop's own catch, such as the key lookup,
     * request building and the database insert.
     */
    suspend fun run() = withContext(Dispatchers.IO) {
        try {
            // Letters stay fixed to their options even when some are dropped. For example, if A–D
            // are filled, E is null and F is empty, the result is four pairs, A to D. E and F need
            // the safe call because they are nullable.
            val rawOpts = listOfNotNull(
                question.optionA.takeIf { it.isNotEmpty() }?.let { "A" to it },
                question.optionB.takeIf { it.isNotEmpty() }?.let { "B" to it },
                question.optionC.takeIf { it.isNotEmpty() }?.let { "C" to it },
                question.optionD.takeIf { it.isNotEmpty() }?.let { "D" to it },
                question.optionE?.takeIf { it.isNotEmpty() }?.let { "E" to it },
                question.optionF?.takeIf { it.isNotEmpty() }?.let { "F" to it }
            )
            // Produces one line per option in the form "A) text", in letter order.
            val optionsFormatted = rawOpts.joinToString("\n") { "${it.first}) ${it.second}" }

            // Sent as the separate systemInstruction field rather than inside the prompt. It
            // limits the reply to one Markdown header plus one line per letter.
            val systemInstruction = """You are an expert Medical Mnemonic Specialist and Board Review Author for MBBS/USMLE candidates.
Generate ONLY a single high-yield, memorable mnemonic acronym or word and its exhaustive letter-by-letter clinical expansion for this medical question.

STRICT MNEMONIC GENERATION RULES:
1. REAL MEMORABLE WORD / PHRASE ONLY:
   - The mnemonic MUST be a memorable English word or recognized medical term that directly connects to the core condition, pathogen, drug class, or pathology by MEANING or PHONETICS (e.g., STONES for nephrolithiasis, CRAB for multiple myeloma, MONA for ACS, PIRATES for atrial fibrillation, CREST for scleroderma, WATER for hyponatremia).
   - ABSOLUTELY FORBIDDEN: Do NOT generate random letter soup (e.g., "XPLTK"), consonant mush, or arbitrary numbers/digits. Every acronym must be pronounceable, catchy, and instantly recallable.
   - If a gold-standard, established clinical mnemonic already exists in medical literature (First Aid / USMLE / MBBS), use that established gold-standard mnemonic.

2. COMPLETE LETTER-BY-LETTER CLINICAL EXPANSION:
   - Expand EVERY letter into an indispensable, high-yield clinical factoid needed for complete mastery of this concept (Clinical signs, Pathophysiology, Hallmark histology, Diagnostic test, Drug mechanism, or Complication).
   - Format each letter clearly on its own line:
     - **[LETTER]** – **[Clinical Anchor]**: [Precise, high-yield mechanism or finding]

3. ABSOLUTELY NO EXTRA NOISE:
   - Do NOT output differential diagnosis tables, comparison matrices, or introductory/concluding filler.
   - Output ONLY the formatted mnemonic header and letter-by-letter expansion in clean Markdown.

OUTPUT FORMAT:
### 🧠 Mnemonic: [ACRONYM / WORD] ([Core Concept / Condition])
- **[Letter 1]** – **[Feature / Sign]**: [Explanation]
- **[Letter 2]** – **[Feature / Sign]**: [Explanation]
- **[Letter 3]** – **[Feature / Sign]**: [Explanation]"""

            // The prompt carries the stem, the correct letter with its answer text, the formatted
            // options and the explanation.
            val prompt = """
                        Generate an exhaustive, high-yield clinical mnemonic for this medical board question:

                        Question: ${question.displayStem}
                        Correct Choice: ${question.correctOption} - ${question.answer}
                        Options:
                        $optionsFormatted
                        Explanation Context: ${question.explanation}
                    """.trimIndent()

            val apiKey = coordinator.getEffectiveApiKey()
            // A blank key, or one equal to this literal, stops run before any network call is
            // made.
            if (apiKey.isBlank() || apiKey == "MY_GEMINI_API_KEY") {
                withContext(Dispatchers.Main) { reportMissingGeminiKey(onResult) }
                return@withContext
            }

            // The body is built once and reused unchanged for every model and every attempt.
            val requestJson = JSONObject()
            requestJson.put("contents", JSONArray().put(JSONObject().put("parts", JSONArray().put(JSONObject().put("text", prompt)))))
            requestJson.put("systemInstruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", systemInstruction))))
            requestJson.put("generationConfig", JSONObject().put("temperature", 0.2).put("maxOutputTokens", 8192))

            // Models are tried in this order, and the first one that returns non-blank text ends
            // the search.
            val candidateModels = listOf("gemini-2.5-flash", "gemini-3.5-flash", "gemini-flash-latest")
            var generatedText: String? = null
            var lastErrorCode: Int? = null
            var lastErrorMessage: String? = null

            // One client serves every attempt. Reads get 60 s because generation can be slow,
            // while connect and write get 20 s.
            val client = okhttp3.OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build()

            // Each model gets up to two attempts; 404 moves on to the next model, other HTTP errors stop
            outer@ for (model in candidateModels) {
                var attempt = 0
                while (attempt < 2) {
                    try {
                        // The key travels in the query string. The URL is rebuilt on each pass
                        // because the model changes.
                        val url = "${coordinator.geminiUrl}/v1beta/models/$model:generateContent?key=$apiKey"
                        val req = okhttp3.Request.Builder()
                            .url(url)
                            .post(requestJson.toString().toRequestBody("application/json".toMediaType()))
                            .build()
                        val resp = client.newCall(req).execute()
                        val code = resp.code
                        // A missing body becomes an empty string. On a success status, that empty
                        // string makes the JSONObject parse throw, which the catch below counts as
                        // a failed attempt.
                        val bodyString = resp.body?.string() ?: ""

                        if (resp.isSuccessful) {
                            // The opt* lookups return null instead of throwing, so a reply without
                            // candidates or parts simply leaves parts null.
                            val parts = JSONObject(bodyString)
                                .optJSONArray("candidates")
                                ?.optJSONObject(0)
                                ?.optJSONObject("content")
                                ?.optJSONArray("parts")
                            if (parts != null && parts.length() > 0) {
                                val sb = StringBuilder()
                                // All text parts are joined with no separator, and empty parts are
                                // skipped.
                                for (p in 0 until parts.length()) {
                                    val textPart = parts.getJSONObject(p).optString("text", "")
                                    if (textPart.isNotEmpty()) sb.append(textPart)
                                }
                                val text = sb.toString().trim()
                                if (text.isNotBlank()) {
                                    generatedText = text
                                    break@outer
                                }
                            }
                            // A success with no usable text still uses up an attempt. After two
                            // such replies, the loop moves on to the next model.
                            attempt++
                        } else {
                            lastErrorCode = code
                            // If the error body is blank, the HTTP reason phrase is kept instead.
                            lastErrorMessage = bodyString.ifBlank { resp.message }
                            when (code) {
                                // This unlabelled break leaves only the while loop, so the next
                                // model is tried.
                                404 -> break
                                503 -> {
                                    // Linear back-off: 1000 ms after the first attempt and 2000 ms
                                    // after the second.
                                    delay(1000L * (attempt + 1))
                                    attempt++
                                }
                                else -> break@outer
                            }
                        }
                    } catch (e: Exception) {
                        // lastErrorCode is cleared here, so a later network or parse failure is
                        // reported by its own message rather than an earlier HTTP code.
                        lastErrorCode = null
                        lastErrorMessage = e.message
                        // Network or parse failures wait a fixed 800 ms before retrying the same
                        // model.
                        delay(800)
                        attempt++
                    }
                }
            }

            // The mnemonic is saved on the IO dispatcher before delivery. It is keyed by material
            // name and question id.
            if (!generatedText.isNullOrBlank()) {
                val entity = QuestionMnemonicEntity(
                    question.materialName,
                    question.id,
                    generatedText,
                    isCore
                )
                coordinator.database.quizDao().insertQuestionMnemonic(entity)

                withContext(Dispatchers.Main) { deliverGeneratedText(generatedText, onResult) }
                return@withContext
            } else {
                // Only the last failure counts. For example, two 503s on the first model followed
                // by a 404 on each later model leave 404, so the 404 text is shown. A 429 reaches
                // this point through break@outer.
                val friendlyMessage = when {
                    lastErrorCode == 503 -> "AI medical education service is temporarily high on load (503). Please try again in a moment."
                    lastErrorCode == 404 -> "AI model endpoint temporarily unavailable (404). Falling back; please retry."
                    lastErrorCode == 429 -> "Gemini API rate limit reached (429). Please wait a moment before generating another mnemonic."
                    // Raw messages are cut to 150 characters.
                    lastErrorMessage != null -> "AI generation notice: ${lastErrorMessage.take(150)}"
                    else -> "Could not generate mnemonic. Please verify connection and retry."
                }
                withContext(Dispatchers.Main) { deliverFriendlyMessage(friendlyMessage, onResult) }
                return@withContext
            }

        } catch (e: Exception) {
            // Reached mainly by failures outside the retry loop, for example if the DAO insert
            // throws.
            withContext(Dispatchers.Main) { reportMnemonicFailure(e, onResult) }
        }
    }
}
