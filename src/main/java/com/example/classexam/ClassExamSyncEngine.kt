/*
 * Connects teachers and students through Firestore, turning class, member, exam and submission
 * documents into app models and pushing live changes to callers through snapshot listeners or
 * one-shot suspend fetches. On the student side, answers become a fixed-length letter string
 * through encodeAnswers. That string can be graded against a key with grade and scorePercentage,
 * or packed into a prefixed base64url token and drawn as a QR bitmap. On the teacher side, a photo
 * is loaded with loadBitmapForScan, read with decodeQrBitmap and turned back into a
 * ScannedScorecard by parseAnswerScorecardToken. The object stores no Firestore instance of its
 * own; the only state it writes is one SharedPreferences file holding per-user JSON retry queues,
 * and each listener method hands back a ListenerRegistration that the caller must remove.
 */
package com.example.classexam

import android.content.Context
import android.util.Base64
import android.util.Log

import com.example.data.QuizQuestion
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

import org.json.JSONArray
import org.json.JSONObject

// ════════════════════════════════════════════════════════════════════════════
//  CLASS EXAM SYNC ENGINE
//
//  Cloud-backed teaching ↔ learning ecosystem:
//   • Firestore authority (classes, classMembers, exams, submissions)
//   • Live listeners for classes, rosters, memberships, exams and submissions
//   • Fixed-scale grading: options map to bubbles A–F, unanswered = '-'
//   • Compact answer-scorecard tokens (base64url JSON, no zlib) + generated
//     QR codes
//   • Local retry queue for submissions and scanned cards
// ════════════════════════════════════════════════════════════════════════════

object ClassExamSyncEngine {

    private const val TAG = "ClassExamSyncEngine"
    /**
     * Collection names used by every query below; classMembers, exams and submissions are filtered
     * on a teacherUid field for the teacher views, and a submission document is addressed as
     * examId_uid.
     */
    private const val CLASSES = "classes"
    private const val MEMBERS = "classMembers"
    private const val EXAMS = "exams"
    private const val SUBMISSIONS = "submissions"

    /**
     * One SharedPreferences file holds both retry queues, each stored as a JSON array string under
     * a per-user key.
     */
    private const val PREFS_RETRY_QUEUE = "mbbs_exam_submission_retry_queue"

    /** Compact, versioned prefix that flags an exam score-card QR code. */
    private const val QR_PREFIX = "PQX3:"

    /** Bubble layout exported with every exam's answer scale. */
    const val OPTION_LETTERS = "ABCDEF"

    /**
     * Fetched again on every access rather than cached, so the object keeps no Firestore handle
     * between calls.
     */
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    // ─────────────────────────────────────────────────────────────────────────
    // DOCUMENT MAPPING
    // ─────────────────────────────────────────────────────────────────────────

    private fun DocumentSnapshot.toClassGroup(): ClassGroup = ClassGroup(
        id = id,
        name = getString("name") ?: "Class",
        courseName = getString("courseName").orEmpty(),
        teacherUserId = getString("teacherUid").orEmpty(),
        joinCode = getString("joinCode").orEmpty(),
        createdAt = getLong("createdAt") ?: 0L
    )

    /**
     * Missing fields fall back to an empty uid, the name "Student" and a joinedAt of 0, so a
     * partial document still yields a member.
     */
    private fun DocumentSnapshot.toClassMember(): ClassMember = ClassMember(
        userId = getString("uid").orEmpty(),
        displayName = getString("displayName") ?: "Student",
        joinedAt = getLong("joinedAt") ?: 0L
    )

    /**
     * Builds an exam plus its question list from one document. Question indices come from the
     * position in the raw array, not from the count kept, so entries that are not maps leave gaps:
     * a raw list [map, "x", map] yields questions with indices 0 and 2.
     */
    @Suppress("UNCHECKED_CAST")
    fun parseExam(doc: DocumentSnapshot): Pair<ClassExam, List<QuizQuestion>> {
        val title = doc.getString("title") ?: "Exam"
        // A missing or non-list questions field yields no questions rather than an error.
        val rawQuestions = doc.get("questions") as? List<*> ?: emptyList<Any>()
        val questions = rawQuestions.mapIndexedNotNull { index, item ->
            val map = item as? Map<String, Any?> ?: return@mapIndexedNotNull null
            // Options are a map keyed by letter; A to D fall back to empty strings while E and F
            // are passed as null when absent.
            val options = map["options"] as? Map<String, Any?> ?: emptyMap()
            // Arguments are positional, so their order must follow the QuizQuestion constructor;
            // the last three are always empty strings here.
            QuizQuestion(
                map["materialName"] as? String ?: title,
                index,
                map["type"] as? String ?: "recall",
                map["sourceSection"] as? String ?: "",
                map["q"] as? String ?: "",
                options.optionText("A") ?: "",
                options.optionText("B") ?: "",
                options.optionText("C") ?: "",
                options.optionText("D") ?: "",
                options.optionText("E"),
                options.optionText("F"),
                "",
                "",
                ""
            )
        }
        // totalQuestionsCount prefers the stored questionCount and only uses the parsed size when
        // that field is absent; isOpen is true only for an explicit boolean true, and duration
        // defaults to 30.
        val exam = ClassExam(
            id = doc.id,
            classId = doc.getString("classId").orEmpty(),
            title = title,
            durationMinutes = (doc.getLong("durationMinutes") ?: 30).toInt(),
            questionPoolSource = doc.getString("questionPoolSource") ?: "CORE",
            totalQuestionsCount = (doc.getLong("questionCount") ?: questions.size.toLong()).toInt(),
            isOpen = doc.getBoolean("isOpen") == true,
            createdAt = doc.getLong("createdAt") ?: 0L
        )
        return exam to questions
    }

    /**
     * A value that is present but not a String is treated as missing.
     */
    private fun Map<String, Any?>.optionText(letter: String): String? =
        (this[letter] as? String)

    /**
     * Public so callers outside the listeners can map submission documents. scorePercentage is
     * tried as a double first, then as a long, so a stored whole number such as 80 still reads as
     * 80.0 instead of falling to 0.0.
     */
    fun DocumentSnapshot.toExamResult(): ExamResult = ExamResult(
        examId = getString("examId").orEmpty(),
        userId = getString("uid").orEmpty(),
        displayName = getString("displayName") ?: "Student",
        totalQuestions = (getLong("total") ?: 0L).toInt(),
        correctAnswers = (getLong("correct") ?: 0L).toInt(),
        scorePercentage = getDouble("scorePercentage")
            ?: getLong("scorePercentage")?.toDouble()
            ?: 0.0,
        focusLossInfractions = (getLong("focusLossInfractions") ?: 0L).toInt(),
        completedAt = getLong("completedAt") ?: 0L,
        answers = getString("answers").orEmpty(),
        source = getString("source") ?: "ONLINE"
    )

    // ─────────────────────────────────────────────────────────────────────────
    // REAL-TIME LISTENERS  (cloud → UI)
    // ─────────────────────────────────────────────────────────────────────────

    /** Classes owned by [uid] (teacher view). */
    fun listenToTeachingClasses(
        uid: String,
        onUpdate: (List<ClassGroup>) -> Unit
    ): ListenerRegistration =
        db.collection(CLASSES).whereEqualTo("teacherUid", uid)
            .addSnapshotListener { snap, e ->
                if (e != null) Log.w(TAG, "Teaching classes listener: ${e.message}")
                // The callback only fires when a snapshot arrives; an error alone is logged and
                // the caller keeps whatever list it last received.
                if (snap != null) onUpdate(snap.documents.map { it.toClassGroup() })
            }

    /** Member rosters keyed by classId for every class owned by [uid] — gives the
     *  teacher a single instant-updating view of every roster they host. */
    fun listenToTeachingRosters(
        uid: String,
        onUpdate: (Map<String, List<ClassMember>>) -> Unit
    ): ListenerRegistration =
        db.collection(MEMBERS).whereEqualTo("teacherUid", uid)
            .addSnapshotListener { snap, e ->
                if (e != null) Log.w(TAG, "Roster listener: ${e.message}")
                // Members are grouped by their classId field, so a class with no members has no
                // key at all, and a document lacking classId is grouped under the empty string.
                if (snap != null) {
                    val byClass = mutableMapOf<String, MutableList<ClassMember>>()
                    snap.documents.forEach { doc ->
                        val classId = doc.getString("classId").orEmpty()
                        byClass.getOrPut(classId) { mutableListOf() }.add(doc.toClassMember())
                    }
                    // The grouped map is delivered as one value on every snapshot, never as
                    // per-class deltas.
                    onUpdate(byClass)
                }
            }

    /**
     * Memberships of [uid] (student view). Emits the set of classIds joined
     * each time the live Firestore listener fires.
     */
    fun listenToMemberships(
        uid: String,
        onUpdate: (Set<String>) -> Unit
    ): ListenerRegistration =
        db.collection(MEMBERS).whereEqualTo("uid", uid)
            .addSnapshotListener { snap, e ->
                if (e != null) Log.w(TAG, "Membership listener: ${e.message}")
                // Documents without a classId are dropped, and the set collapses duplicate
                // memberships of the same class into one entry.
                if (snap != null) onUpdate(snap.documents.mapNotNull { it.getString("classId") }.toSet())
            }

    /** Live class document for [classId]; emits null when it is missing. */
    fun listenToClass(
        classId: String,
        onUpdate: (ClassGroup?) -> Unit
    ): ListenerRegistration =
        db.collection(CLASSES).document(classId)
            .addSnapshotListener { snap, e ->
                if (e != null) Log.w(TAG, "Class listener: ${e.message}")
                // Unlike the list listeners, this one also calls back on error, since a null
                // snapshot maps to null; callers cannot tell a failed read from a missing class.
                onUpdate(if (snap == null || !snap.exists()) null else snap.toClassGroup())
            }

    /** Teaching view: exams the teacher has created. */
    fun listenToTeachingExams(
        uid: String,
        onUpdate: (List<Pair<ClassExam, List<QuizQuestion>>>) -> Unit
    ): ListenerRegistration =
        db.collection(EXAMS).whereEqualTo("teacherUid", uid)
            .addSnapshotListener { snap, e ->
                if (e != null) Log.w(TAG, "Teaching exams listener: ${e.message}")
                // Each exam arrives with its parsed questions, so every snapshot re-parses the
                // full question arrays of all the teacher's exams.
                if (snap != null) onUpdate(snap.documents.map { parseExam(it) })
            }

    /** Learning view: exams for a single class (students query their own classes). */
    fun listenToClassExams(
        classId: String,
        onUpdate: (List<Pair<ClassExam, List<QuizQuestion>>>) -> Unit
    ): ListenerRegistration =
        db.collection(EXAMS).whereEqualTo("classId", classId)
            .addSnapshotListener { snap, e ->
                if (e != null) Log.w(TAG, "Class exams listener: ${e.message}")
                // Same shape as the teaching exam list, but filtered by class instead of by
                // teacher.
                if (snap != null) onUpdate(snap.documents.map { parseExam(it) })
            }

    /** Watches a student's own submission for an exam. */
    fun listenToOwnSubmission(
        examId: String,
        uid: String,
        onUpdate: (ExamResult?) -> Unit
    ): ListenerRegistration =
        db.collection(SUBMISSIONS).document("${examId}_$uid")
            .addSnapshotListener { snap, e ->
                if (e != null) Log.w(TAG, "Own submission listener: ${e.message}")
                // The document id examId_uid means at most one submission per exam and user is
                // read; a missing document or an error both emit null.
                onUpdate(if (snap == null || !snap.exists()) null else snap.toExamResult())
            }

    /** Live scoresheet for an exam (teacher view). */
    fun listenToExamSubmissions(
        examId: String,
        onUpdate: (List<ExamResult>) -> Unit
    ): ListenerRegistration? {
        // With no signed-in user no listener is attached and null is returned, so callers must
        // handle a null registration.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return null
        return db.collection(SUBMISSIONS)
            .whereEqualTo("examId", examId)
            .whereEqualTo("teacherUid", uid)
            .addSnapshotListener { snap, e ->
                if (e != null) Log.w(TAG, "Scoresheet listener: ${e.message}")
                if (snap != null) onUpdate(snap.documents.map { it.toExamResult() })
            }
    }

    /** One-shot fetch of submissions for an exam. */
    suspend fun fetchExamSubmissions(examId: String, teacherUid: String): List<ExamResult> =
        withContext(Dispatchers.IO) {
            // The query filters on both examId and teacherUid, matching the live scoresheet
            // listener.
            try {
                val snap = db.collection(SUBMISSIONS)
                    .whereEqualTo("examId", examId)
                    .whereEqualTo("teacherUid", teacherUid)
                    .get().await()
                snap.documents.map { it.toExamResult() }
            } catch (e: Exception) {
                Log.w(TAG, "Fetch scoresheet error: ${e.message}")
                // Any failure yields an empty list, which looks the same to callers as an exam
                // with no submissions.
                emptyList()
            }
        }

    /** Fetch a single exam + its questions by id. */
    suspend fun fetchExam(examId: String): Pair<ClassExam, List<QuizQuestion>>? =
        withContext(Dispatchers.IO) {
            try {
                val doc = db.collection(EXAMS).document(examId).get().await()
                // A missing document and a failed read both return null.
                if (doc.exists()) parseExam(doc) else null
            } catch (e: Exception) {
                Log.w(TAG, "Fetch exam error: ${e.message}")
                null
            }
        }

    /** Live open/closed state of an exam (takers). */
    fun listenToExamStatus(examId: String, onStatusChanged: (Boolean) -> Unit): ListenerRegistration? =
        try {
            // The try only covers attaching the listener; later errors and missing documents are
            // silently skipped, so the callback fires only for an existing exam.
            db.collection(EXAMS).document(examId).addSnapshotListener { snap, e ->
                if (e == null && snap != null && snap.exists()) {
                    onStatusChanged(snap.getBoolean("isOpen") == true)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "listenToExamStatus error: ${e.message}")
            null
        }

    // ─────────────────────────────────────────────────────────────────────────
    // SCORING — fixed-scale, no decimal-letter mapping
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Encodes student answers as a fixed-length string (one char per question in
     * OPTION_LETTERS scale). Unanswered questions use '-'. This guarantees
     * predictable alignment for scoring on deserialization.
     */
    fun encodeAnswers(answers: Map<Int, String>, questionCount: Int): String =
        buildString {
            // The output length always equals questionCount, and keys at or beyond it are ignored.
            // Example: answers {0:"b", 2:"AB", 3:"G"} with count 4 gives "B---": "b" is
            // uppercased, index 1 is missing, "AB" is too long and "G" is outside OPTION_LETTERS.
            for (i in 0 until questionCount) {
                val a = answers[i]?.trim()?.uppercase().orEmpty()
                append(if (a.length == 1 && a[0] in OPTION_LETTERS) a[0] else '-')
            }
        }

    /** Returns (correct, total) comparing an encoded answer string to the answer key. */
    fun grade(answers: String, key: String): Pair<Int, Int> {
        // Walks the key, not the answers, so total is always key.length; positions that are '-' or
        // beyond the answer string earn nothing. Example: answers "AB-D" against key "ABCE" gives
        // (2, 4). The comparison is case-sensitive, which is why encodeAnswers uppercases its
        // input.
        var correct = 0
        for (i in key.indices) {
            val answeredChar = if (i < answers.length && answers[i] != '-') answers[i] else continue
            if (answeredChar == key[i]) correct++
        }
        return correct to key.length
    }

    /** Raw numerical percentage score, rounded to two decimal places. */
    fun scorePercentage(correct: Int, total: Int): Double =
        if (total > 0) Math.round((correct * 10000.0) / total) / 100.0 else 0.0

    // ─────────────────────────────────────────────────────────────────────────
    // COMPACT ANSWER SCORECARD + QR CODEC
    //   token = "PQX3:" + base64url(json({e,u,n,a,i,t}))
    //   No zlib/deflater layer — a single plain base64url string.
    // ─────────────────────────────────────────────────────────────────────────

    /** Generates a compact `PQX3:` answer-scorecard token. */
    fun generateAnswerScorecardToken(
        examId: String,
        uid: String,
        displayName: String,
        answers: String,
        focusLossInfractions: Int,
        completedAt: Long
    ): String {
        // Single-letter keys keep the token short, and displayName is cut to its first 60
        // characters to bound the token length.
        val json = JSONObject()
            .put("e", examId)
            .put("u", uid)
            .put("n", displayName.take(60))
            .put("a", answers)
            .put("i", focusLossInfractions)
            .put("t", completedAt)
        // URL-safe, unpadded and unwrapped output has no '=' and no line breaks, so the token is
        // one line; parseAnswerScorecardToken decodes with the same flags.
        return QR_PREFIX + Base64.encodeToString(
            json.toString().toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
    }

    /** A scanned score-card QR: everything needed to import a submission offline. */
    data class ScannedScorecard(
        val examId: String,
        val uid: String,
        val displayName: String,
        val answers: String,
        val focusLossInfractions: Int,
        val completedAt: Long
    )

    /** Parses a compact `PQX3:` answer-scorecard token. */
    fun parseAnswerScorecardToken(token: String): ScannedScorecard? {
        return try {
            // Removes every space and line break, not just those at the ends, so a token split
            // across lines by a scanner or a paste still decodes.
            val clean = token.trim().replace("\r", "").replace("\n", "").replace(" ", "")
            // Text without the prefix is rejected before any base64 or JSON work.
            if (!clean.startsWith(QR_PREFIX)) return null
            val raw = Base64.decode(
                clean.removePrefix(QR_PREFIX),
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
            val obj = JSONObject(String(raw, Charsets.UTF_8))
            val examId = obj.optString("e", "")
            val uid = obj.optString("u", "")
            val answers = obj.optString("a", "")
            // Only examId and uid are required. The answers string is checked character by
            // character but its length is not compared with any exam here, and an empty string
            // passes the check.
            if (examId.isBlank() || uid.isBlank()) return null
            if (!answers.all { it == '-' || it in OPTION_LETTERS }) return null
            // A missing name becomes "Student", missing infractions become 0, and a missing
            // timestamp becomes the moment of parsing.
            ScannedScorecard(
                examId = examId,
                uid = uid,
                displayName = obj.optString("n", "Student"),
                answers = answers,
                focusLossInfractions = obj.optInt("i", 0),
                completedAt = obj.optLong("t", System.currentTimeMillis())
            )
        } catch (e: Exception) {
            // Bad base64 and bad JSON both land here and return null, the same result as a missing
            // prefix.
            Log.w(TAG, "Unreadable scorecard token: ${e.message}")
            null
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // QR GENERATION (via ZXing)
    // ─────────────────────────────────────────────────────────────────────────

    /** Renders a score-card token as a QR bitmap the student can show the teacher. */
    fun generateBarcodeBitmap(content: String, sizePx: Int = 512): android.graphics.Bitmap {
        return try {
            // UTF-8 keeps non-ASCII names intact, level M sets the error-correction strength, and
            // the margin is 2 modules of quiet zone.
            val hints = HashMap<com.google.zxing.EncodeHintType, Any>().apply {
                put(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8")
                put(com.google.zxing.EncodeHintType.ERROR_CORRECTION, com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M)
                put(com.google.zxing.EncodeHintType.MARGIN, 2)
            }
            val writer = com.google.zxing.qrcode.QRCodeWriter()
            val bitMatrix = writer.encode(
                content,
                com.google.zxing.BarcodeFormat.QR_CODE,
                sizePx, sizePx, hints
            )
            // The matrix dimensions are used instead of sizePx because the encoder can return a
            // larger matrix when the code needs more modules than the requested size.
            val w = bitMatrix.width
            val h = bitMatrix.height
            // Pixels are laid out row by row, so row y starts at offset y * w; set bits become
            // black and all others white.
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                val off = y * w
                for (x in 0 until w) {
                    pixels[off + x] = if (bitMatrix.get(x, y)) android.graphics.Color.BLACK
                    else android.graphics.Color.WHITE
                }
            }
            val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
            bmp.setPixels(pixels, 0, w, 0, 0, w, h)
            bmp
        } catch (e: Exception) {
            Log.e(TAG, "Error generating QR code bitmap: ${e.localizedMessage}", e)
            // On failure a bitmap of the requested size is still returned; it is newly created and
            // never drawn on.
            android.graphics.Bitmap.createBitmap(sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // QR DECODING (via ZXing)
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Loads a bitmap from a Uri for QR scanning — purely local to this device.
     * Down-samples large camera/gallery shots so they decode fast without losing
     * the resolution needed to resolve the QR modules.
     */
    fun loadBitmapForScan(context: android.content.Context, uri: android.net.Uri, maxSide: Int = 2000): android.graphics.Bitmap? {
        return try {
            // The first pass reads only the image dimensions into bounds, allocating no pixel
            // memory.
            val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use {
                android.graphics.BitmapFactory.decodeStream(it, null, bounds)
            }
            var sample = 1
            // Doubles the sample size while halving again still leaves the longest side at or
            // above maxSide. Example: 6000 px with maxSide 2000 stops at sample 2, about 3000 px.
            // If the bounds could not be read, largest is negative and sample stays 1.
            val largest = maxOf(bounds.outWidth, bounds.outHeight)
            while (largest / (sample * 2) >= maxSide) sample *= 2

            val opts = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
            // The stream is opened a second time because the bounds pass consumed the first; a
            // null stream gives a null result.
            context.contentResolver.openInputStream(uri)?.use {
                android.graphics.BitmapFactory.decodeStream(it, null, opts)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not load image for scanning: ${e.message}")
            null
        }
    }

    /**
     * Robust multi-pass QR decode. A single strict read often fails on noisy
     * photos, so this rescales the image, then tries progressively more
     * forgiving decodes until one succeeds.
     */
    fun decodeQrBitmap(bitmap: android.graphics.Bitmap): String? {
        // 1) Rescale the source so the longest side is within a decodable range.
        val TARGET_MAX_DIM = 1600
        // Only shrinks: a 4000 x 3000 photo scales by 0.4 to 1600 x 1200, and anything within 1600
        // is used as is.
        val scaled = run {
            val maxDim = maxOf(bitmap.width, bitmap.height)
            if (maxDim > TARGET_MAX_DIM) {
                val scale = TARGET_MAX_DIM.toFloat() / maxDim
                val newW = (bitmap.width * scale).toInt()
                val newH = (bitmap.height * scale).toInt()
                android.graphics.Bitmap.createScaledBitmap(bitmap, newW, newH, true)
            } else {
                bitmap
            }
        }

        val w = scaled.width
        val h = scaled.height
        val pixels = IntArray(w * h)
        // ARGB pixels are copied out so RGBLuminanceSource can turn them into the grayscale values
        // the binarizers work on.
        scaled.getPixels(pixels, 0, w, 0, 0, w, h)

        val source = com.google.zxing.RGBLuminanceSource(w, h, pixels)

        // Ask ZXing to try much harder and to scan only for QR codes (faster).
        val hints = mapOf(
            com.google.zxing.DecodeHintType.TRY_HARDER to true,
            com.google.zxing.DecodeHintType.POSSIBLE_FORMATS to listOf(com.google.zxing.BarcodeFormat.QR_CODE),
            com.google.zxing.DecodeHintType.CHARACTER_SET to "UTF-8"
        )

        // 2) Try several binarization strategies — each is a different chance of
        //    resolving a low-contrast or camera-skewed code.
        val binaries = listOf(
            com.google.zxing.BinaryBitmap(com.google.zxing.common.HybridBinarizer(source)),
            com.google.zxing.BinaryBitmap(com.google.zxing.common.GlobalHistogramBinarizer(source)),
            com.google.zxing.BinaryBitmap(com.google.zxing.common.HybridBinarizer(source.invert()))
        )

        // Passes run in list order: local hybrid thresholding, then a global histogram threshold,
        // then hybrid on the inverted image for light-on-dark codes. The first pass that decodes
        // wins, and each pass uses a new reader.
        for (bb in binaries) {
            try {
                val result = com.google.zxing.MultiFormatReader().decode(bb, hints)
                return result.text
            } catch (e: Exception) {
                // This pass missed — try the next binarization strategy.
            }
        }

        // Reports the dimensions of the bitmap passed in, not the rescaled copy.
        Log.w(TAG, "No QR code found in image (${bitmap.width}x${bitmap.height})")
        return null
    }

    // ─────────────────────────────────────────────────────────────────────────
    // EXAMS-CLOUD RETRY QUEUE
    //   • pending_submissions_<uid>: takers' exam submissions that failed sync
    //   • pending_imports_<teacherUid>: scanned score-cards waiting to be imported
    // ─────────────────────────────────────────────────────────────────────────

    data class PendingSubmission(
        val examId: String,
        val uid: String,
        val displayName: String,
        val answers: String,
        val focusLossInfractions: Int,
        val completedAt: Long
    )

    /**
     * MODE_PRIVATE keeps the queue file readable only by this app.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_RETRY_QUEUE, Context.MODE_PRIVATE)

    /**
     * Unparseable stored JSON is treated as an empty queue, so the next write replaces it.
     */
    private fun readQueue(context: Context, key: String): JSONArray {
        val raw = prefs(context).getString(key, "[]") ?: "[]"
        return try {
            JSONArray(raw)
        } catch (e: Exception) {
            JSONArray()
        }
    }

    private fun writeQueue(context: Context, key: String, array: JSONArray) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs(context).edit().putString(key, array.toString()).apply()
    }

    /**
     * Keys include the user id, so queues of different accounts on one device stay apart.
     */
    private fun submissionsKey(uid: String) = "pending_submissions_$uid"
    private fun importsKey(uid: String) = "pending_imports_$uid"

    /** Queue a failed exam submission (one entry per examId). */
    fun enqueuePendingSubmission(context: Context, item: PendingSubmission) {
        // Re-queuing an exam drops its older entry and appends the new one at the end, so each
        // user keeps at most one pending submission per exam.
        val current = getPendingSubmissions(context, item.uid)
            .filter { it.examId != item.examId } + item
        // The short field names inf and ts must match the names read back in
        // getPendingSubmissions.
        val arr = JSONArray()
        current.forEach {
            arr.put(
                JSONObject()
                    .put("examId", it.examId)
                    .put("uid", it.uid)
                    .put("displayName", it.displayName)
                    .put("answers", it.answers)
                    .put("inf", it.focusLossInfractions)
                    .put("ts", it.completedAt)
            )
        }
        writeQueue(context, submissionsKey(item.uid), arr)
    }

    fun getPendingSubmissions(context: Context, uid: String): List<PendingSubmission> {
        val arr = readQueue(context, submissionsKey(uid))
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Missing fields read back as empty strings and 0 through the opt accessors.
            PendingSubmission(
                examId = o.optString("examId"),
                uid = o.optString("uid"),
                displayName = o.optString("displayName"),
                answers = o.optString("answers"),
                focusLossInfractions = o.optInt("inf"),
                completedAt = o.optLong("ts")
            )
        }
    }

    fun removePendingSubmission(context: Context, uid: String, examId: String) {
        // Removes every entry for the exam and rewrites the queue even when nothing matched.
        val filtered = getPendingSubmissions(context, uid).filter { it.examId != examId }
        val arr = JSONArray()
        filtered.forEach {
            arr.put(
                JSONObject()
                    .put("examId", it.examId)
                    .put("uid", it.uid)
                    .put("displayName", it.displayName)
                    .put("answers", it.answers)
                    .put("inf", it.focusLossInfractions)
                    .put("ts", it.completedAt)
            )
        }
        writeQueue(context, submissionsKey(uid), arr)
    }

    // ── Scanned-card import queue (teacher side) ─────────────────────────────

    data class PendingImport(val source: String, val card: ScannedScorecard)

    fun enqueuePendingImport(context: Context, teacherUid: String, item: PendingImport) {
        /**
         * Deduplicated on the examId and uid pair, so a rescan of the same student's card replaces
         * the earlier one.
         */
        val current = getPendingImports(context, teacherUid)
            .filterNot { it.card.examId == item.card.examId && it.card.uid == item.card.uid } +
            item
        writePendingImports(context, teacherUid, current)
    }

    fun getPendingImports(context: Context, teacherUid: String): List<PendingImport> {
        val arr = readQueue(context, importsKey(teacherUid))
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            PendingImport(
                source = o.optString("source", "QR"),
                card = ScannedScorecard(
                    examId = o.optString("examId"),
                    uid = o.optString("uid"),
                    displayName = o.optString("displayName"),
                    answers = o.optString("answers"),
                    focusLossInfractions = o.optInt("inf"),
                    completedAt = o.optLong("ts")
                )
            )
        }
    }

    fun writePendingImports(context: Context, teacherUid: String, items: List<PendingImport>) {
        // Replaces the whole stored list, so callers can write back a shortened list after
        // importing some cards.
        val arr = JSONArray()
        items.forEach {
            arr.put(
                JSONObject()
                    .put("source", it.source)
                    .put("examId", it.card.examId)
                    .put("uid", it.card.uid)
                    .put("displayName", it.card.displayName)
                    .put("answers", it.card.answers)
                    .put("inf", it.card.focusLossInfractions)
                    .put("ts", it.card.completedAt)
            )
        }
        writeQueue(context, importsKey(teacherUid), arr)
    }
}
