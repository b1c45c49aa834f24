package com.example.rag.semantic

import com.squareup.moshi.JsonReader
import okio.buffer
import okio.source
import java.io.File

/**
 * A compact index of `(materialName, questionNumber) -> concept tags`.
 *
 * Each question may carry a `concepts` (or `terms`) tag list. The index keeps only
 * identity (`materialName`, question number, tags). Building it streams each file with
 * Moshi's [JsonReader] and skips every other field, so no whole file is held in memory.
 * The result is a plain in-memory map persisted to a small line cache keyed by a
 * signature of the directory's files.
 */
class QuestionTagIndex private constructor(
    private val tags: Map<String, List<String>>,
) {
    val size: Int get() = tags.size

    /** The concept tags for a question, or empty when it is untagged/unknown. */
    fun tagsOf(materialName: String, questionId: Int): List<String> =
        tags[key(materialName, questionId)].orEmpty()

    companion object {
        // Trimming and lowercasing make name lookups case- and padding-insensitive, e.g. key("
        // Cardio ", 12) gives "cardio#12".
        fun key(materialName: String, questionId: Int) =
            "${materialName.trim().lowercase()}#$questionId"

        /** Load the index, reusing the cache when the directory signature still matches. */
        fun load(bankDir: File, cacheFile: File): QuestionTagIndex {
            val files = if (bankDir.isDirectory) {
                bankDir.walkTopDown()
                    .filter { it.isFile && it.extension == "json" }
                    .sortedBy { it.path }
                    .toList()
            } else {
                emptyList()
            }
            // Any added, removed, resized or touched file changes the stamp; sorting by path keeps
            // it independent of walk order.
            val stamp = files.joinToString("|") { "${it.path}:${it.length()}:${it.lastModified()}" }
                .hashCode().toString()

            // A matching cache skips every file scan.
            readCache(cacheFile, stamp)?.let { return it }

            val out = HashMap<String, List<String>>()
            for (file in files) {
                // A malformed file is skipped; the rest of the bank is still indexed.
                try {
                    // Files run in path order, so a key repeated across files keeps the tags from
                    // the last path.
                    scanFile(file, out)
                } catch (e: Exception) {
                }
            }
            // The cache is written even for an empty or missing directory, so the next load with
            // the same stamp skips the walk.
            writeCache(cacheFile, stamp, out)
            return QuestionTagIndex(out)
        }

        /** Build an index directly from a prepared map. */
        fun of(tags: Map<String, List<String>>): QuestionTagIndex = QuestionTagIndex(tags)

        /** Stream one bank file and record each question's concept tags. */
        internal fun scanFile(file: File, out: MutableMap<String, List<String>>) {
            // use closes the file source even when parsing throws.
            val reader = JsonReader.of(file.source().buffer())
            reader.use { r ->
                if (r.peek() != JsonReader.Token.BEGIN_OBJECT) return
                // The name may follow "questions" in the file, so questions are buffered until the
                // whole object is read.
                var materialName = ""
                val questions = ArrayList<Pair<Int, List<String>>>()
                r.beginObject()
                while (r.hasNext()) {
                    when (r.nextName()) {
                        "materialName", "material_name" -> if (r.peek() == JsonReader.Token.STRING) {
                            materialName = r.nextString()
                        } else r.skipValue()
                        "questions" -> if (r.peek() == JsonReader.Token.BEGIN_ARRAY) {
                            r.beginArray()
                            // Position is 1-based and counts skipped non-object entries too, so
                            // fallback ids match array slots.
                            var position = 0
                            while (r.hasNext()) {
                                position++
                                questions.add(readQuestion(r, position) ?: continue)
                            }
                            r.endArray()
                        } else {
                            r.skipValue()
                        }
                        else -> r.skipValue()
                    }
                }
                // A file without a usable name contributes nothing, even if its questions are
                // tagged.
                if (materialName.isBlank()) return
                for ((id, tags) in questions) out[key(materialName, id)] = tags
            }
        }

        /** Read one question object, returning its position/id and concept tags. */
        private fun readQuestion(reader: JsonReader, position: Int): Pair<Int, List<String>>? {
            if (reader.peek() != JsonReader.Token.BEGIN_OBJECT) {
                reader.skipValue()
                return null
            }
            // An explicit numeric id overrides the position; a fractional id makes nextInt throw,
            // which drops the whole file in load.
            var id = position
            val concepts = ArrayList<String>()
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> if (reader.peek() == JsonReader.Token.NUMBER) {
                        id = reader.nextInt()
                    } else {
                        reader.skipValue()
                    }
                    "concepts", "terms" -> if (reader.peek() == JsonReader.Token.BEGIN_ARRAY) {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            if (reader.peek() == JsonReader.Token.STRING) {
                                // Tags are normalised like keys; blank tags are dropped.
                                val tag = reader.nextString().trim().lowercase()
                                if (tag.isNotEmpty()) concepts.add(tag)
                            } else {
                                reader.skipValue()
                            }
                        }
                        reader.endArray()
                    } else {
                        reader.skipValue()
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // Untagged questions are never stored, so tagsOf returns empty for them.
            if (concepts.isEmpty()) return null
            // distinct keeps the first occurrence order.
            return id to concepts.distinct()
        }

        // --- cache ---------------------------------------------------------

        private const val CACHE_HEADER = "tags-v1"

        private fun readCache(cacheFile: File, stamp: String): QuestionTagIndex? {
            return try {
                if (!cacheFile.exists()) return null
                cacheFile.bufferedReader().use { reader ->
                    if (reader.readLine() != "$CACHE_HEADER $stamp") return null
                    val tags = HashMap<String, List<String>>()
                    for (line in reader.lineSequence()) {
                        val sep = line.indexOf('\t')
                        // A line needs a non-empty key before its first tab; every stored entry
                        // has at least one tag.
                        if (sep > 0) {
                            tags[line.substring(0, sep)] = line.substring(sep + 1).split('\t')
                        }
                    }
                    QuestionTagIndex(tags)
                }
            } catch (e: Exception) {
                null
            }
        }

        private fun writeCache(
            cacheFile: File,
            stamp: String,
            tags: Map<String, List<String>>,
        ) {
            try {
                cacheFile.parentFile?.mkdirs()
                // Writing to a temp file and renaming means a partial write never replaces the
                // cache.
                val tmp = File(cacheFile.path + ".tmp")
                tmp.bufferedWriter().use { writer ->
                    writer.appendLine("$CACHE_HEADER $stamp")
                    for ((key, conceptList) in tags) {
                        // Tabs and newlines are the field and record separators, so they are
                        // flattened to spaces.
                        writer.append(key.replace('\t', ' ').replace('\n', ' '))
                        for (tag in conceptList) {
                            writer.append('\t').append(tag.replace('\t', ' ').replace('\n', ' '))
                        }
                        writer.appendLine()
                    }
                }
                if (!tmp.renameTo(cacheFile)) tmp.delete()
            } catch (e: Exception) {
            }
        }
    }
}
