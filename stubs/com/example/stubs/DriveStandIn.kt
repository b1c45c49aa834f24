package com.example.stubs

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the Google Drive v3 REST API: really keeps folders and files, in memory. Answers
 * the calls the app makes: search (files?q= with the mimeType, name, 'id' in parents and trashed
 * terms joined by "and"), folder creation, multipart (form-data) upload and replace, download
 * (alt=media), trash (PATCH {trashed: true}) and delete. A call without a Bearer token, or with one
 * that [revoke] was given, answers 401.
 */
class DriveStandIn : LocalHttpStandIn() {
    private class Item(val id: String, var name: String, val mimeType: String, val parents: List<String>, var bytes: ByteArray) {
        var trashed = false
    }

    private val items = LinkedHashMap<String, Item>()
    private val revoked = HashMap<String, Int>()

    /**
     * Every call that carries [token], once [afterCalls] more have passed, answers 401, as for a
     * token that expires or is revoked (mid-sync when [afterCalls] > 0).
     */
    @Synchronized fun revoke(token: String, afterCalls: Int = 0) {
        revoked[token] = afterCalls
    }

    override fun handle(call: Call) = synchronized(this) { route(call) }

    private fun route(call: Call) {
        val left = call.bearer?.let { revoked[it] }
        if (call.bearer == null || left == 0) return fail(call, 401, "Invalid Credentials")
        if (left != null) revoked[call.bearer] = left - 1
        call.match("GET /drive/v3/files")?.let { return list(call) }
        call.match("POST /drive/v3/files")?.let {
            val meta = call.jsonBody()
            return call.json(200, describe(add(meta, ByteArray(0))))
        }
        call.match("POST /upload/drive/v3/files")?.let {
            val parts = formParts(call)
            return call.json(200, describe(add(JSONObject(String(parts["metadata"] ?: "{}".toByteArray(), Charsets.UTF_8)), parts["file"] ?: ByteArray(0))))
        }
        call.match("PATCH /upload/drive/v3/files/*")?.let { (id) ->
            val item = items[id] ?: return fail(call, 404, "File not found: $id")
            val parts = formParts(call)
            parts["metadata"]?.let { JSONObject(String(it, Charsets.UTF_8)).optString("name").ifEmpty { null } }?.let { item.name = it }
            item.bytes = parts["file"] ?: item.bytes
            return call.json(200, describe(item))
        }
        call.match("GET /drive/v3/files/*")?.let { (id) ->
            val item = items[id] ?: return fail(call, 404, "File not found: $id")
            if (call.query["alt"] != "media") return call.json(200, describe(item))
            if (item.mimeType == FOLDER) return fail(call, 403, "Only files with binary content can be downloaded.")
            return call.send(200, item.bytes, item.mimeType)
        }
        call.match("PATCH /drive/v3/files/*")?.let { (id) ->
            val item = items[id] ?: return fail(call, 404, "File not found: $id")
            val meta = call.jsonBody()
            item.trashed = meta.optBoolean("trashed", item.trashed)
            item.name = meta.optString("name", item.name)
            return call.json(200, describe(item))
        }
        call.match("DELETE /drive/v3/files/*")?.let { (id) ->
            if (items[id] == null) return fail(call, 404, "File not found: $id")
            remove(id)
            return call.send(204, ByteArray(0), "text/plain")
        }
        fail(call, 404, "Not found")
    }

    private fun list(call: Call) {
        val terms = try {
            splitTerms(call.query["q"].orEmpty())
        } catch (e: IllegalArgumentException) {
            return fail(call, 400, "Invalid Value")
        }
        val found = items.values.filter { item -> terms.all { it(item) } }.take(call.query["pageSize"]?.toIntOrNull() ?: 100)
        call.json(200, JSONObject().put("files", JSONArray(found.map { describe(it) })))
    }

    /** The query's terms, each a test of an item; an unknown term is refused. */
    private fun splitTerms(q: String): List<(Item) -> Boolean> {
        val terms = mutableListOf<String>()
        var quoted = false
        var start = 0
        var i = 0
        while (i < q.length) {
            when {
                q[i] == '\\' -> i++
                q[i] == '\'' -> quoted = !quoted
                !quoted && q.startsWith(" and ", i) -> {
                    terms += q.substring(start, i)
                    start = i + 5
                    i += 4
                }
            }
            i++
        }
        terms += q.substring(start)
        return terms.map { it.trim() }.filter { it.isNotEmpty() }.map { term ->
            val value = term.substringAfter('\'').substringBeforeLast('\'').replace("\\'", "'").replace("\\\\", "\\")
            when {
                term.startsWith("mimeType") && term.contains('=') -> { item: Item -> item.mimeType == value }
                term.startsWith("name") && term.contains('=') -> { item: Item -> item.name == value }
                term.endsWith(" in parents") -> { item: Item -> value in item.parents }
                term.replace(" ", "").startsWith("trashed=") -> { item: Item -> isTrashed(item) == term.endsWith("true") }
                else -> throw IllegalArgumentException(term)
            }
        }
    }

    /** Trashing a folder puts what it holds in the trash too. */
    private fun isTrashed(item: Item): Boolean = item.trashed || item.parents.any { p -> items[p]?.let { isTrashed(it) } == true }

    private fun add(meta: JSONObject, bytes: ByteArray): Item {
        val parents = meta.optJSONArray("parents")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: listOf("root")
        val item = Item(UUID.randomUUID().toString().replace("-", ""), meta.optString("name", "Untitled"),
            meta.optString("mimeType", "application/octet-stream"), parents, bytes)
        items[item.id] = item
        return item
    }

    /** Deleting a folder deletes what it holds. */
    private fun remove(id: String) {
        items.remove(id)
        items.values.filter { id in it.parents }.map { it.id }.forEach(::remove)
    }

    private fun describe(item: Item) = JSONObject().put("id", item.id).put("name", item.name).put("mimeType", item.mimeType)

    /** The named parts of a multipart/form-data body. */
    private fun formParts(call: Call): Map<String, ByteArray> {
        val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"') ?: return emptyMap()
        // ISO-8859-1 maps each byte to one char and back, so the file's bytes pass unchanged.
        val text = String(call.body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val split = part.indexOf("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(part.substring(0, split.coerceAtLeast(0)))?.groupValues?.get(1)
            if (split < 0 || name == null) null else name to part.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    private fun fail(call: Call, status: Int, message: String) =
        call.json(status, JSONObject().put("error", JSONObject().put("code", status).put("message", message)))

    companion object {
        const val FOLDER = "application/vnd.google-apps.folder"
    }
}
