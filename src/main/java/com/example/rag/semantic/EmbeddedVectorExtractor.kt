/*
 * Reads a material JSON document into a Result that holds the material name, per-question
 * embedding vectors with searchable text, an optional material query vector and section vectors.
 * extract drives the parsing, toVector checks each vector, and searchableText builds each
 * question's text. Input with no JSON object or no material name gives null.
 */
package com.example.rag.semantic

import org.json.JSONArray
import org.json.JSONObject

/** Parses optional embedding vectors from a material JSON document. Invalid vectors are skipped. */
object EmbeddedVectorExtractor {
    data class QuestionVector(
        val questionId: Int, val vector: FloatArray, val searchableText: String, val contentHash: String,
    )

    data class Result(
        val materialName: String,
        val questionVectors: List<QuestionVector>,
        val materialQueryVector: FloatArray?,
        val sectionQueryVectors: List<FloatArray>,
        val skippedInvalid: Int,
    )

    fun extract(json: String, dimension: Int): Result? {
        /**
         * The byte order mark is removed between two trims, so whitespace on either side of it is
         * also dropped.
         */
        val trimmed = json.trim().removePrefix("\uFEFF").trim()
        if (!trimmed.startsWith("{")) return null
        val root = try { JSONObject(trimmed) } catch (_: Exception) { return null }
        /**
         * The snake_case key wins; camelCase is read only when it is absent.
         */
        val materialName = root.optString("material_name", root.optString("materialName", "")).trim()
        if (materialName.isEmpty()) return null
        /**
         * Without a questions array, the section and query embeddings are never read.
         */
        val questions = root.optJSONArray("questions") ?: return Result(materialName, emptyList(), null, emptyList(), 0)
        val vectors = mutableListOf<QuestionVector>(); var skipped = 0
        for (i in 0 until questions.length()) {
            val q = questions.optJSONObject(i) ?: continue
            // Questions with no embedding key are passed over without being counted as skipped.
            if (!q.has("embedding")) continue
            // A missing id falls back to the 1-based position, e.g. index 0 becomes id 1.
            val id = q.optInt("id", i + 1)
            val vector = q.optJSONArray("embedding").toVector(dimension)
            // Only a negative id or a rejected vector raises skippedInvalid.
            if (id < 0 || vector == null) { skipped++; continue }
            // The searchable text is capped at 1,500 characters.
            val text = q.searchableText().take(1_500)
            val contentHash = q.optString("contentHash", q.optString("content_hash", ""))
            vectors += QuestionVector(id, vector, text, contentHash)
        }
        /**
         * Invalid section vectors are dropped silently and never counted.
         */
        val sections = root.optJSONArray("section_embeddings")?.let { arr ->
            buildList { for (i in 0 until arr.length()) arr.optJSONObject(i)?.optJSONArray("embedding").toVector(dimension)?.let(::add) }
        } ?: emptyList()
        return Result(materialName, vectors, root.optJSONArray("query_embedding").toVector(dimension), sections, skipped)
    }

    private fun JSONArray?.toVector(dimension: Int): FloatArray? {
        // The length must match exactly: with a dimension of 384, an array of 383 entries is
        // rejected.
        if (this == null || length() != dimension) return null
        val out = FloatArray(dimension)
        for (i in out.indices) {
            // Entries that cannot be read as numbers default to NaN, so the finite check rejects
            // them.
            val value = optDouble(i, Double.NaN)
            if (!value.isFinite()) return null
            out[i] = value.toFloat()
        }
        // A vector is kept only when VectorIndex.normalize returns a non-null value for it.
        return out.takeIf { VectorIndex.normalize(it) != null }
    }

    private fun JSONObject.searchableText(): String = buildString {
        append(optString("question"))
        val options = optJSONArray("options")?.let { arr ->
            (0 until arr.length()).joinToString(" ") { arr.optString(it) }.takeIf(String::isNotBlank)
        }
        options?.let { append("\nOptions: ").append(it) }
        optString("answer").takeIf(String::isNotBlank)?.let { append("\nAnswer: ").append(it) }
        optString("explanation").takeIf(String::isNotBlank)?.let { append("\nExplanation: ").append(it) }
        // Concepts and terms are merged into one comma-separated line, and blank entries are left
        // out.
        listOf("concepts", "terms").flatMap { key ->
            optJSONArray(key)?.let { arr -> (0 until arr.length()).map { arr.optString(it) } } ?: emptyList()
        }.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let { append("\nConcepts: ").append(it.joinToString(", ")) }
    }
}
