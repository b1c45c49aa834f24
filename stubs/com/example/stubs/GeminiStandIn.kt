package com.example.stubs

import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the Gemini REST API (v1beta models/{model}:generateContent, :embedContent and
 * :batchEmbedContents). No language model can be had here, so every answer is computed from the
 * request: where the prompt shows a JSON example, the reply follows that example's shape, filled
 * with fill-in-the-blank questions built from the sentences of the given text (the material it
 * quotes between triple quotes, where it does; tagged with each sentence's own words); where it
 * lists choices, the choice nearest the text; otherwise the text's most telling sentences. Embeddings hash the words of a text into a unit vector (768 long
 * by default), so texts that share words lie near each other.
 */
class GeminiStandIn : LocalHttpStandIn() {
    /** When set, every call answers 429 RESOURCE_EXHAUSTED, as the service does past its quota. */
    @Volatile var rateLimited = false

    override fun handle(call: Call) {
        val action = call.path.substringAfterLast(':', "")
        when {
            call.method != "POST" || !call.path.startsWith("/v1beta/models/") -> fail(call, 404, "NOT_FOUND", "Not found")
            call.query["key"].isNullOrBlank() -> fail(call, 403, "PERMISSION_DENIED", "An API key is required")
            rateLimited -> fail(call, 429, "RESOURCE_EXHAUSTED", "Resource has been exhausted (e.g. check quota).")
            action == "generateContent" -> {
                val part = JSONObject().put("text", answer(call.jsonBody()))
                val content = JSONObject().put("role", "model").put("parts", JSONArray().put(part))
                call.json(200, JSONObject().put("candidates", JSONArray().put(JSONObject().put("content", content).put("finishReason", "STOP"))))
            }
            action == "embedContent" -> call.json(200, JSONObject().put("embedding", embedding(call.jsonBody())))
            action == "batchEmbedContents" -> {
                val requests = call.jsonBody().optJSONArray("requests") ?: JSONArray()
                call.json(200, JSONObject().put("embeddings", JSONArray(requests.objects().map { embedding(it) })))
            }
            else -> fail(call, 404, "NOT_FOUND", "Unknown method $action")
        }
    }

    private fun fail(call: Call, status: Int, reason: String, message: String) =
        call.json(status, JSONObject().put("error", JSONObject().put("code", status).put("message", message).put("status", reason)))

    private fun embedding(request: JSONObject): JSONObject {
        val dims = request.optInt("outputDimensionality", DIMENSIONS).takeIf { it > 0 } ?: DIMENSIONS
        return JSONObject().put("values", JSONArray(vector(partsText(request.optJSONObject("content")), dims).toList()))
    }

    private fun partsText(content: JSONObject?): String {
        val parts = content?.optJSONArray("parts") ?: return ""
        return parts.objects().joinToString("\n") { it.optString("text") }
    }

    private fun answer(request: JSONObject): String {
        val contents = request.optJSONArray("contents")?.objects().orEmpty()
        val prompt = partsText(contents.lastOrNull())
        val system = partsText(request.optJSONObject("systemInstruction"))
        Regex("""choices:\s*\[([^\[\]]*)]""").find(prompt)?.let { match ->
            val choices = match.groupValues[1].split(',').map { it.trim() }.filter { it.isNotEmpty() }
            val text = vector(prompt.removeRange(match.range), DIMENSIONS)
            return choices.maxByOrNull { choice -> vector(choice, DIMENSIONS).zip(text).sumOf { (a, b) -> a * b } } ?: ""
        }
        val example = findJsonExample(prompt) ?: findJsonExample(system)
        if (example != null) {
            // Where the prompt quotes its material between triple quotes (plain or backslashed), questions come from that alone
            val quoted = Regex("""(?:\\?"){3}([\s\S]*?)(?:\\?"){3}""").findAll(prompt).joinToString("\n") { it.groupValues[1] }
            val source = sentences(quoted.ifBlank { prompt.replace(example.second, " ") })
            val wanted = Regex("""(\d+)\s*(?:to\s*\d+\s*)?[\w\s()-]{0,40}?(?:questions|MCQs|items)""", RegexOption.IGNORE_CASE)
                .find(prompt)?.groupValues?.get(1)?.toIntOrNull() ?: 5
            return QuestionMaker(source.ifEmpty { sentences(prompt) }).fill(example.first, wanted).toString()
        }
        val ask = prompt.trim().lines().lastOrNull { it.isNotBlank() }.orEmpty().trim()
        val pool = (sentences(prompt) + sentences(system)).filter { it != ask }
        return summary(pool.ifEmpty { listOf(prompt.trim()) }, words(ask).toSet())
    }

    /**
     * The first balanced [...] or {...} in the text that parses as JSON and holds an object, with
     * its text; else the first that parses (a prompt may show a tag list before its schema).
     */
    private fun findJsonExample(text: String): Pair<Any, String>? {
        var first: Pair<Any, String>? = null
        var start = text.indexOfFirst { it == '[' || it == '{' }
        while (start >= 0) {
            var depth = 0
            for (i in start until text.length) {
                if (text[i] == '[' || text[i] == '{') depth++
                if (text[i] == ']' || text[i] == '}') depth--
                if (depth == 0) {
                    val candidate = text.substring(start, i + 1)
                    val parsed = runCatching { if (candidate[0] == '[') JSONArray(candidate) else JSONObject(candidate) }.getOrNull()
                    if (parsed != null && candidate.contains('"')) {
                        if (candidate.contains('{')) return parsed to candidate
                        if (first == null) first = parsed to candidate
                    }
                    break
                }
            }
            start = text.indexOfAny(charArrayOf('[', '{'), start + 1)
        }
        return first
    }

    /** The three sentences nearest the ask, then whose words recur most, in their first order. */
    private fun summary(sentences: List<String>, ask: Set<String>): String {
        val counts = sentences.flatMap { words(it) }.groupingBy { it }.eachCount()
        val best = sentences.sortedByDescending { s -> words(s).sumOf { (if (it in ask) 1000 else 0) + (counts[it] ?: 0) } }.take(3).toSet()
        return sentences.filter { it in best }.joinToString(" ")
    }

    /** Fills a JSON example with questions, one per sentence: the sentence's key word is blanked out. */
    private class QuestionMaker(private val sentences: List<String>) {
        private val keys = sentences.map { s -> terms(s).maxByOrNull { it.length } ?: "answer" }
        private var next = 0

        fun fill(example: Any, wanted: Int): Any = when (example) {
            is JSONArray -> {
                val item = if (example.length() > 0) example.get(0) else ""
                if (item is JSONObject) JSONArray((0 until wanted.coerceIn(1, sentences.size.coerceAtLeast(1))).map { fill(item, wanted) })
                else example
            }
            is JSONObject -> if (looksLikeQuestion(example)) question(example) else JSONObject().also { out ->
                example.keys().forEach { k -> out.put(k, fill(example.get(k), wanted)) }
            }
            else -> example
        }

        private fun terms(s: String) = s.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 4 && it.lowercase() !in STOP }

        private fun looksLikeQuestion(o: JSONObject) = o.keys().asSequence().any { k -> o.opt(k) is String && k.lowercase().let { it == "q" || "question" in it || "stem" in it } }

        private fun question(example: JSONObject): JSONObject {
            val index = next++ % sentences.size.coerceAtLeast(1)
            val sentence = sentences.getOrElse(index) { "" }
            val key = keys.getOrElse(index) { "answer" }
            val letterKeys = example.keys().asSequence().filter { Regex("(?i)option[A-F]|[a-f]").matches(it) }.toList()
            val optionCount = letterKeys.size.takeIf { it > 1 } ?: example.optJSONArray("options")?.length()?.takeIf { it > 1 } ?: 4
            val distractors = (keys + sentences.flatMap { terms(it) }).distinctBy { it.lowercase() }.filter { !it.equals(key, ignoreCase = true) }
            val correct = (index * 7 + key.length) % optionCount
            val options = (0 until optionCount).map { i -> if (i == correct) key else distractors.getOrElse((index + i) % distractors.size.coerceAtLeast(1)) { "none of these" } }
            val letter = "ABCDEF"[correct].toString()
            val stem = sentence.replaceFirst(Regex("(?i)\\b${Regex.escape(key)}\\b"), "_____")
            val out = JSONObject()
            example.keys().forEach { k ->
                val lower = k.lowercase()
                val template = example.get(k)
                out.put(k, when {
                    k in letterKeys -> options.getOrElse("ABCDEF".indexOf(k.last().uppercaseChar())) { "" }
                    lower == "options" -> JSONArray(options)
                    lower == "q" || "question" in lower || "stem" in lower -> "Which word completes this statement? $stem"
                    "correct" in lower || (template is String && template.length == 1 && template[0] in "ABCDEF") -> letter
                    "answer" in lower -> key
                    "explanation" in lower || "rationale" in lower -> sentence
                    // A list of tags: the sentence's longest words
                    ("topic" in lower || "tag" in lower) && template is JSONArray ->
                        JSONArray(terms(sentence).map { it.lowercase() }.distinct().sortedByDescending { it.length }.take(template.length().coerceAtLeast(1)))
                    "topic" in lower || "section" in lower || "tag" in lower -> key
                    lower == "id" || "number" in lower -> index + 1
                    else -> template
                })
            }
            return out
        }
    }

    companion object {
        const val DIMENSIONS = 768
        private val STOP = setOf("the", "and", "for", "with", "that", "this", "from", "are", "was", "were", "which", "into", "its", "has", "have", "not", "but", "you", "your")
        private val INSTRUCTION = Regex("(?i)\\b(json|return only|generate|output|markdown|respond|format)\\b")

        fun words(text: String): List<String> = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.length >= 3 && it !in STOP }
            .map { if (it.length > 4 && it.endsWith("s") && !it.endsWith("ss")) it.dropLast(1) else it }

        /** The text's sentences of five words or more that are not instructions to the model. */
        fun sentences(text: String): List<String> = text.split(Regex("(?<=[.!?])\\s+|\\n+"))
            .map { it.trim().trimStart('-', '*', '•', ' ') }
            .filter { it.split(Regex("\\s+")).size >= 5 && !INSTRUCTION.containsMatchIn(it) }

        /** The words of the text hashed into [dims] signed buckets, scaled to unit length. */
        fun vector(text: String, dims: Int): DoubleArray {
            val v = DoubleArray(dims)
            for (w in words(text).ifEmpty { listOf(text.trim().lowercase()) }) {
                val h = w.hashCode() * -0x61c88647
                v[Math.floorMod(h, dims)] += if (h and 0x10000 == 0) 1.0 else -1.0
            }
            val norm = sqrt(v.sumOf { it * it })
            if (norm > 0) for (i in v.indices) v[i] /= norm
            return v
        }
    }
}
