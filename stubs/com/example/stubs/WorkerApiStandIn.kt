package com.example.stubs

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the app's worker API (WorkerApiClient). Classes and exams do the real work: classes
 * with join codes and members, exams with their questions and answer key, submissions graded
 * against the key, imports of offline submissions; like the worker, it writes them where the app
 * reads them, the Firestore collections classes, classMembers, exams and submissions (the
 * Firestore stand-in). /api/app-config answers. The licence and
 * entitlement endpoints (/api/me/sync, /api/device/claim, /api/admin/...) always refuse;
 * /api/subscription/verify finds no payment for any reference (billing answers unpaid) and
 * /cancel answers with unpaid entitlements; the official deck (/v1/marketplace/
 * workspaces/{id}/full) refuses, as every caller here is unpaid.
 */
class WorkerApiStandIn : LocalHttpStandIn() {
    /** What /api/app-config reports as the lowest app version still supported. */
    @Volatile var minSupportedVersionCode = 1

    private class ClassRec(
        val id: String, var name: String, var courseName: String,
        val teacherUid: String, val joinCode: String, val createdAt: Long,
    ) {
        val members = LinkedHashMap<String, Pair<String, Long>>()
    }

    private class Exam(
        val id: String, val classId: String, val teacherUid: String, val title: String, val durationMinutes: Int,
        val poolSource: String, var isOpen: Boolean, val createdAt: Long, val questions: List<JSONObject>, val key: String,
    )

    private class Submission(
        val examId: String, val uid: String, val displayName: String, val answers: String,
        val focusLossInfractions: Int, val completedAt: Long, val correct: Int, val total: Int, val source: String,
    ) {
        val scorePercentage get() = if (total > 0) Math.round(correct * 10000.0 / total) / 100.0 else 0.0
    }

    private val classes = LinkedHashMap<String, ClassRec>()
    private val exams = LinkedHashMap<String, Exam>()
    private val submissions = LinkedHashMap<String, Submission>()

    override fun handle(call: Call) {
        if (call.match("GET /api/app-config") != null) {
            return call.json(200, JSONObject().put("minSupportedVersionCode", minSupportedVersionCode).put("serverTimeUtc", now()))
        }
        val uid = call.bearer?.let(::uidOf) ?: return fail(call, 401, "AUTH_REQUIRED", "Please sign in first.")
        synchronized(this) { route(call, uid) }
    }

    private fun route(call: Call, uid: String) {
        val path = call.path.trimEnd('/')
        when {
            path == "/api/me/sync" || path == "/api/device/claim" || path.startsWith("/api/admin/") ->
                fail(call, 403, "FORBIDDEN", "This server grants no licence or entitlement.")
            path == "/api/subscription/verify" ->
                fail(call, 402, "PAYMENT_NOT_VERIFIED", "No successful payment was found for this reference.")
            path == "/api/subscription/cancel" -> call.json(200, unpaid())
            call.match("GET /v1/marketplace/workspaces/*/full") != null ->
                fail(call, 403, "NOT_ENTITLED", "This deck needs an active purchase.")
            call.match("POST /api/classes") != null -> createClass(call, uid)
            call.match("POST /api/classes/join") != null -> joinClass(call, uid)
            else -> routeById(call, uid)
        }
    }

    private fun routeById(call: Call, uid: String) {
        call.match("PATCH /api/classes/*")?.let { (id) ->
            val c = ownClass(call, id, uid) ?: return
            val body = call.jsonBody()
            c.name = body.optString("name", c.name)
            c.courseName = body.optString("courseName", c.courseName)
            publish(CLASSES, id, classDoc(c))
            return ok(call)
        }
        call.match("DELETE /api/classes/*")?.let { (id) ->
            val c = ownClass(call, id, uid) ?: return
            classes.remove(id)
            publish(CLASSES, id, null)
            c.members.keys.forEach { publish(MEMBERS, "${id}_$it", null) }
            exams.values.filter { it.classId == id }.forEach { dropExam(it.id) }
            return ok(call)
        }
        call.match("POST /api/classes/*/leave")?.let { (id) ->
            val c = classes[id] ?: return fail(call, 404, "NOT_FOUND", "No such class.")
            c.members.remove(uid)
            publish(MEMBERS, "${id}_$uid", null)
            return ok(call)
        }
        call.match("DELETE /api/classes/*/members/*")?.let { (id, member) ->
            val c = ownClass(call, id, uid) ?: return
            c.members.remove(member)
            publish(MEMBERS, "${id}_$member", null)
            return ok(call)
        }
        call.match("POST /api/classes/*/exams")?.let { (id) ->
            ownClass(call, id, uid) ?: return
            return createExam(call, id, uid)
        }
        call.match("PATCH /api/exams/*")?.let { (id) ->
            val e = ownExam(call, id, uid) ?: return
            e.isOpen = call.jsonBody().optBoolean("isOpen", e.isOpen)
            publish(EXAMS, id, examDoc(e))
            return ok(call)
        }
        call.match("DELETE /api/exams/*")?.let { (id) ->
            ownExam(call, id, uid) ?: return
            dropExam(id)
            return ok(call)
        }
        call.match("GET /api/exams/*/key")?.let { (id) ->
            val e = ownExam(call, id, uid) ?: return
            return call.json(200, JSONObject().put("answers", JSONArray(e.key.map { it.toString() })))
        }
        call.match("POST /api/exams/*/submit")?.let { (id) -> return submit(call, id, uid) }
        call.match("POST /api/exams/*/import")?.let { (id) ->
            val e = ownExam(call, id, uid) ?: return
            val body = call.jsonBody()
            val source = body.optString("source", "OFFLINE")
            var imported = 0
            for (s in (body.optJSONArray("submissions") ?: JSONArray()).objects()) {
                val student = s.optString("uid")
                if (student.isBlank() || submissions.containsKey("${id}_$student")) continue
                grade(e, student, s.optString("displayName", "Student"), s.optString("answers"),
                    s.optInt("focusLossInfractions"), s.optLong("completedAt", now()), source)
                imported++
            }
            return call.json(200, JSONObject().put("success", true).put("imported", imported))
        }
        fail(call, 404, "NOT_FOUND", "No such endpoint.")
    }

    private fun createClass(call: Call, uid: String) {
        val body = call.jsonBody()
        var code: String
        do {
            code = UUID.randomUUID().toString().replace("-", "").take(6).uppercase()
        } while (classes.values.any { it.joinCode == code })
        val c = ClassRec(UUID.randomUUID().toString(), body.optString("name", "Class"), body.optString("courseName"), uid, code, now())
        classes[c.id] = c
        publish(CLASSES, c.id, classDoc(c))
        call.json(200, JSONObject().put("success", true).put("class", classJson(c)))
    }

    private fun joinClass(call: Call, uid: String) {
        val body = call.jsonBody()
        val code = body.optString("joinCode").trim().uppercase()
        val c = classes.values.firstOrNull { it.joinCode == code }
            ?: return fail(call, 404, "INVALID_JOIN_CODE", "No class has that join code.")
        val (name, joinedAt) = c.members.getOrPut(uid) { body.optString("displayName", "Student").ifBlank { "Student" } to now() }
        publish(MEMBERS, "${c.id}_$uid", mapOf("classId" to c.id, "uid" to uid, "displayName" to name,
            "teacherUid" to c.teacherUid, "joinedAt" to joinedAt))
        call.json(200, JSONObject().put("success", true).put("class", classJson(c)))
    }

    private fun createExam(call: Call, classId: String, uid: String) {
        val body = call.jsonBody()
        val questions = (body.optJSONArray("questions") ?: JSONArray()).objects()
        if (questions.isEmpty()) return fail(call, 400, "BAD_REQUEST", "An exam needs questions.")
        val key = questions.joinToString("") { q ->
            q.optString("correctOption").trim().uppercase().take(1).takeIf { it.isNotEmpty() && it in LETTERS } ?: "-"
        }
        val e = Exam(UUID.randomUUID().toString(), classId, uid, body.optString("title", "Exam"), body.optInt("durationMinutes", 30),
            body.optString("questionPoolSource", "CORE"), body.optBoolean("isOpen", false), now(), questions, key)
        exams[e.id] = e
        publish(EXAMS, e.id, examDoc(e))
        call.json(200, JSONObject().put("success", true).put("exam", JSONObject().put("id", e.id).put("classId", classId)
            .put("title", e.title).put("questionCount", questions.size).put("isOpen", e.isOpen)))
    }

    private fun submit(call: Call, examId: String, uid: String) {
        val e = exams[examId] ?: return fail(call, 404, "NOT_FOUND", "No such exam.")
        if (classes[e.classId]?.members?.containsKey(uid) != true) return fail(call, 403, "NOT_ENROLLED", "You are not a member of this class.")
        submissions["${examId}_$uid"]?.let { return call.json(200, resultJson(it, alreadySubmitted = true)) }
        if (!e.isOpen) return fail(call, 403, "EXAM_LOCKED", "This exam is closed.")
        val body = call.jsonBody()
        val s = grade(e, uid, body.optString("displayName", "Student"), body.optString("answers"),
            body.optInt("focusLossInfractions"), body.optLong("completedAt", now()), "ONLINE")
        call.json(200, resultJson(s, alreadySubmitted = false))
    }

    /** Grades answers (one letter A–F or "-" a question) against the exam's key and keeps them. */
    private fun grade(e: Exam, uid: String, name: String, raw: String, infractions: Int, completedAt: Long, source: String): Submission {
        val answers = raw.uppercase().map { if (it in LETTERS) it else '-' }.joinToString("").take(e.key.length).padEnd(e.key.length, '-')
        val correct = e.key.indices.count { answers[it] != '-' && answers[it] == e.key[it] }
        val s = Submission(e.id, uid, name, answers, infractions, completedAt, correct, e.key.length, source)
        submissions["${e.id}_$uid"] = s
        publish(SUBMISSIONS, "${e.id}_$uid", mapOf("examId" to e.id, "uid" to uid, "displayName" to name,
            "teacherUid" to e.teacherUid, "total" to s.total, "correct" to s.correct, "scorePercentage" to s.scorePercentage,
            "focusLossInfractions" to infractions, "completedAt" to completedAt, "answers" to answers, "source" to source))
        return s
    }

    private fun dropExam(id: String) {
        exams.remove(id)
        publish(EXAMS, id, null)
        submissions.keys.filter { it.startsWith("${id}_") }.forEach {
            submissions.remove(it)
            publish(SUBMISSIONS, it, null)
        }
    }

    private fun publish(collection: String, id: String, doc: Map<String, Any?>?) {
        val ref = FirebaseFirestore.getInstance().collection(collection).document(id)
        if (doc == null) ref.delete() else ref.set(doc, SetOptions.merge())
    }

    private fun classDoc(c: ClassRec) = mapOf("name" to c.name, "courseName" to c.courseName, "teacherUid" to c.teacherUid,
        "joinCode" to c.joinCode, "createdAt" to c.createdAt)

    /** The exam as takers read it: questions and options without the key. */
    private fun examDoc(e: Exam) = mapOf("title" to e.title, "classId" to e.classId, "teacherUid" to e.teacherUid,
        "durationMinutes" to e.durationMinutes, "questionPoolSource" to e.poolSource, "questionCount" to e.questions.size,
        "isOpen" to e.isOpen, "createdAt" to e.createdAt,
        "questions" to e.questions.map { q ->
            mapOf("q" to q.optString("question"), "materialName" to q.optString("materialName", e.title),
                "type" to q.optString("type", "recall"), "sourceSection" to q.optString("sourceSection"),
                "options" to LETTERS.map { it.toString() }.associateWith { q.optString("option$it") }.filterValues { it.isNotEmpty() })
        })

    private fun ownClass(call: Call, id: String, uid: String): ClassRec? {
        val c = classes[id] ?: return null.also { fail(call, 404, "NOT_FOUND", "No such class.") }
        return c.takeIf { it.teacherUid == uid } ?: null.also { fail(call, 403, "NOT_OWNER", "Only the class's teacher may do this.") }
    }

    private fun ownExam(call: Call, id: String, uid: String): Exam? {
        val e = exams[id] ?: return null.also { fail(call, 404, "NOT_FOUND", "No such exam.") }
        return e.takeIf { it.teacherUid == uid } ?: null.also { fail(call, 403, "NOT_OWNER", "Only the exam's teacher may do this.") }
    }

    private fun classJson(c: ClassRec) = JSONObject().put("id", c.id).put("name", c.name).put("courseName", c.courseName)
        .put("teacherUid", c.teacherUid).put("joinCode", c.joinCode).put("createdAt", c.createdAt)

    private fun resultJson(s: Submission, alreadySubmitted: Boolean) = JSONObject().put("success", true)
        .put("alreadySubmitted", alreadySubmitted)
        .put("result", JSONObject().put("correct", s.correct).put("total", s.total)
            .put("scorePercentage", s.scorePercentage).put("completedAt", s.completedAt))

    /** An entitlement response with no grant and no subscription. */
    private fun unpaid() = JSONObject().put("serverTimeUtc", now()).put("entitlements", JSONObject()
        .put("version", 1).put("admin", false).put("updatedAt", now())
        .put("workspaceZero", JSONObject().put("active", false).put("source", "NONE"))
        .put("subscription", JSONObject().put("plan", "NONE").put("status", "NONE").put("autoRenew", false)))

    private fun ok(call: Call) = call.json(200, JSONObject().put("success", true))

    private fun fail(call: Call, status: Int, code: String, message: String) =
        call.json(status, JSONObject().put("error", code).put("message", message))

    private fun now() = System.currentTimeMillis()

    /** The account a Bearer token names: the sign-in stand-in's ID token is the uid itself. */
    private fun uidOf(token: String): String = token

    companion object {
        private const val LETTERS = "ABCDEF"
        private const val CLASSES = "classes"
        private const val MEMBERS = "classMembers"
        private const val EXAMS = "exams"
        private const val SUBMISSIONS = "submissions"
    }
}
