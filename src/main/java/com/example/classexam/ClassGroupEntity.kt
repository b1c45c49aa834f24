/*
 * Maps a class group between the domain ClassGroup and a Room row in class_groups keyed by id. The
 * member list is flattened into one JSON array string. fromModel writes each member as an object
 * with the keys userId, displayName, deviceId and joinedAt, and toModel reads those same keys
 * back. Both methods must keep these key names in step. The scalar fields are copied across
 * unchanged.
 */
package com.example.classexam

import androidx.room.Entity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entidad de un grupo de clase.
 *
 * La parte variable (la lista de miembros) se serializa como un String JSON
 * en [membersJson].
 */
@Entity(tableName = "class_groups", primaryKeys = ["id"])
data class ClassGroupEntity(
    val id: String,
    val name: String,
    val courseName: String,
    val teacherUserId: String,
    val joinCode: String,
    val createdAt: Long,
    /** Lista de miembros serializada como JSON. */
    val membersJson: String
) {
    /** Convierte a `ClassGroup` del modelo de dominio. */
    fun toModel(): ClassGroup {
        // Any exception while parsing, such as malformed JSON or an element that is not an object,
        // gives an empty member list for the whole group instead of propagating.
        val membersList = try {
            val arr = JSONArray(membersJson)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                // A missing key falls back to an empty string. A missing joinedAt takes the
                // current time at the moment of reading.
                ClassMember(
                    userId = obj.optString("userId", ""),
                    displayName = obj.optString("displayName", ""),
                    deviceId = obj.optString("deviceId", ""),
                    joinedAt = obj.optLong("joinedAt", System.currentTimeMillis())
                )
            }
        } catch (e: Exception) { emptyList() }

        return ClassGroup(
            id = id,
            name = name,
            courseName = courseName,
            teacherUserId = teacherUserId,
            joinCode = joinCode,
            createdAt = createdAt,
            members = membersList
        )
    }

    companion object {
        /** Convierte desde el modelo de dominio. */
        fun fromModel(model: ClassGroup): ClassGroupEntity {
            val arr = JSONArray()
            // Members are written in list order, so toModel rebuilds them in the same order. An
            // empty list is stored as "[]", which parses back to an empty list.
            model.members.forEach { m ->
                arr.put(JSONObject().apply {
                    put("userId", m.userId)
                    put("displayName", m.displayName)
                    put("deviceId", m.deviceId)
                    put("joinedAt", m.joinedAt)
                })
            }
            return ClassGroupEntity(
                id = model.id,
                name = model.name,
                courseName = model.courseName,
                teacherUserId = model.teacherUserId,
                joinCode = model.joinCode,
                createdAt = model.createdAt,
                membersJson = arr.toString()
            )
        }
    }
}
