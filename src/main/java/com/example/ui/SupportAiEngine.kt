/*
 * Answers support questions in a chat screen, either by sending the conversation to the Gemini
 * generateContent endpoint or by matching keywords against fixed Markdown replies. getResponse
 * reads its settings from SharedPreferences on every call, decides between remote and local, and
 * always ends in getSmartLocalAnswer when the remote path is skipped, fails or yields blank text.
 * callGeminiApi builds one JSON request holding the recent history, the new prompt and the fixed
 * instruction text, then tries a list of models in order through the shared HTTP client. No state
 * is kept between calls apart from the lazily built client.
 */
package com.example.ui

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so every caller shares the same client and instruction text and needs no instance
 * setup.
 */
object SupportAiEngine {

    /**
     * Built on first access and then reused for every request; internal, so other code in the
     * module can share it. Each model attempt can wait up to the 15-second connect and 20-second
     * read limits before moving on.
     */
    internal val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Sent as the systemInstruction part of every remote request and never used by the local
     * matcher. As a raw string without trimIndent, it keeps its leading and trailing newlines.
     */
    private const val SYSTEM_INSTRUCTION = """
You are "MBBS Support AI", the official customer support virtual assistant for the MBBS Quiz Library & Clinical OSCE Companion app.
Your tone is friendly, concise, helpful, and professional.

IMPORTANT FORMATTING RULES:
- Always format your responses using clean Markdown.
- Use bold text (`**important term**`) for emphasis.
- Use section headers (`## Section Title`) to structure long answers.
- Use bullet points (`•` or `-`) for lists.

APP KNOWLEDGE BASE:
1. ACTIVATION & SUBSCRIPTIONS:
   - We have moved completely to a Cloud-Based Subscription model! The previous ₦10,000 one-time payment is RETIRED and NO LONGER AVAILABLE for new purchases. DO NOT tell users that ₦10k is an option to purchase.
   - Cloud Workspace Subscription Plans:
     • Monthly Plan: ₦2,000 / month
     • Annual Plan: ₦15,000 / year (Save 38% / ₦9,000 off!)
     • Benefits: Instant automated activation linked to Google Account. Unlocks full medical quiz decks, timed board exams, Google Drive Vault backups, personal PDF study material & lecture slide ingestion with AI question generation, and cross-device workspace sync.
   - Legacy ₦10,000 (Legacy Cloud Tier) Users & Upgrading:
     • Existing users who previously purchased the ₦10,000 legacy cloud tier retain permanent lifetime access to core & cloud question banks.
     • Legacy 10k users can upgrade to the Cloud Workspace Subscription (starting at ₦2,000/month or ₦15,000/year) at any time to unlock Google Drive Vault backup, personalized PDF note ingestion, and multi-device workspace notes. Their core question bank access remains permanently intact even if the subscription period ends.
   - Manual Single-Device License Key: ₦6,000 for single device offline license (for users unable to subscribe online). Send Unique Device ID to support@mbbsquiz.example to receive key.
   - Strict Single Active Device Policy: Only 1 active device is permitted per account at a time. To activate a new device, you MUST sign out from your old device first.
   - Feature Restrictions on Unactivated Devices: Unactivated devices CANNOT access quiz banks, practice questions, or study material PDF downloads. Unactivated devices can only access OSCE Clinical History Companion and Customer Support AI.

2. OFFLINE USE & WIRELESS SHARING:
   - App is 100% offline-functional once quiz materials are downloaded.
   - Wireless Sync & Sharing: Course Administrators can host and share quiz bundles wirelessly over local Wi-Fi / Hotspot. Normal student accounts can receive quizzes from Admin via Wireless Sync.
   - Custom Quiz Requests: If a user needs a specific quiz or subject uploaded and shared to them, they should contact Support at support@mbbsquiz.example.
   - DO NOT mention any hidden admin menus or master passcodes to users.

3. OSCE CLINICAL HISTORY & CLERKING:
   - Objective Structured Clinical Examination (OSCE) mode simulates real clinical history-taking stations. Unlocked on all devices!
   - Access: Tap the microphone icon on the top bar.

4. SUPPORT CONTACT:
   - Developer & Human Support Email: support@mbbsquiz.example
"""

    /**
     * Checks for a custom API key in SharedPreferences.
     * If one is set and on-device mode is not forced, calls the Gemini API.
     * Otherwise, falls back to the local rule-based answers.
     */
    suspend fun getResponse(
        userPrompt: String,
        history: List<SupportChatMessage>,
        context: Context? = null
    ): String {
        // A null context gives null prefs, and any exception from the lookup is also turned into
        // null. Every setting read below then falls back to its default.
        val prefs: SharedPreferences? = try {
            context?.getSharedPreferences("ai_assistant_prefs", Context.MODE_PRIVATE)
        } catch (e: Exception) {
            null
        }
        // Defaults to false when the flag or the prefs are missing, so the remote path stays
        // allowed unless it is switched on explicitly.
        val forceOnDevice = prefs?.getBoolean("force_on_device_mode", false) ?: false
        // The Gemini address is the setting "gemini_url" of cloud_sync_prefs when set.
        val geminiUrl = context?.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE)?.getString("gemini_url", null)
            ?: "https://generativelanguage.googleapis.com"

        // Check if custom key is provided
        val savedKey = prefs?.getString("custom_api_key", "")?.trim() ?: ""
        // Holds the key used when no usable custom key is saved.
        val fallbackSystemKey = ""
        // A saved key is used only if it is non-blank after trimming and is not the literal
        // placeholder text. Otherwise the fallback value above is used.
        val activeKey = if (savedKey.isNotBlank() && savedKey != "MY_GEMINI_API_KEY") savedKey else fallbackSystemKey

        // The remote call runs only when on-device mode is off and the chosen key is non-blank and
        // not the placeholder. If any of these fails, control goes straight to the local matcher.
        if (!forceOnDevice && activeKey.isNotBlank() && activeKey != "MY_GEMINI_API_KEY") {
            try {
                // Suspends while the request runs on the IO dispatcher, so the caller's thread is
                // not blocked by the network.
                val remoteResponse = callGeminiApi(userPrompt, history, activeKey, geminiUrl)
                // callGeminiApi returns blank text once every model has failed. That case falls
                // through to the local answer just like a thrown exception.
                if (remoteResponse.isNotBlank()) {
                    return remoteResponse
                }
            } catch (e: Exception) {
                // If the remote call fails, fall back to the local rule-based answers.
            }
        }

        // Reached when remote use is off, no key is usable, or the remote call gave nothing, so
        // the caller always gets a non-empty reply.
        return getSmartLocalAnswer(userPrompt)
    }

    /**
     * Generative AI call.
     * Tries the listed Gemini model versions in order until one returns text.
     */
    private suspend fun callGeminiApi(
        prompt: String,
        history: List<SupportChatMessage>,
        apiKey: String,
        geminiUrl: String
    ): String = withContext(Dispatchers.IO) {
        // Tried in this order. The first model that returns non-blank text ends the loop, so later
        // entries are only contacted after earlier ones fail.
        val models = listOf("gemini-2.5-flash", "gemini-3.5-flash", "gemini-flash-latest")
        
        val contentArray = JSONArray()
        // Only the last six history messages are sent. For example, with ten stored messages,
        // messages 5 to 10 go out, followed by the new prompt, for seven entries in total.
        for (msg in history.takeLast(6)) {
            // The API accepts the roles "user" and "model", so every message not flagged isUser is
            // sent as a model turn.
            val role = if (msg.isUser) "user" else "model"
            val contentObj = JSONObject().apply {
                put("role", role)
                put("parts", JSONArray().put(JSONObject().put("text", msg.text)))
            }
            contentArray.put(contentObj)
        }

        val currentUser = JSONObject().apply {
            put("role", "user")
            put("parts", JSONArray().put(JSONObject().put("text", prompt)))
        }
        // The current prompt is added last, after the history, so the conversation stays in
        // chronological order and the request ends on a user turn.
        contentArray.put(currentUser)

        // Built once, outside the model loop, so every attempt sends the same contents,
        // instruction and settings.
        val requestBodyJson = JSONObject().apply {
            put("contents", contentArray)
            // Include system instruction
            put("systemInstruction", JSONObject().apply {
                put("parts", JSONArray().put(JSONObject().put("text", SYSTEM_INSTRUCTION)))
            })
            // Set generation parameters
            put("generationConfig", JSONObject().apply {
                // A low temperature keeps replies less varied, and the token cap limits how long
                // each answer can be.
                put("temperature", 0.3)
                put("maxOutputTokens", 500)
            })
        }

        val mediaType = "application/json; charset=utf-8".toMediaType()
        // The body is made from a string's bytes, so the same RequestBody object can be posted
        // again for each model attempt.
        val requestBody = requestBodyJson.toString().toRequestBody(mediaType)

        // Each model gets a single attempt. Any exception, including a timeout or malformed JSON,
        // is logged and the loop moves on to the next model.
        for (model in models) {
            try {
                // The base address comes from the caller and the path is built per model. For
                // example, with the default base, the first attempt goes to
                // /v1beta/models/gemini-2.5-flash:generateContent.
                val url = "$geminiUrl/v1beta/models/$model:generateContent?key=$apiKey"
                val request = Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build()

                // execute() blocks, which is why the whole function runs under Dispatchers.IO. The
                // use block closes the response on every path, including the early return.
                okHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // The body can only be read once, so it is stored before parsing. A missing
                    // body becomes an empty string, which JSONObject rejects with an exception
                    // that the catch below handles.
                    val responseText = response.body?.string() ?: ""
                    val jsonResponse = JSONObject(responseText)
                    val candidates = jsonResponse.optJSONArray("candidates")
                    // Only the first candidate and its first part are read. A missing or empty
                    // array at any level leads to the next model rather than to an error.
                    if (candidates != null && candidates.length() > 0) {
                        val firstCandidate = candidates.getJSONObject(0)
                        val content = firstCandidate.optJSONObject("content")
                        val parts = content?.optJSONArray("parts")
                        if (parts != null && parts.length() > 0) {
                            val text = parts.getJSONObject(0).optString("text", "").trim()
                            if (text.isNotBlank()) {
                                // Leaves withContext directly, skipping the remaining models.
                                return@withContext text
                            }
                        }
                    }
                }
                }
            } catch (e: Exception) {
                // Try next model version
                Log.w("CustomerSupportAi", "Model $model call failed", e)
            }
        }
        // Blank means no model produced text, and getResponse treats this as the signal to answer
        // locally.
        return@withContext ""
    }

    /**
     * Keyword-based matcher.
     * Picks a structured Markdown answer from intent keywords in the query.
     */
    fun getSmartLocalAnswer(query: String): String {
        // Lowercasing lets mixed-case queries such as "OSCE" match the lowercase keywords. The
        // trim has no effect on contains checks.
        val q = query.lowercase().trim()

        return when {
            // Legacy ₦10k upgrade
            q.contains("10,000") || q.contains("10000") || q.contains("10k") || q.contains("legacy") || q.contains("upgrade") -> """
## 🔄 Legacy ₦10k Tier & Cloud Subscription Upgrade

• **Is ₦10,000 still available?**: No, the old ₦10,000 one-time payment has been retired. We have moved completely to our flexible **Cloud Workspace Subscription** (from ₦2,000/month or ₦15,000/year).
• **Existing ₦10k Users**: If you previously purchased the ₦10k cloud tier, your core medical question banks remain **100% unlocked for life**! You will never lose access to your question decks.
• **How to Upgrade to Workspace**: To unlock new Cloud Workspace features (Google Drive Vault auto-backup, personal PDF lecture slide ingestion, AI quiz generation, and cross-device sync), simply sign in with Google in the Cloud Settings screen and subscribe (₦2,000/month or ₦15,000/year). Your permanent core access is fully preserved even if your subscription expires!
""".trimIndent()

            // New Cloud Subscription Plans
            q.contains("subscri") || q.contains("cloud") || q.contains("workspace") || q.contains("2,000") || q.contains("2000") || q.contains("15,000") || q.contains("15000") || q.contains("online") || q.contains("card") || q.contains("instant") -> """
## 💳 Cloud Workspace Subscription

• **Monthly Plan**: ₦2,000 / month
• **Annual Plan**: ₦15,000 / year (Save 38% / ₦9,000 OFF!)
• **Features Unlocked**:
  • Full access to all 50+ medical question decks & timed exams
  • Automatic Google Drive Vault backup
  • Personal PDF study material & lecture slide ingestion with AI question generator
  • Instant cloud sync across all your devices
• **Single Active Device Policy**: Only 1 active device is permitted at a time. Sign out on your old device before activating on a new device.
• **How to Subscribe**: Go to 'Cloud & Activation Settings', sign in with Google, and tap 'Subscribe ₦2,000' or 'Subscribe ₦15,000' to activate your access.
""".trimIndent()

            // Manual ₦6,000
            q.contains("manual") || q.contains("6,000") || q.contains("6000") || q.contains("single device") || q.contains("device id") -> """
## 📧 Manual Single-Device Key (₦6,000)

• **Price**: ₦6,000 for single device offline access.
• **How it works**:
  1. Go to the Account / Cloud Sync screen.
  2. Locate your **UNIQUE DEVICE ID**.
  3. Tap 'Request Manual Activation via Email' or send your Device ID to **support@mbbsquiz.example**.
  4. Enter the received license key into the 'Offline Manual Activation Key' field and tap Activate.
""".trimIndent()

            // OSCE Station
            q.contains("osce") || q.contains("clerking") || q.contains("station") || q.contains("patient") || q.contains("clinical") -> """
## 🩺 OSCE Clinical History & Clerking Companion

• **What it is**: Simulated Objective Structured Clinical Examination stations to train real history-taking and communication skills.
• **Unlocked Status**: OSCE Clerking is **100% UNLOCKED** for all users, including unactivated devices!
• **How to Access**: Tap the microphone voice icon on the top bar.
""".trimIndent()

            // Cross device
            q.contains("cross device") || q.contains("other device") || q.contains("transfer") || q.contains("new device") || q.contains("sign out") || q.contains("deactivat") -> """
## 📲 Device Transfer & Sign Out Policy

• **Strict Single Device Active Policy**: To safeguard individual license protection, your account can only be active on **1 device at a time**.
• **Switching Devices**: You **MUST sign out** on your old device first (which clears local quizzes). Then sign in on your new device to restore your active license.
• **Why Sign Out is Mandatory**: Direct override transfers are disabled to prevent offline usage loopholes.
""".trimIndent()

            // Offline Sharing
            q.contains("offline") || q.contains("share") || q.contains("xender") || q.contains("p2p") || q.contains("receive") -> """
## 📶 Offline Wireless Sync & Sharing

• **100% Offline Access**: Once quizzes are downloaded, all practice materials work 100% offline.
• **Wireless Sync**: Course Admin can host and share quiz bundles over local Wi-Fi or Hotspot without internet or cellular data. Standard student accounts can receive shared quizzes.
• **Custom Quiz Requests**: Need a specific quiz uploaded or shared to your account? Reach out to Support at **support@mbbsquiz.example**.
""".trimIndent()

            // Unactivated device limits
            q.contains("inactivat") || q.contains("unactivat") || q.contains("locked") || q.contains("unpaid") || q.contains("download") -> """
## 🔒 Feature Access for Unactivated Accounts

• **Restricted Access**: Unactivated devices cannot load or download quiz banks, past questions, or study material PDFs.
• **Unlocked Features**: Unactivated devices can freely access:
  • 🩺 **OSCE Clinical History Companion**
  • 🤖 **Customer Support AI Assistant**
• Subscribe to Cloud Workspace (from ₦2,000/month) or get an Offline Manual Key (₦6,000) to unlock all medical quizzes!
""".trimIndent()

            // Human Support
            q.contains("human") || q.contains("email") || q.contains("support") || q.contains("mbbsquiz") || q.contains("contact") -> """
## ✉️ Contact Human Support

• **Email**: **support@mbbsquiz.example**
• Contact us for manual key activation, custom quiz upload requests, or payment verification. We respond promptly!
""".trimIndent()

            // General Default
            else -> """
## 🤖 MBBS Support AI Guide

I can assist you with:
• **Cloud Workspace Subscription**: Monthly ₦2,000 or Annual ₦15,000
• **Legacy ₦10k Upgrade**: Keep your lifetime core banks and upgrade to Workspace access anytime
• **Manual Device Key**: ₦6,000 single device via email (**support@mbbsquiz.example**)
• **Device Transfer Rules**: Must sign out on old device before activating new device
• **OSCE Clerking**: Simulated clinical history stations (Unlocked for all)
• **Wireless Sync**: Receive quiz bundles locally from Course Admin

Tap any chip below or ask your question!
""".trimIndent()
        }
    }
}
