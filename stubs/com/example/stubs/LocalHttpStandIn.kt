package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in base for the web services the app calls: a small HTTP server (JDK
 * com.sun.net.httpserver) run in-process by tests and the start, listening on loopback only, on a
 * free port chosen at start. Each subclass answers one service's requests.
 */
abstract class LocalHttpStandIn {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: error("${javaClass.simpleName} is not started")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    open fun start(): LocalHttpStandIn = apply {
        check(server == null) { "${javaClass.simpleName} already started" }
        val pool = Executors.newCachedThreadPool()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { exchange ->
            val call = Call(exchange)
            try {
                handle(call)
            } catch (e: Exception) {
                call.json(500, JSONObject().put("error", "INTERNAL").put("message", e.toString()))
            } finally {
                exchange.close()
            }
        }
        s.executor = pool
        s.start()
        server = s
        executor = pool
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    protected abstract fun handle(call: Call)

    /** One request and its answer. */
    class Call(private val exchange: HttpExchange) {
        val method: String = exchange.requestMethod.uppercase()
        val path: String = exchange.requestURI.path
        val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split('&')
            .filter { it.isNotEmpty() }
            .associate { it.substringBefore('=').decode() to it.substringAfter('=', "").decode() }
        val body: ByteArray by lazy { exchange.requestBody.readBytes() }
        val bearer: String? = exchange.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

        /**
         * [pattern] is a method, a space and a path whose parts may be `*`. Returns the parts of the
         * request's path that stand at those stars, or null when the request does not match.
         */
        fun match(pattern: String): List<String>? {
            val want = pattern.substringAfter(' ').split('/')
            val got = path.trimEnd('/').split('/')
            if (pattern.substringBefore(' ') != method || want.size != got.size) return null
            if (want.indices.any { want[it] != "*" && want[it] != got[it] }) return null
            return want.indices.filter { want[it] == "*" }.map { got[it] }
        }

        /** The body as a JSON object; an empty body reads as {}. */
        fun jsonBody(): JSONObject = String(body, Charsets.UTF_8).ifBlank { "{}" }.let(::JSONObject)

        fun send(status: Int, bytes: ByteArray, type: String) {
            exchange.responseHeaders.set("Content-Type", type)
            if (bytes.isEmpty()) {
                exchange.sendResponseHeaders(status, -1)
            } else {
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
        }

        fun json(status: Int, value: Any) =
            send(status, value.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

        private fun String.decode(): String = URLDecoder.decode(this, "UTF-8")
    }

    companion object {
        fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
    }
}
