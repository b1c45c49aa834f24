/*
 * Runs the exam hub's network side: a background thread accepts TCP connections and hands each
 * socket to a bounded worker pool. Each worker parses one HTTP request, routes it by method and
 * path, writes a single response and closes the socket. Handlers share the volatile `isOpen` flag,
 * the `submissions` map and the `participants` set, which all come from concurrent collections,
 * plus question bytes and an ETag computed once at construction. `start()` must run before clients
 * can connect. `stop()` closes the listening socket, which ends the accept loop, and then shuts
 * down the pool.
 */
package com.example.sync

import android.util.Log

import com.example.classexam.ClassExamSyncEngine
import com.example.data.QuizQuestion

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPOutputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * The teacher's exam hub: a dependency-free HTTP/1.1 server that lets every
 * student's phone pull the exam and push its score directly over the local network.
 *
 *  - a fixed worker [ThreadPoolExecutor] with a bounded queue and a deep accept
 *    backlog; when the queue is full the client gets a 503 with `Retry-After`;
 *  - submission de-duplication by UID (one phone = one answer sheet);
 *  - the question payload is materialised once as UTF-8 JSON, pre-gzipped with a
 *    stable ETag, and shared by every reader.
 *
 * Endpoints (all responses carry `Connection: close`):
 *   GET  /info, /exam_info — lobby ping; identifies this host as the exam hub.
 *   GET  /exam_status      — `{status, examId, isOpen}`; the live lock.
 *   GET  /exam_questions   — sanitised questions; honours `If-None-Match` (304)
 *                            and serves gzip when requested.
 *   POST /submit_exam      — a student's answer sheet; graded server-side and
 *                            de-duplicated by UID.
 */
class ExamHubServer(
    private val config: HubExamConfig,
    private val port: Int,
    private val onGraded: (ClassExamSyncEngine.ScannedScorecard) -> Unit,
    private val onParticipantsChanged: (Int) -> Unit,
) {
    @Volatile private var serverSocket: ServerSocket? = null

    /** Live exam lock toggled by the teacher; read by students. */
    @Volatile
    var isOpen: Boolean = config.exam.isOpen

    /**
     * Cached per UID so a repeated submission is answered with the stored grade, not a regraded
     * one.
     */
    private data class Graded(val correct: Int, val total: Int, val scorePercentage: Double)

    /**
     * Keyed by student UID; `putIfAbsent` in `serveSubmit` makes the first stored grade win.
     */
    private val submissions = ConcurrentHashMap<String, Graded>()
    /**
     * Holds UIDs seen either fetching questions or submitting, so the headcount includes students
     * who have not yet submitted.
     */
    private val participants: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Initialisers run in declaration order, so the JSON bytes exist before they are gzipped and
     * hashed below.
     */
    private val questionsJson: ByteArray = buildQuestionsJson().toByteArray(Charsets.UTF_8)
    private val questionsGzip: ByteArray = gzip(questionsJson)
    /**
     * Quoted as HTTP entity tags require; 16 hex characters keep 64 bits of the SHA-256 digest.
     */
    private val questionsEtag: String = "\"" + sha256Hex(questionsJson).take(16) + "\""

    private val threadIndex = AtomicInteger()
    /**
     * Core and maximum sizes are equal, so the pool stays at 48 threads. With the default abort
     * policy, `execute` throws `RejectedExecutionException` once all 48 are busy and 2048 tasks
     * are queued, or after shutdown.
     */
    private val executor = ThreadPoolExecutor(
        WORKER_THREADS, WORKER_THREADS, 30L, TimeUnit.SECONDS,
        ArrayBlockingQueue<Runnable>(QUEUE_CAPACITY)
    ) { r -> Thread(r, "exam-hub-${threadIndex.incrementAndGet()}").apply { isDaemon = true } }

    /**
     * Both counts read concurrent collections, so any thread may poll them.
     */
    val participantCount: Int get() = participants.size
    val submissionCount: Int get() = submissions.size

    fun start() {
        // `reuseAddress` is set inside `apply` before `bind`, because it only takes effect if set
        // before binding; it lets a restarted hub reclaim a port still in TIME_WAIT.
        val socket = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(port), ACCEPT_BACKLOG)
        }
        serverSocket = socket
        // The accept loop runs on its own daemon thread, so `start()` returns at once and the
        // thread does not keep the process alive.
        Thread({ acceptLoop(socket) }, "exam-hub-accept").apply { isDaemon = true }.start()
        Log.i(TAG, "Exam hub listening on port $port for ${config.exam.title} (${config.publicQuestions.size} questions)")
    }

    /**
     * Closing the socket makes a blocked `accept()` throw `SocketException`, which ends
     * `acceptLoop`; `shutdownNow` interrupts running workers and drops queued tasks.
     */
    fun stop() {
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        executor.shutdownNow()
    }

    private fun acceptLoop(socket: ServerSocket) {
        while (!socket.isClosed) {
            // Any other accept failure is logged and the loop keeps listening.
            val client = try {
                socket.accept()
            } catch (_: SocketException) {
                return // closed by stop()
            } catch (e: Exception) {
                Log.w(TAG, "Accept failed: ${e.message}"); continue
            }
            try {
                // Rejection is handled here on the accept thread, so a full pool never blocks
                // accepting further connections.
                executor.execute { handle(client) }
            } catch (_: RejectedExecutionException) {
                // Backpressure: tell the client to retry shortly rather than drop it.
                respondAndClose(
                    client, 503, "application/json",
                    """{"error":"BUSY","message":"The exam hub is busy. Retrying…"}""".toByteArray()
                )
            }
        }
    }

    private fun handle(client: Socket) {
        try {
            // A read that stalls longer than 5 s throws `SocketTimeoutException`, which the catch
            // below logs before the socket is closed.
            client.soTimeout = READ_TIMEOUT_MS
            client.tcpNoDelay = true
            // A null request (header over 8 KiB, no blank-line terminator, bad request line, body
            // too large or truncated) closes the connection with no response.
            val request = readRequest(BufferedInputStream(client.getInputStream())) ?: return
            val out = client.getOutputStream()

            when {
                // `readRequest` already uppercased the method and stripped the query, so plain
                // string equality is enough here.
                request.method == "GET" && (request.path == "/info" || request.path == "/exam_info") ->
                    writeJson(out, 200, infoJson())

                request.method == "GET" && request.path == "/exam_status" ->
                    writeJson(out, 200, JSONObject()
                        .put("status", "ok")
                        .put("examId", config.exam.id)
                        .put("isOpen", isOpen))

                request.method == "GET" && request.path == "/exam_questions" ->
                    serveQuestions(out, request)

                request.method == "POST" && request.path == "/submit_exam" ->
                    serveSubmit(out, request)

                else -> writeJson(out, 404, JSONObject().put("error", "NOT_FOUND"))
            }
        } catch (e: Exception) {
            Log.d(TAG, "Client error: ${e.message}")
        } finally {
            try { client.close() } catch (_: Exception) {}
        }
    }

    // ---------------------------------------------------------------------------------
    // Endpoint handlers (all read-only paths are lock-free; submit de-dups via putIfAbsent)
    // ---------------------------------------------------------------------------------

    private fun infoJson(): JSONObject = JSONObject()
        .put("status", "ok")
        .put("isExamServer", true)
        .put("deviceName", WirelessSyncManager.getDeviceName())
        .put("quizName", config.exam.title)
        .put("examId", config.exam.id)
        .put("classId", config.exam.classId)
        .put("examTitle", config.exam.title)
        .put("durationMinutes", config.exam.durationMinutes)
        .put("totalQuestions", config.publicQuestions.size)
        .put("isOpen", isOpen)

    /**
     * The lock is checked first, so a locked exam records no participation and hands out no
     * questions.
     */
    private fun serveQuestions(out: OutputStream, request: Request) {
        if (!isOpen) {
            writeJson(out, 403, JSONObject()
                .put("error", "EXAM_LOCKED")
                .put("message", "This exam is currently locked by the instructor."))
            return
        }

        // Record exam participation so the hub can show a live headcount.
        val uid = request.query["uid"] ?: ""
        // A missing or malformed UID still receives the questions but is not counted; `add`
        // returns true only for a new UID, so the callback fires once per student here.
        if (uid.matches(UID_PATTERN) && participants.add(uid)) {
            onParticipantsChanged(participants.size)
        }

        // This is an exact string comparison, so only the single strong tag sent earlier yields a
        // 304; anything else gets the full 200 body.
        if (request.headers["if-none-match"] == questionsEtag) {
            writeRaw(out, 304, "application/json", ByteArray(0), "ETag: $questionsEtag\r\n")
            return
        }

        // A plain substring match on the header; the compressed body is the one built at
        // construction, and `Content-Length` reflects its compressed size.
        val acceptsGzip = (request.headers["accept-encoding"] ?: "").contains("gzip")
        val body = if (acceptsGzip) questionsGzip else questionsJson
        val extra = "ETag: $questionsEtag\r\n" +
            (if (acceptsGzip) "Content-Encoding: gzip\r\n" else "")
        writeRaw(out, 200, "application/json", body, extra)
    }

    /**
     * Checks run in this order: parse, exam ID and UID, roster, existing result, lock. Because an
     * existing result is returned before the lock check, a student who already submitted can still
     * fetch their score after the exam is locked.
     */
    private fun serveSubmit(out: OutputStream, request: Request) {
        val json = try {
            JSONObject(String(request.body, Charsets.UTF_8))
        } catch (_: Exception) {
            writeJson(out, 400, JSONObject().put("error", "BAD_REQUEST").put("message", "Malformed submission."))
            return
        }

        val uid = json.optString("uid")
        if (json.optString("examId") != config.exam.id || !uid.matches(UID_PATTERN)) {
            writeJson(out, 400, JSONObject().put("error", "BAD_REQUEST").put("message", "This submission is for a different exam."))
            return
        }

        // Gate: if the instructor attached a class roster, only enrolled students may submit.
        if (config.roster.isNotEmpty() && !config.roster.containsKey(uid)) {
            writeJson(out, 403, JSONObject()
                .put("error", "NOT_ENROLLED")
                .put("message", "You are not enrolled in this class. Ask your teacher to add you."))
            return
        }

        // One phone = one answer sheet. Return the existing result if already submitted.
        val existing = submissions[uid]
        if (existing != null) {
            writeJson(out, 200, gradedJson(existing, alreadySubmitted = true))
            return
        }

        if (!isOpen) {
            writeJson(out, 403, JSONObject()
                .put("error", "EXAM_LOCKED")
                .put("message", "Submission rejected: the exam is locked by the instructor."))
            return
        }

        // The answer string is fitted to the key length, uppercased and filtered. Example with a
        // 4-letter key: raw "ab" becomes "AB--", and "a9cXyz" becomes "A-C-".
        val totalQuestions = config.answerKey.length
        val sanitized = buildString {
            val raw = json.optString("answers")
            for (i in 0 until totalQuestions) {
                val ch = raw.getOrNull(i)?.uppercaseChar() ?: '-'
                append(if (ch in "ABCDEF") ch else '-')
            }
        }

        val (correct, total) = ClassExamSyncEngine.grade(sanitized, config.answerKey)
        val graded = Graded(correct, total, ClassExamSyncEngine.scorePercentage(correct, total))

        // Two concurrent requests for one UID can both pass the earlier lookup; `putIfAbsent` lets
        // only the first store its grade, and the other receives that stored grade.
        val previous = submissions.putIfAbsent(uid, graded)
        if (previous != null) {
            writeJson(out, 200, gradedJson(previous, alreadySubmitted = true))
            return
        }

        // Adds the UID even if it was already counted from fetching questions, and notifies
        // regardless.
        participants.add(uid)
        onParticipantsChanged(participants.size)

        // A blank name falls back to the roster entry, then to "Student"; the infraction count is
        // clamped to 0..10000, and a missing or future `completedAt` becomes the current time.
        val resolvedName = json.optString("displayName").take(120)
        onGraded(
            ClassExamSyncEngine.ScannedScorecard(
                examId = config.exam.id,
                uid = uid,
                displayName = resolvedName.ifBlank { config.roster[uid] ?: "Student" },
                answers = sanitized,
                focusLossInfractions = json.optInt("focusLossInfractions", 0).coerceIn(0, 10000),
                completedAt = json.optLong("completedAt", System.currentTimeMillis())
                    .coerceAtMost(System.currentTimeMillis())
            )
        )

        writeJson(out, 200, gradedJson(graded, alreadySubmitted = false))
    }

    /**
     * The same shape serves first and repeated submissions; only `alreadySubmitted` tells them
     * apart.
     */
    private fun gradedJson(g: Graded, alreadySubmitted: Boolean): JSONObject = JSONObject()
        .put("success", true)
        .put("alreadySubmitted", alreadySubmitted)
        .put("correct", g.correct)
        .put("total", g.total)
        .put("scorePercentage", g.scorePercentage)

    // ---------------------------------------------------------------------------------
    // Payload construction
    // ---------------------------------------------------------------------------------

    /**
     * Serialises the sanitised question bank (no answers) as a JSON array. Built once,
     * shared read-only by every reader.
     */
    private fun buildQuestionsJson(): String {
        // `id` is the position in `publicQuestions`, and null options E and F are sent as empty
        // strings.
        val arr = JSONArray()
        config.publicQuestions.forEachIndexed { index, q ->
            arr.put(JSONObject()
                .put("id", index)
                .put("materialName", q.materialName)
                .put("question", q.question)
                .put("optionA", q.optionA)
                .put("optionB", q.optionB)
                .put("optionC", q.optionC)
                .put("optionD", q.optionD)
                .put("optionE", q.optionE ?: "")
                .put("optionF", q.optionF ?: "")
                .put("type", q.type)
                .put("sourceSection", q.sourceSection))
        }
        return arr.toString()
    }

    // ---------------------------------------------------------------------------------
    // Minimal HTTP/1.1 framing
    // ---------------------------------------------------------------------------------

    private data class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: ByteArray
    )

    /** Reads the request line, headers, and (if present) a length-bounded body. */
    private fun readRequest(input: InputStream): Request? {
        /**
         * `matched` counts progress through "\r\n\r\n". For input "\r\n\r\n" it goes 1, 2, 3, 4
         * and stops. A stray byte resets it to 0, and a '\r' that breaks the sequence (as in
         * "\r\r") restarts it at 1.
         */
        val headerBuf = ByteArrayOutputStream()
        // Read byte-wise until the \r\n\r\n terminator (BufferedInputStream keeps this cheap).
        var matched = 0
        var b: Int
        while (input.read().also { b = it } != -1) {
            headerBuf.write(b)
            // The limit counts every header byte, terminator included, so headers totalling more
            // than 8192 bytes are refused.
            if (headerBuf.size() > MAX_HEADER_BYTES) return null
            matched = when {
                b == '\r'.code && (matched == 0 || matched == 2) -> matched + 1
                b == '\n'.code && (matched == 1 || matched == 3) -> matched + 1
                b == '\r'.code -> 1
                else -> 0
            }
            if (matched == 4) break
        }
        if (matched != 4) return null

        /**
         * ISO-8859-1 maps each byte to one character, so decoding the header can never fail.
         */
        val headerText = headerBuf.toString(Charsets.ISO_8859_1.name())
        val lines = headerText.split("\r\n").filter { it.isNotEmpty() }
        /**
         * The request line is split on single spaces; only the method and target are used, and the
         * HTTP version is ignored.
         */
        val requestLine = lines.firstOrNull()?.split(" ") ?: return null
        if (requestLine.size < 2) return null

        /**
         * Header names are lowercased for lookup; lines with no colon or a leading colon are
         * dropped, and a repeated header keeps its last value.
         */
        val headers = lines.drop(1).mapNotNull { line ->
            val idx = line.indexOf(':')
            if (idx <= 0) null else {
                line.substring(0, idx).trim().lowercase() to line.substring(idx + 1).trim()
            }
        }.toMap()

        val target = requestLine[1]
        val path = target.substringBefore('?')
        /**
         * Pairs without '=' are dropped, and a repeated key keeps its last value. `URLDecoder`
         * turns '+' into a space and throws on a bad %-escape, which `handle` catches before
         * closing the socket silently.
         */
        val query = target.substringAfter('?', "")
            .split('&')
            .filter { it.contains('=') }
            .associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                    URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }

        /**
         * The body is read only through `Content-Length`; without the header, or with a
         * non-numeric value, the body is empty.
         */
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        if (length < 0 || length > MAX_BODY_BYTES) return null
        val body = ByteArray(length)
        var read = 0
        /**
         * `read` may return fewer bytes than asked, so it loops until the declared length arrives;
         * early EOF rejects the request.
         */
        while (read < length) {
            val n = input.read(body, read, length - read)
            if (n == -1) return null
            read += n
        }
        return Request(requestLine[0].uppercase(), path, query, headers, body)
    }

    private fun writeJson(out: OutputStream, code: Int, json: JSONObject) {
        writeRaw(out, code, "application/json", json.toString().toByteArray(Charsets.UTF_8))
    }

    private fun writeRaw(
        out: OutputStream,
        code: Int,
        contentType: String,
        body: ByteArray,
        extraHeaders: String = ""
    ) {
        // Unlisted codes still produce a valid status line with the text "Error".
        val statusText = when (code) {
            200 -> "OK"; 304 -> "Not Modified"; 400 -> "Bad Request"
            403 -> "Forbidden"; 404 -> "Not Found"; 503 -> "Service Unavailable"
            else -> "Error"
        }
        // `Retry-After` asks the client to wait one second, and only a 503 carries it.
        val retryAfter = if (code == 503) "Retry-After: 1\r\n" else ""
        val head = "HTTP/1.1 $code $statusText\r\n" +
            "Content-Type: $contentType; charset=UTF-8\r\n" +
            "Content-Length: ${body.size}\r\n" +
            "Cache-Control: no-store\r\n" +
            extraHeaders + retryAfter +
            "Connection: close\r\n\r\n"
        // The header is encoded as ISO-8859-1 while the body bytes are written unchanged.
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        if (body.isNotEmpty()) out.write(body)
        out.flush()
    }

    /**
     * Used on the accept thread, so every failure is swallowed and the socket closed, letting the
     * loop continue.
     */
    private fun respondAndClose(client: Socket, code: Int, contentType: String, body: ByteArray) {
        try {
            client.soTimeout = 1_000
            writeRaw(client.getOutputStream(), code, contentType, body)
        } catch (_: Exception) {
        } finally {
            try { client.close() } catch (_: Exception) {}
        }
    }

    private fun gzip(bytes: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        // `use` closes the gzip stream, which writes the trailer, before `toByteArray` reads the
        // finished output.
        GZIPOutputStream(bos).use { it.write(bytes) }
        return bos.toByteArray()
    }

    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        private const val TAG = "ExamHubServer"
        /**
         * Allows 1 to 128 letters, digits, underscores or hyphens; the empty default used for a
         * missing UID never matches.
         */
        private val UID_PATTERN = Regex("^[A-Za-z0-9_-]{1,128}$")

        /** Fixed worker pool size. */
        private const val WORKER_THREADS = 48

        /** Bounded work queue; once full, new clients are answered with a 503. */
        private const val QUEUE_CAPACITY = 2048

        /** Accept backlog requested when binding the server socket. */
        private const val ACCEPT_BACKLOG = 1024

        /**
         * Per-connection read timeout in milliseconds, applied in `handle`.
         */
        private const val READ_TIMEOUT_MS = 5_000
        /**
         * The limits are 8192 header bytes and 32768 body bytes; requests beyond either get no
         * response.
         */
        private const val MAX_HEADER_BYTES = 8 * 1024
        private const val MAX_BODY_BYTES = 32 * 1024
    }
}
