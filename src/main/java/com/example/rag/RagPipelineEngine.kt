/*
 * Embeds question-bank rows and study-text chunks through the Gemini embedding endpoint, stores
 * them in the core and workspace embedding tables, and searches them for related questions or for
 * prompt context. It also drafts quiz questions through the Gemini generation endpoint. Every
 * indexing path funnels through embedAndStore, which skips rows whose stored hash shows no new
 * vector is needed and writes the rest in batches. getVectorIndex keeps one shared in-memory index
 * under a mutex and reloads it whenever the two tables' fingerprints change. Searches read that
 * index, filter rows by exclusion, subject and scope, and rank them by vectors or, without a query
 * vector, by lexical scores. Generation splits text into batches, posts a prompt through
 * postGemini and execute, and parses the JSON reply into numbered WorkspaceQuestion drafts.
 */
package com.example.rag

import android.content.Context
import com.example.data.QuizDao
import com.example.data.QuizDatabase
import com.example.data.QuizQuestion
import com.example.data.SubjectNames
import com.example.data.WorkspaceQuestion
import com.example.rag.semantic.BankVectorIngestor
import com.example.rag.semantic.MaterialProfileBuilder
import com.example.rag.semantic.QuestionTagIndex
import com.example.rag.semantic.RelatedQuestionRanker
import com.example.rag.semantic.VectorIndex
import com.example.workspace.model.RagScope
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Retrieval and generation over the question banks: embeds questions and study text through the
 * Gemini embedding model into the core/workspace embedding tables, searches them (vector index
 * with [RelatedQuestionRanker], or [HybridTopicRetriever] with BM25 alone when no vector is to be
 * had), and drafts quiz questions from study text with the Gemini generation model.
 *
 * Row ids: core questions "core_q_{material}_{id}", workspace questions "ws_q_{material}_{id}",
 * study-text chunks "{slug}_c_{hash}" (questionId null). Core material and section vectors come
 * from [BankVectorIngestor].
 */
class RagPipelineEngine(
    private val context: Context,
    private val quizDao: QuizDao = QuizDatabase.getDatabase(context).quizDao(),
    private val ragDao: RagDao = QuizDatabase.getDatabase(context).ragDao(),
) {
    /** What a related-questions search is about: free text, or a material as a whole. */
    sealed class SemanticQuery {
        data class Text(val text: String) : SemanticQuery()
        /**
         * materialQuestionText is the query's own text and the lexical fallback; sourceNotesText
         * supplies candidate headings and, as a last resort, text to embed.
         */
        data class Material(
            val materialName: String,
            val materialQuestionText: String,
            val sourceNotesText: String,
        ) : SemanticQuery()
    }

    /** Study-text chunks relevant to a question, and the same joined as prompt context. */
    data class RetrievedContext(val formattedContext: String, val chunks: List<String>)

    /**
     * One client serves every Gemini request made through execute; the long read timeout leaves
     * room for a generateContent reply of up to 8192 output tokens.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()
    /**
     * Serialises the fingerprint check and the reload, so two callers never build at once and
     * vectorIndex and indexFingerprint always change together.
     */
    private val indexLock = Mutex()
    private var vectorIndex: VectorIndex = VectorIndex.Builder(DIMENSION).build()
    /**
     * Holds the fingerprint of the tables that vectorIndex was loaded from; getVectorIndex
     * compares it and replaces it after each load.
     */
    private var indexFingerprint = ""

    // ==== Indexing ====

    /**
     * Embeds a workspace material's study text (in chunks that keep past questions whole) and its
     * questions. Rows whose text is unchanged are not embedded again. Returns the rows written;
     * 0 without an API key.
     */
    suspend fun indexWorkspaceMaterial(
        materialName: String,
        studyText: String,
        questions: List<WorkspaceQuestion>,
        apiKey: String = savedApiKey(),
        isPastQuestion: Boolean = false,
    ): Int {
        // The chunk slug carries the "ws_" prefix, so chunk ids read "ws_{material}_c_{hash}". The
        // sum counts only rows that were actually embedded, not every chunk or question passed in.
        val chunks = generateAndSaveChunkEmbeddings("ws_$materialName", studyText, apiKey, isPastQuestion)
        return chunks + embedAndStore(questions.map { workspaceRow(it) }, isCore = false, apiKey = apiKey)
    }

    /**
     * Splits [text] and stores one embedded row per chunk under the material named by the slug
     * (a leading "ws_" marks the workspace and is not part of the name).
     */
    suspend fun generateAndSaveChunkEmbeddings(
        studySlug: String,
        text: String,
        apiKey: String = savedApiKey(),
        isPastQuestion: Boolean = false,
    ): Int {
        // Example: slug "ws_Cardiology" stores rows under material "Cardiology" with ids starting
        // "ws_Cardiology_c_".
        val materialName = studySlug.removePrefix("ws_")
        // With maxBlocks 1, each chunk is a single paragraph, or a single past question, cut into
        // pieces of at most CHUNK_CHARS characters when it is longer.
        val rows = split(text, isPastQuestion, CHUNK_CHARS, 1).mapIndexed { i, chunk ->
            val hash = sha256(chunk)
            // The id is derived from the content hash, so an unchanged chunk keeps its id and is
            // skipped, while edited text gets a new id. Two identical chunks in one text share one
            // id. The questionId of null marks the row as study text.
            EmbedRow("${studySlug}_c_${hash.take(16)}", materialName, null, i, chunk, hash)
        }
        return embedAndStore(rows, isCore = false, apiKey = apiKey)
    }

    /**
     * Refreshes the index after storing, so a search that follows sees the new vectors.
     */
    suspend fun ensureWorkspaceQuestionsIndexed(questions: List<WorkspaceQuestion>, apiKey: String) {
        embedAndStore(questions.map { workspaceRow(it) }, isCore = false, apiKey = apiKey)
        getVectorIndex()
    }

    /** Embeds every core bank question that has no vector yet (bank vectors are kept). */
    suspend fun indexAllCoreQuestionsIfNeeded(apiKey: String) {
        // Without a key nothing is embedded and the index is not refreshed.
        if (apiKey.isBlank()) return
        // Each core question's text is built the same way as a workspace question's, capped at
        // CHUNK_CHARS by searchableText.
        val rows = quizDao.getAllQuestions().map { q ->
            val text = searchableText(q.question, listOf(q.optionA, q.optionB, q.optionC, q.optionD, q.optionE, q.optionF), q.answer, q.explanation)
            EmbedRow(coreId(q.materialName, q.id), q.materialName, q.id, 0, text, sha256(text))
        }
        embedAndStore(rows, isCore = true, apiKey = apiKey)
        getVectorIndex()
    }

    /** The in-memory vector index, rebuilt (or read from its file cache) when the tables change. */
    suspend fun getVectorIndex(): VectorIndex = indexLock.withLock {
        // Joins both tables' fingerprints with "|"; a change in either table forces a reload.
        val fingerprint = ragDao.coreVectorFingerprint() + "|" + ragDao.workspaceVectorFingerprint()
        if (fingerprint != indexFingerprint) {
            val cache = File(context.filesDir, INDEX_CACHE_FILE)
            // The file work runs on the IO dispatcher while the lock is still held, so waiting
            // callers receive the reloaded index.
            vectorIndex = withContext(Dispatchers.IO) {
                val cached = if (cache.exists()) {
                    // The fingerprint is handed to readFrom along with the stream. Any exception
                    // while reading gives null, and the index is rebuilt from the tables.
                    runCatching { cache.inputStream().use { VectorIndex.readFrom(it, fingerprint) } }.getOrNull()
                } else null
                // A freshly built index is written back to the cache. A failed write is ignored
                // and only costs a rebuild on a later load.
                cached ?: buildIndex().also { built ->
                    runCatching { cache.outputStream().use { built.writeTo(it, fingerprint) } }
                }
            }
            // This is set only after a successful load; if buildIndex throws, the old fingerprint
            // stays and the next call tries again.
            indexFingerprint = fingerprint
        }
        vectorIndex
    }

    private suspend fun buildIndex(): VectorIndex {
        val builder = VectorIndex.Builder(DIMENSION)
        // Core rows are added before workspace rows, so they take the lower positions in the
        // index.
        for (core in listOf(true, false)) {
            var offset = 0
            while (true) {
                val page = if (core) ragDao.pageCoreVectors(PAGE, offset) else ragDao.pageWorkspaceVectors(PAGE, offset)
                for (row in page) {
                    // Rows for which parseVector returns null are left out of the index.
                    val vector = VectorIndex.parseVector(row.embeddingValues, DIMENSION) ?: continue
                    builder.add(row.id, row.materialName, row.questionId, core, vector)
                }
                // A page shorter than PAGE is the last one; when the row count is an exact
                // multiple of PAGE, one more empty page is fetched before the loop stops.
                if (page.size < PAGE) break
                offset += PAGE
            }
        }
        return builder.build()
    }

    /**
     * A row waiting to be embedded. Its hash decides whether the stored vector is still current,
     * and its questionId is null for study-text chunks.
     */
    private class EmbedRow(
        val id: String, val materialName: String, val questionId: Int?,
        val chunkIndex: Int, val text: String, val hash: String,
    )

    /**
     * Uses the same text recipe as the core rows and as searchSemanticBank, so stored hashes and
     * search texts agree.
     */
    private fun workspaceRow(q: WorkspaceQuestion): EmbedRow {
        val text = searchableText(q.question, listOf(q.optionA, q.optionB, q.optionC, q.optionD, q.optionE, q.optionF), q.answer, q.explanation)
        return EmbedRow(workspaceId(q.materialName, q.id), q.materialName, q.id, 0, text, sha256(text))
    }

    /**
     * Returns 0 and embeds nothing when the key is blank or there are no rows.
     */
    private suspend fun embedAndStore(rows: List<EmbedRow>, isCore: Boolean, apiKey: String): Int {
        if (apiKey.isBlank() || rows.isEmpty()) return 0
        // A workspace row is embedded again when its text changed; a core row only when missing.
        val fresh = rows.filter { r ->
            val stored = if (isCore) ragDao.getCoreContentHash(r.id) else ragDao.getWorkspaceContentHash(r.id)
            // Example: a workspace row stored with hash "ab…" and now hashing to "cd…" is embedded
            // again; a core row with any stored hash is kept as it is.
            stored == null || (!isCore && stored != r.hash)
        }
        // Each batch of up to EMBED_BATCH texts is one request. If a later batch throws, the
        // batches already inserted stay stored.
        for (batch in fresh.chunked(EMBED_BATCH)) {
            // embedTexts checks that it got one vector per text, in request order, so the zip
            // below pairs each row with its own vector.
            val values = embedTexts(batch.map { it.text }, apiKey).map { BankVectorIngestor.serialize(it) }
            if (isCore) {
                ragDao.insertCoreEmbeddings(batch.zip(values).map { (r, v) ->
                    CoreEmbeddingEntity(r.id, r.materialName, r.questionId, r.chunkIndex, r.text, r.hash, v)
                })
            } else {
                ragDao.insertWorkspaceEmbeddings(batch.zip(values).map { (r, v) ->
                    WorkspaceEmbeddingEntity(r.id, r.materialName, r.questionId, r.chunkIndex, r.text, r.hash, v)
                })
            }
        }
        return fresh.size
    }

    // ==== Search ====

    /**
     * Related questions by vector similarity over the index ([RelatedQuestionRanker]), or by BM25
     * over the indexed texts when the query cannot be put into vectors. Null when no indexed
     * question is eligible, so the caller can fall back to [searchSemanticBank].
     */
    suspend fun findRelatedQuestions(
        queryOrMaterial: SemanticQuery,
        topK: Int,
        preferPastQuestions: Boolean = false,
        excludeMaterialName: String? = null,
        subjectFilter: String? = null,
        scope: RagScope = RagScope.Global,
        geminiApiKey: String = savedApiKey(),
    ): List<RagSearchResult>? {
        // Only index rows with a non-negative question id are candidates, so study chunks and
        // material or section vectors never come back as hits.
        val index = getVectorIndex()
        val materials = materialInfo()
        val eligible = (0 until index.size).filter { i ->
            index.questionIds[i] >= 0 &&
                allowed(index.isCore[i], index.materialNames[i], materials, excludeMaterialName, subjectFilter, scope)
        }
        // A null result, unlike an empty list, tells the caller that nothing was eligible at all.
        if (eligible.isEmpty()) return null
        // Looks up texts table by table for the given index positions; the ranker calls it for the
        // candidates it needs.
        val fetch: suspend (List<Int>) -> Map<Int, String> = { fetchTexts(index, it) }
        // The query is null when there is no key, when embedding gives nothing, or when the
        // material route finds neither bank vectors nor a profile nor an embedding.
        val query = vectorQuery(index, queryOrMaterial, eligible, geminiApiKey)
        val hits = if (query != null) {
            RelatedQuestionRanker.rank(index, query, eligible, topK, fetch)
        } else {
            val text = when (queryOrMaterial) {
                is SemanticQuery.Text -> queryOrMaterial.text
                is SemanticQuery.Material -> queryOrMaterial.materialQuestionText
            }
            // Without vectors, a material query is ranked lexically on its question text.
            RelatedQuestionRanker.rankLexicalOnly(text, eligible, topK, fetch)
        }
        // A second lookup fetches the texts of the final hits for the results.
        val texts = fetch(hits.map { it.index })
        // With preferPastQuestions, hits are sorted by tier and then past-paper material first.
        // The sort is stable, so the ranker's order holds within each group.
        val ordered = if (!preferPastQuestions) hits else hits.sortedWith(compareBy<RelatedQuestionRanker.Hit> { it.tier.ordinal }
            .thenBy { if (materials[key(index.materialNames[it.index])]?.isPast == true) 0 else 1 })
        // One lookup per search, so each material's questions are loaded at most once.
        val found = QuestionLookup()
        return ordered.map { hit ->
            val i = hit.index
            val (core, ws) = found.get(index.isCore[i], index.materialNames[i], index.questionIds[i])
            // A hit whose text was not found gets an empty string.
            RagSearchResult(texts[i].orEmpty(), index.questionIds[i], index.materialNames[i], core, ws, hit.tier)
        }
    }

    /**
     * Hybrid BM25 + dense search over every question in scope ([HybridTopicRetriever]): a
     * question's stored vector joins in when the query can be embedded, otherwise the ranking is
     * BM25 alone. A hit without any lexical match must reach [similarityThreshold].
     */
    suspend fun searchSemanticBank(
        queryText: String,
        limit: Int = 20,
        similarityThreshold: Float = 0f,
        preferPastQuestions: Boolean = false,
        excludeMaterialName: String? = null,
        subjectFilter: String? = null,
        geminiApiKey: String = savedApiKey(),
        scope: RagScope = RagScope.Global,
    ): List<RagSearchResult> {
        // A blank query returns nothing without touching the database.
        if (queryText.isBlank()) return emptyList()
        val materials = materialInfo()
        val index = getVectorIndex()
        // Maps each index id to its position, so each candidate can pick up its stored vector.
        val rowOf = HashMap<String, Int>(index.size * 2)
        for (i in 0 until index.size) rowOf[index.ids[i]] = i
        val results = HashMap<String, RagSearchResult>()
        val docs = ArrayList<RetrievableDoc>()
        fun add(id: String, text: String, result: RagSearchResult) {
            // Candidates without a stored vector still take part, with no vector, through their
            // lexical score.
            docs += RetrievableDoc(id, text, rowOf[id]?.let { index.centroid(listOf(it)) })
            results[id] = result
        }
        // Candidates come from the question tables, not the index, so questions that were never
        // embedded still match lexically.
        for (q in quizDao.getAllQuestions()) {
            if (!allowed(true, q.materialName, materials, excludeMaterialName, subjectFilter, scope)) continue
            val text = searchableText(q.question, listOf(q.optionA, q.optionB, q.optionC, q.optionD, q.optionE, q.optionF), q.answer, q.explanation)
            add(coreId(q.materialName, q.id), text, RagSearchResult(text, q.id, q.materialName, question = q))
        }
        for (q in quizDao.getAllWorkspaceQuestions()) {
            if (!allowed(false, q.materialName, materials, excludeMaterialName, subjectFilter, scope)) continue
            val text = workspaceRow(q).text
            add(workspaceId(q.materialName, q.id), text, RagSearchResult(text, q.id, q.materialName, workspaceQuestion = q))
        }
        // Without a key there is no provider, and HybridTopicRetriever ranks by BM25 alone.
        val provider = if (geminiApiKey.isBlank()) null else SafeEmbeddingProvider(GeminiEmbeddingProvider(geminiApiKey))
        val ranked = HybridTopicRetriever(provider).findRelated(queryText, candidates = docs)
            .filter { c -> c.bm25Score > 0.0 || c.denseScore.let { it != null && it >= similarityThreshold } }
            .map { results.getValue(it.doc.id) }
        // The past-first sort is stable, so the retriever's order holds within each group.
        val ordered = if (!preferPastQuestions) ranked
        else ranked.sortedBy { if (materials[key(it.materialName)]?.isPast == true) 0 else 1 }
        // The limit applies after reordering, so preferring past papers can push other hits out of
        // the first results.
        return ordered.take(limit)
    }

    /**
     * The [topK] study-text chunks of [materialName] most related to [text]. Without any chunk the
     * context is the material's own study text, and [RetrievedContext.chunks] is empty.
     */
    suspend fun retrieveContext(text: String, materialName: String, subject: String, topK: Int): RetrievedContext {
        // Only study-text chunk rows are kept: no question id and a non-negative chunk index.
        // Workspace rows come before core rows in the candidate list.
        val rows = (ragDao.getWorkspaceEmbeddingsForMaterial(materialName) + ragDao.getCoreEmbeddingsForMaterial(materialName))
            .filter { it.questionId == null && it.chunkIndex >= 0 }
        // A chunk whose vector does not parse is still a candidate, but lexical only.
        val docs = rows.map { RetrievableDoc(it.id, it.chunkText, VectorIndex.parseVector(it.embeddingValues, DIMENSION)) }
        val key = savedApiKey()
        val provider = if (key.isBlank()) null else SafeEmbeddingProvider(GeminiEmbeddingProvider(key))
        val chunks = HybridTopicRetriever(provider).findRelated(text, candidates = docs).take(topK).map { it.doc.text }
        // Chunks are joined with "---" lines. With no chunks, the workspace material's study text
        // is used first, then the core material's, cut to FALLBACK_CONTEXT_CHARS.
        val body = if (chunks.isNotEmpty()) chunks.joinToString("\n---\n") else {
            (quizDao.getWorkspaceMaterialByName(materialName)?.studyText
                ?: quizDao.getMaterialByName(materialName)?.studyText).orEmpty().take(FALLBACK_CONTEXT_CHARS)
        }
        // The subject and material head the context above the body.
        return RetrievedContext("Subject: $subject\nMaterial: $materialName\n\n$body", chunks)
    }

    /**
     * Tries three sources in order: the bank's stored material and section vectors, a tag-based
     * profile built from the index, then embedding the material text itself.
     */
    private suspend fun vectorQuery(
        index: VectorIndex, query: SemanticQuery, eligible: List<Int>, apiKey: String,
    ): RelatedQuestionRanker.Query? {
        val embedder = if (apiKey.isBlank()) null else SafeEmbeddingProvider(GeminiEmbeddingProvider(apiKey))
        return when (query) {
            is SemanticQuery.Text -> embedder?.embed(query.text)?.let { RelatedQuestionRanker.Query(it, text = query.text) }
            is SemanticQuery.Material -> {
                // 1. the bank's own material and section vectors
                val prefix = BankVectorIngestor.MATERIAL_VECTOR_PREFIX + query.materialName
                // Linear scan for the row whose id is exactly the material vector id.
                val whole = (0 until index.size).firstOrNull { index.ids[it] == prefix }
                if (whole != null) {
                    // Every row whose id starts with the material id followed by the section
                    // separator adds one section vector to the query.
                    val sections = (0 until index.size)
                        .filter { index.ids[it].startsWith(prefix + BankVectorIngestor.SECTION_SEPARATOR) }
                        .mapNotNull { index.centroid(listOf(it)) }
                    return RelatedQuestionRanker.Query(index.centroid(listOf(whole))!!, sections, query.materialQuestionText)
                }
                // 2. centroids of bank questions whose concept tags the title and headings name
                val tags = withContext(Dispatchers.IO) {
                    QuestionTagIndex.load(File(context.filesDir, "subjects"), File(context.filesDir, TAG_CACHE_FILE))
                }
                // Heading heuristic: trimmed lines of 3 to 80 characters that do not end with a
                // period. "Cardiac Cycle" is kept; "The heart pumps blood." is dropped.
                val headings = query.sourceNotesText.lines().map { it.trim() }
                    .filter { it.length in 3..80 && !it.endsWith(".") }
                // If no profile can be built, falls back to embedding the question text plus the
                // first CHUNK_CHARS characters of the notes; with no embedder the result is null.
                MaterialProfileBuilder.build(index, query.materialName, headings, eligible) {
                    tags.tagsOf(index.materialNames[it], index.questionIds[it])
                } ?: embedder?.embed("${query.materialQuestionText}\n${query.sourceNotesText.take(CHUNK_CHARS)}")
                    ?.let { RelatedQuestionRanker.Query(it, text = query.materialQuestionText) }
            }
        }
    }

    /**
     * Groups positions by table, because core and workspace texts are read by different queries.
     */
    private suspend fun fetchTexts(index: VectorIndex, rows: List<Int>): Map<Int, String> {
        val out = HashMap<Int, String>(rows.size * 2)
        for ((core, group) in rows.groupBy { index.isCore[it] }) {
            // Each IN query gets at most SQL_IN_LIMIT ids.
            for (part in group.chunked(SQL_IN_LIMIT)) {
                val byId = part.associateBy { index.ids[it] }
                val texts = if (core) ragDao.getCoreTexts(byId.keys.toList()) else ragDao.getWorkspaceTexts(byId.keys.toList())
                // Ids that the table does not return are simply missing from the map.
                for (t in texts) byId[t.id]?.let { out[it] = t.chunkText }
            }
        }
        return out
    }

    /** Loads each material's questions once, to attach the question rows to search hits. */
    private inner class QuestionLookup {
        /**
         * Caches keyed by material name, filled the first time a material is asked for.
         */
        private val core = HashMap<String, Map<Int, QuizQuestion>>()
        private val workspace = HashMap<String, Map<Int, WorkspaceQuestion>>()

        /**
         * Exactly one side of the pair is looked up; the other is always null, chosen by the table
         * the index row came from.
         */
        suspend fun get(isCore: Boolean, material: String, id: Int): Pair<QuizQuestion?, WorkspaceQuestion?> =
            if (isCore) {
                core.getOrPut(material) { quizDao.getQuestionsForMaterial(material).associateBy { it.id } }[id] to null
            } else {
                null to workspace.getOrPut(material) { quizDao.getWorkspaceQuestionsForMaterial(material).associateBy { it.id } }[id]
            }
    }

    /**
     * Per-material facts used by the scope, subject and past-paper rules.
     */
    private class MaterialInfo(val subject: String, val isPast: Boolean, val workspaceId: String)

    /**
     * Keys are trimmed lower-case names. Workspace materials are written second, so one that
     * shares a key with a core material replaces its entry.
     */
    private suspend fun materialInfo(): Map<String, MaterialInfo> {
        val out = HashMap<String, MaterialInfo>()
        for (m in quizDao.getAllMaterials()) out[key(m.materialName)] = MaterialInfo(m.subject, m.isPastQuestion, CORE_WORKSPACE_ID)
        for (m in quizDao.getAllWorkspaceMaterials()) out[key(m.materialName)] = MaterialInfo(m.subject, m.isPastQuestion, m.workspaceId)
        return out
    }

    /** Scope, subject and exclusion rules; the core bank is the workspace "core_precious". */
    private fun allowed(
        isCore: Boolean, material: String, materials: Map<String, MaterialInfo>,
        exclude: String?, subject: String?, scope: RagScope,
    ): Boolean {
        // Exclusion compares trimmed names, ignoring case.
        if (exclude != null && material.trim().equals(exclude.trim(), ignoreCase = true)) return false
        val info = materials[key(material)]
        // With a subject filter, a material missing from the map is rejected; subjects are
        // compared in SubjectNames.canonical form.
        if (!subject.isNullOrBlank() && (info == null || SubjectNames.canonical(info.subject) != SubjectNames.canonical(subject))) return false
        // Core rows always belong to the core workspace id; a workspace row of an unknown material
        // gets null.
        val workspace = if (isCore) CORE_WORKSPACE_ID else info?.workspaceId
        return when (scope) {
            is RagScope.Global -> true
            is RagScope.Isolated -> workspace == scope.workspaceId
            is RagScope.Selected -> workspace in scope.workspaceIds
        }
    }

    // ==== Batching ====

    /**
     * Splits study text into generation batches: paragraphs packed up to [BATCH_CHARS], and for a
     * past-question paper whole questions, at most [PAST_BATCH_QUESTIONS] a batch. Blank text
     * gives no batch.
     */
    fun partitionMaterialIntoBatches(text: String, isPast: Boolean): List<String> =
        split(text, isPast, BATCH_CHARS, if (isPast) PAST_BATCH_QUESTIONS else Int.MAX_VALUE)

    /**
     * Works in two passes: it cuts the text into blocks, then packs the blocks into batches
     * bounded by maxChars and maxBlocks.
     */
    private fun split(text: String, isPast: Boolean, maxChars: Int, maxBlocks: Int): List<String> {
        if (text.isBlank()) return emptyList()
        val blocks = ArrayList<String>()
        val current = StringBuilder()
        fun close() {
            if (current.isNotBlank()) blocks += current.toString().trim()
            current.setLength(0)
        }
        for (line in text.lines()) {
            // A past paper breaks before each numbered question, notes at each blank line.
            if (if (isPast) QUESTION_START.containsMatchIn(line) else line.isBlank()) close()
            current.append(line).append('\n')
        }
        close()
        val batches = ArrayList<String>()
        val batch = StringBuilder()
        var count = 0
        // A block longer than maxChars is cut into pieces of maxChars, so no single piece
        // overflows a batch.
        for (block in blocks.flatMap { it.chunked(maxChars) }) {
            // Example: a batch of 7000 characters and a 1500-character block give 7000 + 1500 + 2
            // > 8000, so the batch is closed first. The 2 counts the blank-line separator.
            if (batch.isNotEmpty() && (batch.length + block.length + 2 > maxChars || count >= maxBlocks)) {
                batches += batch.toString()
                batch.setLength(0)
                count = 0
            }
            if (batch.isNotEmpty()) batch.append("\n\n")
            batch.append(block)
            count++
        }
        if (batch.isNotEmpty()) batches += batch.toString()
        return batches
    }

    // ==== Generation ====

    /**
     * Drafts the questions of one batch of [noteText] (batch [chunkIndex] of
     * [partitionMaterialIntoBatches]) with the master prompt. The draft's processedChunkIndex is
     * the number of batches done, its questions are numbered after the material's existing ones.
     */
    suspend fun generateTopicQuizChunk(
        noteText: String,
        topicName: String,
        subject: String,
        level: MedicalDifficultyLevel,
        customPrompt: String,
        isPastQuestion: Boolean,
        apiKey: String,
        chunkIndex: Int,
        targetQuestionCount: Int,
        currentQuestionsCount: Int,
        existingTags: List<String>,
        pdfBase64: String? = null,
        onProgress: (GenerationProgressState) -> Unit = {},
    ): DraftGeneratedQuiz {
        // Blank notes give no batch, so the raw text is used as the only batch; total is then at
        // least 1 and the coerceIn bounds stay valid.
        val batches = partitionMaterialIntoBatches(noteText, isPastQuestion).ifEmpty { listOf(noteText) }
        val total = batches.size
        // An index past the end selects the last batch, and a negative one selects the first.
        val idx = chunkIndex.coerceIn(0, total - 1)
        onProgress(GenerationProgressState.GeneratingInitial())
        val partNote = buildString {
            // Example: "This excerpt is part 2 of 3 of the material." When there is one batch,
            // only the past-paper sentence can appear, and trim removes its leading space.
            if (total > 1) append("This excerpt is part ${idx + 1} of $total of the material.")
            if (isPastQuestion) append(" The excerpt is a past examination paper: turn each of its questions into one quiz item, keeping its stem and options.")
        }.trim()
        val instructions = "Target difficulty: ${level.displayName} (${level.description}).\n$customPrompt".trim()
        val prompt = AdaptiveQuizPromptManager.buildMasterPrompt(
            context, subject, topicName, partNote, existingTags, batches[idx], instructions, targetQuestionCount,
        )
        val json = generateJson(prompt, apiKey, pdfBase64, onProgress)
        // Numbering starts after both the caller's count and the highest stored workspace id for
        // the material.
        val questions = parseQuestions(json, topicName, nextQuestionId(topicName, currentQuestionsCount))
        val sectionTags = strings(json.optJSONArray("section_tags"))
        // Integer percentage of batches done: batch index 1 of 3 gives 2 * 100 / 3 = 66.
        val coverage = (idx + 1) * 100 / total
        onProgress(GenerationProgressState.Completed(
            totalQuestions = currentQuestionsCount + questions.size, coverageAchievedPercent = coverage,
            roundsTaken = idx + 1, message = "Chunk ${idx + 1} of $total processed: ${questions.size} questions drafted.",
        ))
        // processedChunkIndex is idx + 1, the number of batches done, so the caller can pass it
        // back as the next chunkIndex.
        return DraftGeneratedQuiz(
            title = topicName,
            subject = subject,
            sourceNotes = batches[idx],
            difficulty = level,
            questions = questions,
            coverageScore = coverage,
            auditSummary = "Chunk ${idx + 1}/$total: ${questions.size} questions.",
            coverageSections = strings(json.optJSONArray("coverage_sections")),
            sectionTags = sectionTags,
            accumulatedTags = (existingTags + sectionTags).distinct(),
            skipped = json.optString("skipped"),
            isPastQuestion = isPastQuestion,
            processedChunkIndex = idx + 1,
            totalChunks = total,
        )
    }

    /** After full coverage: questions that combine the concept tags already tested. */
    suspend fun generatePost100PercentQuiz(
        subjectName: String,
        materialName: String,
        allTags: List<String>,
        count: Int,
        alreadyExistingQuestionsCount: Int,
        geminiApiKey: String,
        onProgress: (GenerationProgressState) -> Unit = {},
    ): DraftGeneratedQuiz {
        // No study text is sent; the prompt is built from the tag list alone.
        onProgress(GenerationProgressState.GeneratingInitial(message = "Combining ${allTags.size} concept tags into new questions..."))
        val prompt = AdaptiveQuizPromptManager.buildSyntheticTagCombinationPrompt(subjectName, materialName, allTags, count)
        val json = generateJson(prompt, geminiApiKey, null, onProgress)
        val questions = parseQuestions(json, materialName, nextQuestionId(materialName, alreadyExistingQuestionsCount))
        onProgress(GenerationProgressState.Completed(
            totalQuestions = alreadyExistingQuestionsCount + questions.size, roundsTaken = 1,
            message = "${questions.size} cross-topic questions drafted.",
        ))
        val sectionTags = strings(json.optJSONArray("section_tags"))
        // Difficulty is fixed at OSCE_ADVANCED and coverage at 100, whatever the reply holds.
        return DraftGeneratedQuiz(
            title = materialName,
            subject = subjectName,
            sourceNotes = "",
            difficulty = MedicalDifficultyLevel.OSCE_ADVANCED,
            questions = questions,
            coverageScore = 100,
            auditSummary = "${questions.size} questions from ${allTags.size} tags.",
            sectionTags = sectionTags,
            accumulatedTags = (allTags + sectionTags).distinct(),
            isTagCombinationMode = true,
        )
    }

    /**
     * Example: count 12 and a highest stored id of 15 give 16. Only the workspace table is
     * consulted.
     */
    private suspend fun nextQuestionId(materialName: String, count: Int): Int =
        maxOf(count, quizDao.getWorkspaceQuestionsForMaterial(materialName).maxOfOrNull { it.id } ?: 0) + 1

    /**
     * Skips items with no stem or fewer than two options. Ids run on from firstId over accepted
     * items only, so skipped items leave no gaps.
     */
    private fun parseQuestions(json: JSONObject, materialName: String, firstId: Int): List<WorkspaceQuestion> {
        val arr = json.optJSONArray("questions") ?: return emptyList()
        val out = ArrayList<WorkspaceQuestion>()
        for (i in 0 until arr.length()) {
            val q = arr.optJSONObject(i) ?: continue
            val options = strings(q.optJSONArray("options"))
            val stem = q.optString("question").trim()
            if (stem.isBlank() || options.size < 2) continue
            // Only the first character is kept, upper-cased: "b) Aorta" gives "B".
            val letter = q.optString("correct_option").trim().take(1).uppercase()
            // Without an "answer" field, the answer is the option at the letter's position ('C'
            // selects the third option, a missing letter the first), or "" when there is no option
            // there. Tags are stored lower-cased as a JSON array string.
            out += WorkspaceQuestion(
                materialName = materialName,
                id = firstId + out.size,
                type = q.optString("type").ifBlank { "recall" },
                sourceSection = q.optString("source_section"),
                question = stem,
                optionA = options[0],
                optionB = options[1],
                optionC = options.getOrElse(2) { "" },
                optionD = options.getOrElse(3) { "" },
                optionE = options.getOrNull(4),
                optionF = options.getOrNull(5),
                correctOption = letter,
                answer = q.optString("answer").ifBlank { options.getOrElse((letter.firstOrNull() ?: 'A') - 'A') { "" } },
                explanation = q.optString("explanation"),
                tagsJson = JSONArray(strings(q.optJSONArray("tags")).map { it.lowercase() }).toString(),
                difficulty = q.optString("difficulty").ifBlank { "foundational" },
                isReview = q.optBoolean("review"),
            )
        }
        return out
    }

    // ==== Gemini REST ====

    private inner class GeminiEmbeddingProvider(private val apiKey: String) : EmbeddingProvider {
        /**
         * Returns null when the vector's length is not DIMENSION; HTTP and JSON errors are thrown,
         * not returned.
         */
        override suspend fun embed(text: String): FloatArray? {
            val body = JSONObject().put("model", "models/$EMBED_MODEL").put("content", content(text))
            val values = postGemini("$EMBED_MODEL:embedContent", apiKey, body).getJSONObject("embedding").getJSONArray("values")
            return toVector(values).takeIf { it.size == DIMENSION }
        }
    }

    /**
     * All texts go in one batchEmbedContents request, and the reply must hold exactly one
     * embedding per text.
     */
    private suspend fun embedTexts(texts: List<String>, apiKey: String): List<FloatArray> {
        val requests = JSONArray()
        for (t in texts) requests.put(JSONObject().put("model", "models/$EMBED_MODEL").put("content", content(t)))
        val embeddings = postGemini("$EMBED_MODEL:batchEmbedContents", apiKey, JSONObject().put("requests", requests))
            .getJSONArray("embeddings")
        if (embeddings.length() != texts.size) throw IOException("Gemini returned ${embeddings.length()} embeddings for ${texts.size} texts")
        return List(texts.size) { toVector(embeddings.getJSONObject(it).getJSONArray("values")) }
    }

    /**
     * One generateContent call answered with JSON. A 429 with a retry delay is waited out once
     * (reported as [GenerationProgressState.RateLimiting]); a daily limit or a second 429 is
     * thrown as [GeminiRateLimitException].
     */
    internal suspend fun generateJson(
        prompt: String, apiKey: String, pdfBase64: String?, onProgress: (GenerationProgressState) -> Unit,
    ): JSONObject {
        // Fails before any network call when there is no key.
        if (apiKey.isBlank()) throw IllegalStateException("Gemini API key is required. Please set your Gemini API key in Settings.")
        val parts = JSONArray()
        // The PDF goes in as an inline part ahead of the prompt text.
        if (pdfBase64 != null) {
            parts.put(JSONObject().put("inline_data", JSONObject().put("mime_type", "application/pdf").put("data", pdfBase64)))
        }
        parts.put(JSONObject().put("text", prompt))
        // A low temperature and a JSON response type are requested; the reply is still parsed
        // defensively below.
        val body = JSONObject()
            .put("contents", JSONArray().put(JSONObject().put("role", "user").put("parts", parts)))
            .put("generationConfig", JSONObject().put("temperature", 0.3).put("maxOutputTokens", 8192)
                .put("responseMimeType", "application/json"))
        val path = "$GENERATION_MODEL:generateContent"
        val reply = try {
            postGemini(path, apiKey, body)
        } catch (e: GeminiRateLimitException) {
            if (e.isDailyLimit) throw e
            onProgress(GenerationProgressState.RateLimiting(e.retryAfterSeconds))
            delay(e.retryAfterSeconds * 1000L)
            postGemini(path, apiKey, body)
        }
        // Only the first candidate is read, and its text parts are joined in order.
        val candParts = reply.optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts")
            ?: throw IOException("Gemini returned no candidate")
        val text = (0 until candParts.length()).joinToString("") { candParts.getJSONObject(it).optString("text") }
        // The model may still wrap its JSON in a code fence or a sentence: keep the outer object.
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start < 0 || end <= start) throw IOException("Gemini answer holds no JSON object")
        return JSONObject(text.substring(start, end + 1))
    }

    private suspend fun postGemini(path: String, apiKey: String, body: JSONObject): JSONObject {
        // A base URL saved in the sync settings replaces the default; trailing slashes are
        // trimmed, and a blank value falls back to the default.
        val base = context.getSharedPreferences(GEMINI_PREFS, Context.MODE_PRIVATE)
            .getString(GEMINI_URL_KEY, null)?.trim()?.trimEnd('/')?.ifBlank { null } ?: GEMINI_DEFAULT_URL
        val request = Request.Builder()
            .url("$base/v1beta/models/$path?key=$apiKey")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // Returns the status code, the Retry-After header and the full body text.
        val (code, retryAfter, text) = execute(request)
        if (code == 429) {
            // Gemini states the wait as RetryInfo "retryDelay": "37s", and a per-day quota by name.
            val seconds = retryAfter?.toIntOrNull()
                ?: Regex("\"retryDelay\"\\s*:\\s*\"(\\d+)").find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            // Any 429 body containing "PerDay" is flagged as a daily limit, which generateJson
            // does not retry.
            throw GeminiRateLimitException(
                "Gemini API rate limit reached (429 RESOURCE_EXHAUSTED)", text.contains("PerDay"), seconds,
            )
        }
        // Non-2xx replies carry at most the first 300 characters of the body in the error.
        if (code !in 200..299) throw IOException("Gemini HTTP $code: ${text.take(300)}")
        return JSONObject(text)
    }

    /** Runs the call off the main thread; cancelling the coroutine cancels the call. */
    private suspend fun execute(request: Request): Triple<Int, String?, String> =
        suspendCancellableCoroutine { cont ->
            val call = http.newCall(request)
            // Cancelling the coroutine cancels the OkHttp call.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
                override fun onResponse(call: Call, response: Response) {
                    val reply = try {
                        // The body is read inside use, so the response is closed even if reading
                        // fails; a read failure resumes the coroutine with that exception.
                        response.use { Triple(it.code, it.header("Retry-After"), it.body?.string().orEmpty()) }
                    } catch (e: IOException) {
                        cont.resumeWithException(e)
                        return
                    }
                    cont.resume(reply)
                }
            })
        }

    /** The user's Gemini key from the AI assistant settings; "" when unset. */
    private fun savedApiKey(): String {
        val key = context.getSharedPreferences("ai_assistant_prefs", Context.MODE_PRIVATE)
            .getString("custom_api_key", "")?.trim().orEmpty()
        // A stored value equal to the placeholder "MY_GEMINI_API_KEY" is treated as unset.
        return if (key == "MY_GEMINI_API_KEY") "" else key
    }

    companion object {
        /**
         * Stored and returned vectors must have this length; embed discards any other length.
         */
        private const val DIMENSION = 768
        private const val GEMINI_PREFS = "cloud_sync_prefs"
        private const val GEMINI_URL_KEY = "gemini_url"
        private const val GEMINI_DEFAULT_URL = "https://generativelanguage.googleapis.com"
        private const val GENERATION_MODEL = "gemini-2.5-flash"
        private const val EMBED_MODEL = "text-embedding-004"
        private const val EMBED_BATCH = 100
        private const val PAGE = 1000
        private const val SQL_IN_LIMIT = 900
        private const val CHUNK_CHARS = 1500
        private const val BATCH_CHARS = 8000
        private const val PAST_BATCH_QUESTIONS = 20
        private const val FALLBACK_CONTEXT_CHARS = 6000
        private const val INDEX_CACHE_FILE = "rag_vector_index.bin"
        private const val TAG_CACHE_FILE = "rag_question_tags.cache"
        private const val CORE_WORKSPACE_ID = "core_precious"
        /**
         * Matches "12. Which…", "Q3) …" and "Question 4: …". Whitespace is required after the
         * punctuation, so "1.5 mg" does not match.
         */
        private val QUESTION_START = Regex("^\\s*(?:Q(?:uestion)?\\s*)?\\d+\\s*[.):]\\s", RegexOption.IGNORE_CASE)

        /**
         * Row ids embed the material name as it stands, so renaming a material changes its ids.
         */
        private fun coreId(material: String, id: Int) = "core_q_${material}_$id"
        private fun workspaceId(material: String, id: Int) = "ws_q_${material}_$id"
        /**
         * Lookup key for MaterialInfo: trimmed and lower-cased, so "Renal " and "renal" share one
         * entry.
         */
        private fun key(material: String) = material.trim().lowercase()

        private fun content(text: String) = JSONObject().put("parts", JSONArray().put(JSONObject().put("text", text)))

        private fun toVector(values: JSONArray) = FloatArray(values.length()) { values.getDouble(it).toFloat() }

        /**
         * Trims each entry and drops blank ones; a missing array gives an empty list.
         */
        private fun strings(arr: JSONArray?): List<String> =
            if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.isNotEmpty() }

        /**
         * Options, answer and explanation are each appended only if non-blank, and the whole is
         * capped at CHUNK_CHARS, so the hash covers exactly the embedded text.
         */
        private fun searchableText(question: String, options: List<String?>, answer: String, explanation: String): String =
            buildString {
                append(question)
                val opts = options.filterNot { it.isNullOrBlank() }.joinToString(" ")
                if (opts.isNotBlank()) append("\nOptions: ").append(opts)
                if (answer.isNotBlank()) append("\nAnswer: ").append(answer)
                if (explanation.isNotBlank()) append("\nExplanation: ").append(explanation)
            }.take(CHUNK_CHARS)

        /**
         * Hex SHA-256 of the UTF-8 bytes, 64 characters long; chunk ids use its first 16.
         */
        private fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
