/*
 * Serves quiz bundles and package files to other devices on the local network over a hand-written
 * HTTP/1.1 exchange on DEFAULT_PORT, and also acts as the client that finds and downloads from
 * such hosts and talks to an exam hub. On the host side, a start method binds a ServerSocket
 * inside a coroutine. An accept loop hands each connection to a 16-thread pool, where a handler
 * reads the request line, drains the headers, writes exactly one response and closes the socket.
 * Every start method first calls stopServer, so starting a bundle server, package server or exam
 * hub tears down whichever one was running before. The fields serverJob, serverSocket and examHub
 * hold that one running server, and the two StateFlows publish its state. Client methods each open
 * a fresh socket, send one request with Connection: close, and parse headers and body with the
 * same Content-Length logic.
 */
package com.example.sync

import android.content.Context
import android.os.Build
import android.util.Log
import com.example.classexam.ClassExam
import com.example.classexam.ClassExamSyncEngine
import com.example.data.QuizQuestion
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.Collections
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class WirelessSyncManager {
    private val _serverActive = MutableStateFlow(false)
    val serverActive = _serverActive.asStateFlow()
    /**
     * Changed only by the exam hub's connection callback and reset to 0 by stopServer; the bundle
     * and package servers never update it.
     */
    private val _connectedStudentsCount = MutableStateFlow(0)
    val connectedStudentsCount = _connectedStudentsCount.asStateFlow()
    /**
     * The accept-loop coroutine of the current bundle or package server; it is null while none is
     * running or while an exam hub is running instead.
     */
    private var serverJob: Job? = null
    /**
     * Assigned inside the server coroutine after bind succeeds. stopServer closes it, and closing
     * it is what unblocks a pending accept.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * Caps concurrent client handlers at 16. Any further connections are launched as coroutines
     * that wait until a pool thread frees up.
     */
    private val threadPool: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(16).asCoroutineDispatcher()
    var onGetExamManifest: ((String) -> String)? = null
    /**
     * Read by updateHostedExamStatus and stopServer, which may run on different threads from
     * startExamHub.
     */
    @Volatile
    private var examHub: ExamHubServer? = null

    /**
     * Passes its arguments unchanged to startBundleServer.
     */
    fun startServer(
        items: List<BundleItem>, 
        examConfig: ClassExam? = null,
        onGetQuizJson: suspend (List<BundleItem>) -> String?
    ) {
        startBundleServer(items, examConfig, onGetQuizJson)
    }

    /**
     * The items, examConfig and callback are captured for the life of this server, so every
     * connection sees the same list. Returns immediately; binding and accepting happen in the
     * launched coroutine.
     */
    fun startBundleServer(
        items: List<BundleItem>, 
        examConfig: ClassExam? = null,
        onGetQuizJson: suspend (List<BundleItem>) -> String?
    ) {
        // Closes any previous listener on DEFAULT_PORT before this one binds the same port.
        stopServer()
        // Set before bind succeeds. If bind throws, the catch logs the error and the finally
        // clears the flag.
        _serverActive.value = true
        
        // Uses a new scope that nothing else owns, so this server can be cancelled only through
        // serverJob.
        serverJob = CoroutineScope(Dispatchers.IO).launch {
            var boundSocket: ServerSocket? = null
            try {
                val sSocket = ServerSocket().apply {
                    // Set before bind so that a port the previous server left in TIME_WAIT can be
                    // bound again straight away.
                    reuseAddress = true
                    // A port-only InetSocketAddress binds the wildcard address, so the server
                    // listens on every interface.
                    bind(InetSocketAddress(DEFAULT_PORT))
                }
                boundSocket = sSocket
                serverSocket = sSocket
                Log.d(TAG, "HTTP server listening on port $DEFAULT_PORT")
                
                // Cancelling the job does not interrupt a blocking accept. The loop ends once
                // stopServer closes the socket and accept throws.
                while (isActive && !sSocket.isClosed) {
                    val clientSocket = try {
                        sSocket.accept()
                    } catch (e: SocketException) {
                        break // Server socket closed
                    }
                    
                    // Launch client connection handler
                    launch(threadPool) {
                        // Runs as a child of serverJob on the pool. this@WirelessSyncManager is
                        // needed because inside launch `this` is the coroutine scope.
                        runBundleClient(this@WirelessSyncManager, clientSocket, items, onGetQuizJson, examConfig)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Server socket error", e)
            } finally {
                // Closes the local reference rather than the serverSocket field, so this always
                // closes the socket this coroutine bound, even if a newer server has already
                // replaced the field.
                try { boundSocket?.close() } catch (e: Exception) {}
                // Runs on a normal exit, after an error or on cancel, so serverActive never stays
                // true once the loop has ended. A cancelled job leaves the flag to stopServer,
                // which has already reset it.
                if (isActive) _serverActive.value = false
            }
        }
    }

    /**
     * Has the same lifecycle as startBundleServer: stop, set the flag, bind, then run the accept
     * loop. The difference is that each connection is handled as a package download.
     */
    fun startMeddeckServer(
        items: List<BundleItem>,
        onGetMeddeckBytesProvider: suspend () -> ByteArray?
    ) {
        stopServer()
        _serverActive.value = true
        
        serverJob = CoroutineScope(Dispatchers.IO).launch {
            var boundSocket: ServerSocket? = null
            try {
                val sSocket = ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(DEFAULT_PORT))
                }
                boundSocket = sSocket
                serverSocket = sSocket
                Log.d(TAG, "Meddeck HTTP server listening on port $DEFAULT_PORT")
                
                while (isActive && !sSocket.isClosed) {
                    val clientSocket = try {
                        sSocket.accept()
                    } catch (e: SocketException) {
                        break // Server socket closed
                    }
                    
                    launch(threadPool) {
                        runMeddeckClient(this@WirelessSyncManager, clientSocket, items, onGetMeddeckBytesProvider)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Meddeck server error", e)
            } finally {
                try { boundSocket?.close() } catch (e: Exception) {}
                // Applies the same flag rule as the bundle server: a cancelled job leaves
                // serverActive to stopServer.
                if (isActive) _serverActive.value = false
            }
        }
    }

    /**
     * Answers exactly one request per connection; the finally closes the socket on every path,
     * including the early returns.
     */
    internal suspend fun handleMeddeckClientConnection(
        socket: Socket,
        items: List<BundleItem>,
        onGetMeddeckBytesProvider: suspend () -> ByteArray?
    ) {
        try {
            // A client that sends nothing for 15 s gets a SocketTimeoutException, which is logged
            // by the catch below.
            socket.soTimeout = 15000
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            val rawOutputStream = socket.getOutputStream()
            val outputWriter = OutputStreamWriter(rawOutputStream, Charsets.UTF_8)

            // A null line means the client closed the connection before sending anything; the
            // method then only closes the socket.
            val requestLine = reader.readLine() ?: return
            // For "GET /info HTTP/1.1", parts is [GET, /info, HTTP/1.1] and path is "/info". Any
            // method is answered the same way, because only the target is read.
            val parts = requestLine.split(" ")
            if (parts.size < 2) return
            val path = parts[1]

            // Skip headers
            while (true) {
                // Headers are read and thrown away, and any request body is never read.
                val line = reader.readLine() ?: break
                if (line.isBlank()) break
            }

            // The comparison is exact, so "/info?x=1" does not match here and ends up in the 404
            // reply.
            if (path == "/info" || path == "/") {
                val resp = JSONObject().apply {
                    put("status", "ok")
                    put("deviceName", getDeviceName())
                    put("type", "meddeck")
                    put("count", items.size)
                    // With an empty item list, the fixed fallback names are reported and count is
                    // 0.
                    put("quizName", items.firstOrNull()?.materialName ?: ".meddeck Package")
                    put("subject", items.firstOrNull()?.subject ?: "Workspace Material")
                    put("isPastQuestion", false)
                    put("isExamServer", false)
                }
                sendHttpResponse(outputWriter, 200, "OK", "application/json", resp.toString())
                return
            }

            // These are prefix matches, so "/download/abc" or "/quizzes" also receive the package.
            if (path.startsWith("/meddeck") || path.startsWith("/download") || path.startsWith("/quiz")) {
                // The provider is called again for every request, so each download builds its own
                // byte array.
                val meddeckBytes = onGetMeddeckBytesProvider()
                if (meddeckBytes != null) {
                    outputWriter.write("HTTP/1.1 200 OK\r\n")
                    outputWriter.write("Content-Type: application/octet-stream\r\n")
                    outputWriter.write("Content-Length: ${meddeckBytes.size}\r\n")
                    outputWriter.write("Connection: close\r\n\r\n")
                    // The header text must be flushed through the writer before the raw bytes are
                    // written to the underlying stream. Without this flush, buffered header text
                    // could reach the socket after the payload.
                    outputWriter.flush()

                    rawOutputStream.write(meddeckBytes)
                    rawOutputStream.flush()
                } else {
                    sendHttpResponse(outputWriter, 500, "Internal Error", "text/plain", "Failed to generate .meddeck payload")
                }
                return
            }

            sendHttpResponse(outputWriter, 404, "Not Found", "text/plain", "Endpoint not found")
        } catch (e: Exception) {
            Log.w(TAG, "Error handling meddeck client: ${e.localizedMessage}")
        } finally {
            try { socket.close() } catch (e: Exception) {}
        }
    }

    /**
     * Does nothing when no hub is running, but the log line is written either way.
     */
    fun updateHostedExamStatus(isOpen: Boolean) {
        examHub?.isOpen = isOpen
        Log.d(TAG, "Hosted exam isOpen status updated to: $isOpen")
    }

    /**
     * Replaces any running server with an ExamHubServer on DEFAULT_PORT. Its count callback is the
     * only writer of connectedStudentsCount apart from stopServer.
     */
    fun startExamHub(config: HubExamConfig, onGraded: (ClassExamSyncEngine.ScannedScorecard) -> Unit) {
        stopServer()
        val hub = ExamHubServer(
            config,
            DEFAULT_PORT,
            onGraded,
            { count -> _connectedStudentsCount.value = count }
        )
        try {
            // examHub is assigned only after start returns, so a hub that fails to start is never
            // stored. It is stopped in the catch to release whatever it opened.
            hub.start()
            examHub = hub
            _serverActive.value = true
        } catch (e: Exception) {
            Log.e(TAG, "Could not start exam hub", e)
            hub.stop()
            _serverActive.value = false
        }
    }

    /**
     * Uses the same one-request-per-connection flow as the package handler, with a 10 s read
     * timeout. It serves /info metadata and the quiz bundle JSON.
     */
    internal suspend fun handleClientConnection(
        socket: Socket,
        items: List<BundleItem>,
        onGetQuizJson: suspend (List<BundleItem>) -> String?,
        examConfig: ClassExam?
    ) {
        try {
            socket.soTimeout = 10000
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            val output = OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)

            val requestLine = reader.readLine() ?: return
            val parts = requestLine.split(" ")
            if (parts.size < 2) return
            val method = parts[0]
            val path = parts[1]

            var contentLength = 0
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isBlank()) break
                if (line.startsWith("Content-Length:", ignoreCase = true)) {
                    contentLength = line.substringAfter(":").trim().toIntOrNull() ?: 0
                }
            }

            if (path == "/info" || path == "/") {
                val resp = JSONObject().apply {
                    put("status", "ok")
                    put("deviceName", getDeviceName())
                    // "single" is used only when there is exactly one item; an empty list is also
                    // reported as "bundle".
                    put("type", if (items.size == 1) "single" else "bundle")
                    put("count", items.size)
                    put("quizName", items.firstOrNull()?.materialName ?: "Quiz Bundle")
                    put("subject", items.firstOrNull()?.subject ?: "General")
                    put("isPastQuestion", items.firstOrNull()?.isPastQuestion ?: false)
                    // Clients can tell an exam server from a plain sender by this flag; the three
                    // exam fields are added only when it is true.
                    put("isExamServer", examConfig != null)
                    if (examConfig != null) {
                        put("examId", examConfig.id)
                        put("examTitle", examConfig.title)
                        put("durationMinutes", examConfig.durationMinutes)
                    }
                }
                sendHttpResponse(output, 200, "OK", "application/json", resp.toString())
                return
            }

            if (path.startsWith("/quiz") || path.startsWith("/download")) {
                val responseArray = JSONArray()
                for (item in items) {
                    // The callback runs once per item with a one-element list. Items for which it
                    // returns null are dropped, so with 3 items and a null for the second,
                    // materials has 2 entries while /info reported count 3.
                    val payloadJson = onGetQuizJson(listOf(item))
                    if (payloadJson != null) {
                        val materialMap = JSONObject().apply {
                            put("materialName", item.materialName)
                            put("subject", item.subject)
                            put("isPastQuestion", item.isPastQuestion)
                            // payloadJson is stored as a string value, so it travels as escaped
                            // text inside the object and the receiver must parse it a second time.
                            put("payload", payloadJson)
                        }
                        responseArray.put(materialMap)
                    }
                }
                val resp = JSONObject().apply {
                    // Always "bundle" here, even for a single item, unlike the type reported by
                    // /info.
                    put("type", "bundle")
                    put("materials", responseArray)
                }
                sendHttpResponse(output, 200, "OK", "application/json", resp.toString())
                return
            }

            sendHttpResponse(output, 404, "Not Found", "text/plain", "Endpoint not found")
        } catch (e: Exception) {
            Log.w(TAG, "Error handling client: ${e.localizedMessage}")
        } finally {
            try { socket.close() } catch (e: Exception) {}
        }
    }

    /**
     * Reads up to length chars, or fewer if the stream ends first; in that case it returns what
     * arrived. For length 20000 the reads are 8192, 8192 and 3616.
     */
    private fun readBody(reader: BufferedReader, length: Int): String {
        if (length <= 0) return ""
        val body = StringBuilder()
        // The buffer is capped at 8192 and sized down for smaller bodies, so a 300-char body
        // allocates only 300 chars.
        val buffer = CharArray(minOf(length, 8192))
        var totalRead = 0
        while (totalRead < length) {
            val read = reader.read(buffer, 0, minOf(buffer.size, length - totalRead))
            if (read == -1) break
            body.append(buffer, 0, read)
            totalRead += read
        }
        return body.toString()
    }

    /**
     * Content-Length counts UTF-8 bytes, not chars, because the writer encodes the body as UTF-8;
     * "é" is one char but two bytes. Connection: close tells the client the socket ends after this
     * body.
     */
    private fun sendHttpResponse(output: OutputStreamWriter, code: Int, status: String, contentType: String, body: String) {
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        output.write("HTTP/1.1 $code $status\r\n")
        output.write("Content-Type: $contentType; charset=UTF-8\r\n")
        output.write("Content-Length: ${bodyBytes.size}\r\n")
        output.write("Connection: close\r\n")
        output.write("Access-Control-Allow-Origin: *\r\n")
        output.write("\r\n")
        output.write(body)
        output.flush()
    }

    /**
     * Can be called when nothing is running, since every step is null-safe. It stops the hub,
     * closes the socket to break the accept loop, then cancels the job and resets both flows.
     */
    fun stopServer() {
        examHub?.stop()
        examHub = null
        try {
            serverSocket?.close()
        } catch (e: Exception) {
            // ignore
        }
        // Cancelling after the close also cancels any handler coroutines still queued for the
        // pool, because they are children of this job.
        serverJob?.cancel()
        serverSocket = null
        serverJob = null
        _serverActive.value = false
        _connectedStudentsCount.value = 0
    }

    suspend fun discoverSenders(localIp: String): List<DiscoveredSender> = withContext(Dispatchers.IO) {
        // Synchronized because up to 254 threads add to it concurrently.
        val senders = Collections.synchronizedList(mutableListOf<DiscoveredSender>())
        val threads = mutableListOf<Thread>()
        
        val subnetPrefix = localIp.substringBeforeLast(".")
        
        for (i in 1..254) {
            val ip = "$subnetPrefix.$i"
            val thread = Thread {
                val socket = Socket()
                try {
                    // The 200 ms connect timeout makes addresses with no listener fail quickly;
                    // connection and read errors on a probe land in the silent catch.
                    socket.connect(InetSocketAddress(ip, DEFAULT_PORT), 200)
                    socket.soTimeout = 1000
                    
                    val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                    val output = OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)
                    
                    // Write GET request
                    output.write("GET /info HTTP/1.1\r\n")
                    output.write("Host: $ip\r\n")
                    output.write("Connection: close\r\n")
                    output.write("\r\n")
                    output.flush()
                    
                    // Parse response headers
                    var contentLength = 0
                    var line: String? = null
                    // The status line is consumed by this same loop; it never starts with
                    // Content-Length, so it is passed over like any other header.
                    while (reader.readLine().also { line = it } != null) {
                        if (line.isNullOrBlank()) break
                        if (line!!.startsWith("Content-Length:", ignoreCase = true)) {
                            contentLength = line!!.substringAfter(":").trim().toIntOrNull() ?: 0
                        }
                    }
                    
                    val body = if (contentLength > 0) {
                        readBody(reader, contentLength)
                    } else {
                        // Without a length, the body is read until the peer closes the connection,
                        // which relies on Connection: close.
                        reader.readText()
                    }
                    
                    if (body.isNotBlank()) {
                        // A body that is not JSON makes this constructor throw, and the catch
                        // skips that host.
                        val json = JSONObject(body)
                        if (json.optString("status") == "ok") {
                            senders.add(DiscoveredSender(
                                ip = ip,
                                deviceName = json.optString("deviceName", "Sender at $ip"),
                                quizName = json.optString("quizName", "Quiz"),
                                subject = json.optString("subject", "General"),
                                isPastQuestion = json.optBoolean("isPastQuestion", false)
                            ))
                        }
                    }
                    socket.close()
                } catch (e: Exception) {
                    // port unreachable/timeout, skip
                } finally {
                    try { socket.close() } catch (e: Exception) {}
                }
            }
            threads.add(thread)
            thread.start()
        }
        
        // Waits up to 250 ms per thread, one thread after another. Threads are not interrupted,
        // and the snapshot below holds only the senders added before it was taken.
        threads.forEach { it.join(250) }
        // Iterating a synchronizedList needs the list's own lock, so the copy is made inside
        // synchronized.
        synchronized(senders) { senders.toList() }
    }

    // Fetch quiz JSON payload from host
    suspend fun downloadQuiz(ip: String): String = withContext(Dispatchers.IO) {
        // use closes the socket even when an exception is thrown; the explicit close later in the
        // block is a second, harmless close.
        Socket().use { socket ->
        socket.connect(InetSocketAddress(ip, DEFAULT_PORT), 5000)
        socket.soTimeout = 15000
        
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        val output = OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)
        
        // Write GET request
        output.write("GET /quiz HTTP/1.1\r\n")
        output.write("Host: $ip\r\n")
        output.write("Connection: close\r\n")
        output.write("\r\n")
        output.flush()
        
        // Parse response headers
        var contentLength = 0
        while (true) {
            val line = reader.readLine() ?: break
            if (line.isBlank()) break
            if (line.startsWith("Content-Length:", ignoreCase = true)) {
                contentLength = line.substringAfter(":").trim().toIntOrNull() ?: 0
            }
        }
        
        // Read response payload
        val body = if (contentLength > 0) {
            readBody(reader, contentLength)
        } else {
            reader.readText()
        }
        
        socket.close()
        body
        }
    }

    // Fetch .meddeck package bytes from host
    suspend fun downloadMeddeckPackage(ip: String): ByteArray = withContext(Dispatchers.IO) {
        Socket().use { socket ->
        socket.connect(InetSocketAddress(ip, DEFAULT_PORT), 8000)
        socket.soTimeout = 35000
        
        val output = OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)
        val inputStream = socket.getInputStream()
        
        // Write HTTP GET request
        output.write("GET /meddeck HTTP/1.1\r\n")
        output.write("Host: $ip\r\n")
        output.write("Connection: close\r\n")
        output.write("\r\n")
        output.flush()
        
        // Read headers
        val headerBytes = ArrayList<Byte>()
        var contentLength = 0
        
        // Stops at the first CRLF CRLF, which ends the headers, or at end of stream.
        while (true) {
            val b = inputStream.read()
            if (b == -1) break
            headerBytes.add(b.toByte())
            
            val size = headerBytes.size
            if (size >= 4 &&
                headerBytes[size - 4] == '\r'.code.toByte() &&
                headerBytes[size - 3] == '\n'.code.toByte() &&
                headerBytes[size - 2] == '\r'.code.toByte() &&
                headerBytes[size - 1] == '\n'.code.toByte()
            ) {
                break
            }
        }
        
        val headerString = String(headerBytes.toByteArray())
        val contentLengthMatch = Regex("Content-Length:\\s*(\\d+)", RegexOption.IGNORE_CASE).find(headerString)
        if (contentLengthMatch != null) {
            // A number too large for Int throws NumberFormatException, which propagates to the
            // caller.
            contentLength = contentLengthMatch.groupValues[1].toInt()
        }
        
        // A missing or zero Content-Length gives an empty array instead of reading until the
        // connection closes.
        if (contentLength <= 0) {
            socket.close()
            return@withContext ByteArray(0)
        }
        
        // Read exact payload bytes
        val payload = ByteArrayOutputStream()
        val chunk = ByteArray(minOf(contentLength, 8192))
        var totalRead = 0
        // Reads exactly contentLength bytes, or fewer if the stream ends early. For 20000 the
        // reads are 8192, 8192 and 3616.
        while (totalRead < contentLength) {
            val read = inputStream.read(chunk, 0, minOf(chunk.size, contentLength - totalRead))
            if (read == -1) break
            payload.write(chunk, 0, read)
            totalRead += read
        }
        
        socket.close()
        payload.toByteArray()
        }
    }

    /**
     * Posts one JSON submission and turns the reply into an outcome. Failures to connect,
     * timeouts, and a reply with no status line throw instead of returning a Rejected.
     */
    suspend fun submitExamAnswersToHub(
        hubIp: String,
        examId: String,
        uid: String,
        displayName: String,
        answers: String,
        focusLossInfractions: Int,
        completedAt: Long
    ): HubSubmitOutcome = withContext(Dispatchers.IO) {
        Socket().use { socket ->
        socket.connect(InetSocketAddress(hubIp, DEFAULT_PORT), 5000)
        socket.soTimeout = 10000

        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        val output = OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)

        val bodyJson = JSONObject().apply {
            put("examId", examId)
            put("uid", uid)
            put("displayName", displayName)
            // answers is sent as a string field rather than as nested JSON.
            put("answersJson", answers)
            put("focusLossCount", focusLossInfractions)
            put("timestamp", completedAt)
        }
        val bodyStr = bodyJson.toString()
        val bodyBytes = bodyStr.toByteArray(Charsets.UTF_8)

        // POST /submit
        output.write("POST /submit HTTP/1.1\r\n")
        output.write("Host: $hubIp\r\n")
        output.write("Content-Type: application/json; charset=UTF-8\r\n")
        output.write("Content-Length: ${bodyBytes.size}\r\n")
        output.write("Connection: close\r\n")
        output.write("\r\n")
        output.write(bodyStr)
        output.flush()

        // Read status line
        val statusLine = reader.readLine() ?: throw Exception("No response from sender")
        // Whether the reply is OK is decided by the status line alone; the headers and body are
        // read afterwards either way.
        val isOk = statusLine.contains("200")

        // Skip headers
        var contentLength = 0
        while (true) {
            val line = reader.readLine() ?: break
            if (line.isBlank()) break
            if (line.startsWith("Content-Length:", ignoreCase = true)) {
                contentLength = line.substringAfter(":").trim().toIntOrNull() ?: 0
            }
        }

        // Read body
        val respBody = if (contentLength > 0) {
            readBody(reader, contentLength)
        } else {
            reader.readText()
        }
        socket.close()

        // A non-200 status, an empty body or unparseable JSON is a rejection, not a zero score.
        if (isOk && respBody.isNotBlank()) {
            runCatching {
                val json = JSONObject(respBody)
                // Missing score fields default to 0. alreadySubmitted is always false on this
                // path.
                HubSubmitOutcome.Graded(
                    correct = json.optInt("finalScore", 0),
                    total = json.optInt("totalMarks", 0),
                    scorePercentage = json.optDouble("percentage", 0.0),
                    alreadySubmitted = false
                )
            }.getOrElse { HubSubmitOutcome.Rejected("BAD_RESPONSE", "The exam hub sent an unreadable reply.") }
        } else {
            // Uses the second token of the status line, so "HTTP/1.1 403 Forbidden" gives
            // "HTTP_403". A 200 reply with a blank body also lands here, as "HTTP_200".
            HubSubmitOutcome.Rejected("HTTP_${statusLine.substringAfter(' ').substringBefore(' ')}", "The exam hub refused the submission.")
        }
        }
    }

    /**
     * Returns null when there is no reply, a non-200 status or a blank body. Any exception,
     * including a body that is not valid JSON, is logged and also gives null.
     */
    suspend fun fetchExamInfoFromHub(hubIp: String): ClassExam? = withContext(Dispatchers.IO) {
        try {
            Socket().use { socket ->
            socket.connect(InetSocketAddress(hubIp, DEFAULT_PORT), 3000)
            socket.soTimeout = 5000

            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            val output = OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)

            // GET /exam/info
            output.write("GET /exam/info HTTP/1.1\r\n")
            output.write("Host: $hubIp\r\n")
            output.write("Connection: close\r\n")
            output.write("\r\n")
            output.flush()

            // Read status line
            val statusLine = reader.readLine() ?: return@withContext null
            if (!statusLine.contains("200")) {
                return@withContext null
            }

            // Skip headers
            var contentLength = 0
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isBlank()) break
                if (line.startsWith("Content-Length:", ignoreCase = true)) {
                    contentLength = line.substringAfter(":").trim().toIntOrNull() ?: 0
                }
            }

            // Read body
            val bodyStr = if (contentLength > 0) {
                readBody(reader, contentLength)
            } else {
                reader.readText()
            }
            socket.close()

            if (bodyStr.isNotBlank()) {
                val json = JSONObject(bodyStr)
                // A missing durationMinutes defaults to 60.
                ClassExam(
                    id = json.optString("id"),
                    title = json.optString("title"),
                    durationMinutes = json.optInt("durationMinutes", 60)
                )
            } else {
                null
            }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch exam info from Hub at $hubIp", e)
            null
        }
    }

    /**
     * Returns an empty list for a non-200 reply, a blank body, malformed JSON or any connection
     * error. Callers therefore cannot tell "no questions" apart from a failure.
     */
    suspend fun fetchExamQuestionsFromHub(hubIp: String, uid: String): List<QuizQuestion> = withContext(Dispatchers.IO) {
        try {
            Socket().use { socket ->
            socket.connect(InetSocketAddress(hubIp, DEFAULT_PORT), 3000)
            socket.soTimeout = 5000

            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            val output = OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)

            // GET /exam/questions
            output.write("GET /exam/questions HTTP/1.1\r\n")
            output.write("Host: $hubIp\r\n")
            output.write("Connection: close\r\n")
            output.write("\r\n")
            output.flush()

            // Read status line
            val statusLine = reader.readLine() ?: return@withContext emptyList()
            if (!statusLine.contains("200")) {
                return@withContext emptyList()
            }

            // Skip headers
            var contentLength = 0
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isBlank()) break
                if (line.startsWith("Content-Length:", ignoreCase = true)) {
                    contentLength = line.substringAfter(":").trim().toIntOrNull() ?: 0
                }
            }

            // Read body
            val bodyStr = if (contentLength > 0) {
                readBody(reader, contentLength)
            } else {
                reader.readText()
            }
            socket.close()

            if (bodyStr.isNotBlank()) {
                // Gson can return null for a body such as "null"; the elvis operator turns that
                // into an empty list.
                val list = com.google.gson.Gson().fromJson(bodyStr, Array<QuizQuestion>::class.java)
                list?.toList() ?: emptyList()
            } else {
                emptyList()
            }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch exam questions from Hub at $hubIp", e)
            emptyList()
        }
    }

    /**
     * Returns true only on a 200 reply whose JSON has isOpen true. Every failure gives false
     * without logging, so an unreachable hub looks the same as a closed exam.
     */
    suspend fun fetchHubExamStatus(hubIp: String, examId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            Socket().use { socket ->
            socket.connect(InetSocketAddress(hubIp, DEFAULT_PORT), 3000)
            // Uses a shorter read timeout than the other hub calls, 2 s instead of 5 s.
            socket.soTimeout = 2000

            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            val output = OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)

            // GET /exam/status
            output.write("GET /exam/status HTTP/1.1\r\n")
            output.write("Host: $hubIp\r\n")
            output.write("Connection: close\r\n")
            output.write("\r\n")
            output.flush()

            // Read status line
            val statusLine = reader.readLine() ?: return@withContext false
            if (!statusLine.contains("200")) {
                return@withContext false
            }

            // Skip headers
            var contentLength = 0
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isBlank()) break
                if (line.startsWith("Content-Length:", ignoreCase = true)) {
                    contentLength = line.substringAfter(":").trim().toIntOrNull() ?: 0
                }
            }

            // Read body
            val bodyStr = if (contentLength > 0) {
                readBody(reader, contentLength)
            } else {
                reader.readText()
            }
            socket.close()

            if (bodyStr.isNotBlank()) {
                val json = JSONObject(bodyStr)
                json.optBoolean("isOpen", false)
            } else {
                false
            }
            }
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private const val TAG = "WirelessSyncManager"
        /**
         * Every server here binds this port and every client call connects to it, so both sides
         * must use the same value.
         */
        const val DEFAULT_PORT = 8989

        /**
         * Returns the first non-loopback IPv4 address on an up interface, in enumeration order.
         * Returns null when there is none or when the lookup throws. The setting "local_ip" of
         * cloud_sync_prefs, when set, is returned instead.
         */
        fun getLocalIpAddress(context: Context? = null): String? {
            context?.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE)?.getString("local_ip", null)?.let { return it }
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                // getNetworkInterfaces can return null, in which case the method returns null
                // right away.
                for (intf in interfaces ?: return null) {
                    if (intf.isLoopback || !intf.isUp) continue
                    val addrs = intf.inetAddresses
                    for (addr in addrs) {
                        if (!addr.isLoopbackAddress && addr is Inet4Address) {
                            val hostAddress = addr.hostAddress
                            if (hostAddress != null && !hostAddress.startsWith("127.")) {
                                return hostAddress
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error getting local IP address", e)
            }
            return null
        }

        /**
         * If MODEL starts with MANUFACTURER, ignoring case, only the model is used. For
         * manufacturer "abc": model "abc 5" gives "Abc 5", and model "Z9" gives "Abc Z9". An empty
         * manufacturer always matches, so the model alone is returned.
         */
        fun getDeviceName(): String {
            val manufacturer = Build.MANUFACTURER ?: ""
            val model = Build.MODEL ?: "Android Device"
            return if (model.startsWith(manufacturer, ignoreCase = true)) {
                model.replaceFirstChar { it.uppercase() }
            } else {
                val cap = manufacturer.replaceFirstChar { it.uppercase() }
                "$cap $model"
            }
        }
    }
}
