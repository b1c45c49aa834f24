package com.example.stubs

import com.example.meddeck.MeddeckManifest
import com.example.meddeck.MeddeckSecurityEngine
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the catalogue host (catalog_url), the marketplace worker, the marketplace publisher,
 * the creator API and the deck service, all on one server. Serves the catalogue JSON, category
 * ZIPs and study-material files from [root], a folder that a test or the start fills; keeps the
 * listings published to it (list, preview, unpublish) and serves each one's deck as a .meddeck
 * package (download). The creator API's Paystack payout calls (account lookup, sub-account) are
 * refused.
 */
class CatalogStandIn(val root: File) : LocalHttpStandIn() {
    private val listings = LinkedHashMap<String, JSONObject>()

    override fun handle(call: Call) = synchronized(this) { route(call) }

    private fun route(call: Call) {
        call.match("GET /v1/marketplace/workspaces")?.let {
            return call.json(200, JSONObject().put("workspaces", JSONArray(listings.values.map { l ->
                JSONObject(l.toString()).apply { remove("quizzes") }
            })))
        }
        call.match("POST /v1/marketplace/workspaces/*/publish")?.let { (id) ->
            listings[id] = call.jsonBody().put("workspaceId", id)
            return call.json(200, JSONObject().put("success", true).put("workspaceId", id))
        }
        call.match("POST /v1/marketplace/workspaces/*/unpublish")?.let { (id) ->
            listings.remove(id) ?: return call.json(404, JSONObject().put("success", false).put("message", "No such listing."))
            return call.json(200, JSONObject().put("success", true))
        }
        call.match("GET /v1/marketplace/workspaces/*/preview")?.let { (id) ->
            val listing = listings[id] ?: return call.json(404, JSONObject().put("message", "No such listing."))
            val all = (listing.optJSONArray("quizzes") ?: JSONArray()).objects()
                .flatMap { (it.optJSONArray("questions") ?: JSONArray()).objects() }
            val sample = listing.optJSONArray("samplePreviewQuestionIds")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
            val chosen = all.filter { it.optString("id") in sample }.ifEmpty { all.take(5) }
            return call.json(200, JSONObject().put("workspaceId", id).put("questions", JSONArray(chosen)))
        }
        call.match("GET /v1/marketplace/workspaces/*/download")?.let { (id) ->
            val listing = listings[id] ?: return call.json(404, JSONObject().put("message", "No such listing."))
            return call.send(200, deck(listing), "application/octet-stream")
        }
        if (call.path.startsWith("/api/creator/")) {
            return call.json(403, JSONObject().put("success", false).put("message", "Payout accounts cannot be set up here."))
        }
        val file = File(root, call.path.trimStart('/'))
        if (call.method != "GET" || !file.isFile) return call.send(404, "Not found".toByteArray(), "text/plain")
        val type = when (file.extension.lowercase()) {
            "json" -> "application/json"
            "zip" -> "application/zip"
            "pdf" -> "application/pdf"
            else -> "application/octet-stream"
        }
        call.send(200, file.readBytes(), type)
    }

    /** The listing's quizzes and questions, as published, packed as a .meddeck: one material per quiz. */
    private fun deck(listing: JSONObject): ByteArray {
        val quizzes = (listing.optJSONArray("quizzes") ?: JSONArray()).objects()
        val materials = quizzes.map { JSONObject().put("materialName", it.optString("material_name", listing.optString("title"))) }
        val questions = quizzes.zip(materials).flatMap { (quiz, material) ->
            (quiz.optJSONArray("questions") ?: JSONArray()).objects().map { q ->
                JSONObject(q.toString()).apply { if (!has("materialName")) put("materialName", material.getString("materialName")) }
            }
        }
        val manifest = MeddeckManifest(exportTimestamp = System.currentTimeMillis(), senderDeviceName = listing.optString("authorName", "Creator"),
            senderUserId = listing.optString("authorId"), materialCount = materials.size, questionCount = questions.size)
        return MeddeckSecurityEngine.compressAndEncrypt(mapOf(
            "manifest.json" to manifest.toJson().toString().toByteArray(),
            "materials.json" to JSONArray(materials).toString().toByteArray(),
            "questions.json" to JSONArray(questions).toString().toByteArray()
        ))
    }
}
