/*
 * Describes an export package's summary data and converts it to and from JSON. toJson and fromJson
 * use the same key names, so a manifest written by one reads back through the other unchanged.
 */
package com.example.meddeck

import org.json.JSONObject

data class MeddeckManifest(
    val formatVersion: Int = 1,
    val exportTimestamp: Long = 0L,
    val senderDeviceName: String = "",
    val senderUserId: String = "",
    val materialCount: Int = 0,
    val questionCount: Int = 0,
    val resourceCount: Int = 0,
    val embeddingCount: Int = 0
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("formatVersion", formatVersion)
            put("exportTimestamp", exportTimestamp)
            put("senderDeviceName", senderDeviceName)
            put("senderUserId", senderUserId)
            put("materialCount", materialCount)
            put("questionCount", questionCount)
            put("resourceCount", resourceCount)
            put("embeddingCount", embeddingCount)
        }
    }

    companion object {
        /**
         * Missing keys fall back to defaults. The name fields fall back to "Peer Device" and
         * "User" instead of the constructor's empty strings. Text that is not a valid JSON object
         * makes the JSONObject constructor throw JSONException.
         */
        fun fromJson(jsonStr: String): MeddeckManifest {
            val obj = JSONObject(jsonStr)
            return MeddeckManifest(
                formatVersion = obj.optInt("formatVersion", 1),
                exportTimestamp = obj.optLong("exportTimestamp", 0L),
                senderDeviceName = obj.optString("senderDeviceName", "Peer Device"),
                senderUserId = obj.optString("senderUserId", "User"),
                materialCount = obj.optInt("materialCount", 0),
                questionCount = obj.optInt("questionCount", 0),
                resourceCount = obj.optInt("resourceCount", 0),
                embeddingCount = obj.optInt("embeddingCount", 0)
            )
        }
    }
}
