/*
 * Mirrors the signed-in user's taught and enrolled classes and exams from live listeners into
 * StateFlows, publishes teacher exams with their answer keys, hosts or joins exams over a local
 * Wi-Fi hub, and keeps queues of submissions and scorecard imports that could not reach the
 * server. The init block collects a stream built from the auth state, and a change of account
 * resets every cache and attaches new listeners. Those listeners write into the mirror buffers and
 * then call publish, which rebuilds the public flows and the per-exam submission listeners. Answer
 * keys are strings with one letter per question position, kept next to position-indexed question
 * lists, and hub and QR scorecards are graded against them. Failed student submissions and
 * teacher-side scorecard imports are stored per uid through ClassExamSyncEngine and are retried
 * later.
 */
package com.example.ui.coordinator

import android.app.Application
import android.content.Context
import android.util.Log
import com.example.auth.UserAuthState
import com.example.auth.WorkerApiClient
import com.example.auth.WorkerApiException
import com.example.classexam.ClassExam
import com.example.classexam.ClassExamEntity
import com.example.classexam.ClassExamSyncEngine
import com.example.classexam.ClassExamSyncEngine.PendingImport
import com.example.classexam.ClassExamSyncEngine.PendingSubmission
import com.example.classexam.ClassExamSyncEngine.ScannedScorecard
import com.example.classexam.ClassGroup
import com.example.classexam.ClassMember
import com.example.classexam.ExamResult
import com.example.classexam.ExamSessionManager
import com.example.data.QuizDatabase
import com.example.data.QuizQuestion
import com.example.data.QuizRepository
import com.example.data.WorkspaceQuestion
import com.example.sync.DiscoveredSender
import com.example.sync.HubExamConfig
import com.example.sync.HubSubmitOutcome
import com.example.sync.WirelessSyncManager
import com.example.sync.discoverSenders
import com.example.sync.fetchExamInfoFromHub
import com.example.sync.fetchExamQuestionsFromHub
import com.example.sync.submitExamAnswersToHub
import com.google.firebase.firestore.ListenerRegistration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Coordinates signed-in teacher classes and exams, offline Wi-Fi exam hubs (LAN hosting/joining),
 * and the queues of pending submissions and scorecard imports.
 */
class ClassExamCoordinator(
    private val application: Application,
    private val coroutineScope: CoroutineScope,
    internal val repository: QuizRepository,
    internal val database: QuizDatabase,
    val wirelessSyncManager: WirelessSyncManager,
    private val getIdentityCoordinator: () -> IdentitySecurityCoordinator
) {
    /**
     * Resolved through the supplied lambda on every access instead of being held as a field.
     */
    private val identity: IdentitySecurityCoordinator
        get() = getIdentityCoordinator()

    /**
     * Read through the identity coordinator's auth manager on each use, so it always refers to the
     * client that manager currently exposes.
     */
    private val api: WorkerApiClient
        get() = identity.authManager.workerApi

    /**
     * Preferences file that stores the dismissed-exam sets and the uid that last filled the local
     * class cache.
     */
    private val PREFS_CLASS_EXAM = "mbbs_class_exam_prefs"
    /**
     * onAccountChanged compares this stored uid with the incoming one to decide whether the local
     * class tables must be wiped.
     */
    private val KEY_CACHE_OWNER = "class_cache_owner_uid"
    internal val TAG = "ClassExamCoordinator"

    /**
     * Written by publish, and also by joinExamFromWifiHub, which can prepend a hub exam to the
     * list.
     */
    private val _userClasses = MutableStateFlow<List<ClassGroup>>(emptyList())
    val userClasses: StateFlow<List<ClassGroup>> = _userClasses.asStateFlow()
    private val _teacherClasses = MutableStateFlow<List<ClassGroup>>(emptyList())
    val teacherClasses: StateFlow<List<ClassGroup>> = _teacherClasses.asStateFlow()
    private val _classExams = MutableStateFlow<List<ClassExam>>(emptyList())
    val classExams: StateFlow<List<ClassExam>> = _classExams.asStateFlow()
    val isRefreshingTeacherClasses = MutableStateFlow(false)
    val isSyncingCloudExams = MutableStateFlow(false)

    /**
     * These two flows pass the wireless manager's own state straight through, so hosting status
     * cannot drift from the server's actual state.
     */
    val isWifiHubHosting: StateFlow<Boolean> = wirelessSyncManager.serverActive
    val hostingConnectedStudents: StateFlow<Int> = wirelessSyncManager.connectedStudentsCount

    val hostingExam = MutableStateFlow<ClassExam?>(null)
    val hostingIpAddress = MutableStateFlow<String?>(null)
    val isScanningWifiHubs = MutableStateFlow(false)
    val discoveredExamHubs = MutableStateFlow<List<DiscoveredSender>>(emptyList())
    val activeExamHubIp = MutableStateFlow<String?>(null)
    /**
     * Maps an exam id to its questions in position order. Teacher entries carry answer letters;
     * entries from the class-exams listener or from a hub are used as delivered.
     */
    private val _examQuestionsCache = ConcurrentHashMap<String, List<QuizQuestion>>()
    val wifiExamQuestionsCache: Map<String, List<QuizQuestion>> = _examQuestionsCache

    /**
     * Set only in onAccountChanged. A null value means signed out, and most actions then return
     * early or report a sign-in message.
     */
    private var currentUid: String? = null

    // Answer key cache
    private val answerKeys = ConcurrentHashMap<String, String>()
    /**
     * The signed-in user's own results by exam id. They are filled by the own-submission listeners
     * and by successful hub or cloud submissions.
     */
    private val ownResults = ConcurrentHashMap<String, ExamResult>()
    /** Bumped when the server's result for one of them arrives, so screens read them again. */
    val ownResultsVersion = MutableStateFlow(0)
    /**
     * Maps an exam id to a map of student uid to result, built from hub and QR scorecards. Because
     * putIfAbsent is used, the first scorecard recorded for a student is the one that is kept.
     */
    internal val offlineResults = ConcurrentHashMap<String, ConcurrentHashMap<String, ExamResult>>()

    /**
     * Standard-account limits. An admin skips the class and per-class exam counts and gets the
     * larger per-exam question cap.
     */
    val MAX_CLASSES_STANDARD = 3
    val MAX_EXAMS_PER_CLASS_STANDARD = 5
    val MAX_QUESTIONS_PER_EXAM_STANDARD = 200
    val MAX_QUESTIONS_PER_EXAM_ADMIN = 500

    // Data Listener registrations
    private val accountListeners = mutableListOf<ListenerRegistration>()
    /**
     * For each enrolled class id, holds two registrations: one for the class document and one for
     * its exams.
     */
    private val enrolledClassListeners = mutableMapOf<String, List<ListenerRegistration>>()
    /**
     * For each enrolled exam id, holds the listener for the current user's own submission. publish
     * keeps this map in step with the enrolled exams.
     */
    private val ownSubmissionListeners = mutableMapOf<String, ListenerRegistration>()
    /**
     * Serializes flushPendingImports, so that two flushes never read and rewrite the stored import
     * queue at the same time.
     */
    private val pendingImportsMutex = Mutex()

    // Mirrored state buffers
    private var teachingClasses: List<ClassGroup> = emptyList()
    /**
     * Raw buffers written by the listener callbacks. publish combines them into the public flows.
     */
    private var teachingRosters: Map<String, List<ClassMember>> = emptyMap()
    private var teachingExams: List<ClassExam> = emptyList()
    private val enrolledClasses = mutableMapOf<String, ClassGroup>()
    private val enrolledExamsByClass = mutableMapOf<String, List<ClassExam>>()

    /**
     * Taken from the identity coordinator's publisher-admin flag at each read.
     */
    val isClassExamAdmin: Boolean
        get() = identity.isPublisherAdminUnlocked.value

    /**
     * Gives 200 for a standard account and 500 for an admin.
     */
    val maxQuestionsAllowed: Int
        get() = if (isClassExamAdmin) MAX_QUESTIONS_PER_EXAM_ADMIN else MAX_QUESTIONS_PER_EXAM_STANDARD

    /**
     * Order matters here. Old listeners are detached before the buffers are cleared, so callbacks
     * from the previous account cannot write its data back into them.
     */
    internal suspend fun onAccountChanged(uid: String?) {
        detachAllListeners()
        currentUid = uid
        teachingClasses = emptyList()
        teachingRosters = emptyMap()
        teachingExams = emptyList()
        enrolledClasses.clear()
        enrolledExamsByClass.clear()
        ownResults.clear()
        offlineResults.clear()
        answerKeys.clear()
        _examQuestionsCache.clear()
        // Pushes the now-empty state out to screens before any database or listener work starts.
        publish()

        // Clear the local class cache when a different account signs in
        val prefs = application.getSharedPreferences(PREFS_CLASS_EXAM, Context.MODE_PRIVATE)
        // The cache is wiped when the stored owner differs from the incoming uid. For example, if
        // "A" is stored and the user signs out, null differs from "A", so the tables and the saved
        // exam session are cleared and the owner entry is written as null. A failure while
        // clearing the tables is only logged. The session clear and the owner update still happen.
        if (prefs.getString(KEY_CACHE_OWNER, null) != uid) {
            withContext(Dispatchers.IO) {
                try {
                    database.classExamDao().clearAllClassGroups()
                    database.classExamDao().clearAllClassExams()
                    database.classExamDao().clearAllExamResults()
                } catch (e: Exception) {
                    Log.w(TAG, "Could not clear class cache: ${e.message}")
                }
            }
            ExamSessionManager.clearExamSession(application)
            prefs.edit().putString(KEY_CACHE_OWNER, uid).apply()
        }

        // A signed-out user stops here with every cache and flow empty.
        if (uid == null) return

        // Cached teacher exams are loaded first so their answer keys exist when
        // restorePendingImports grades the stored scorecards. Otherwise those scorecards would
        // come back as PENDING.
        loadCachedTeacherExams()
        restorePendingImports(uid)

        // Attach live listeners for this account
        accountListeners += ClassExamSyncEngine.listenToTeachingClasses(uid) { groups ->
            teachingClasses = groups
            publish()
        }
        accountListeners += ClassExamSyncEngine.listenToTeachingRosters(uid) { rosters ->
            teachingRosters = rosters
            publish()
        }
        // The listener delivers exam and question pairs. Only the exams are kept here.
        accountListeners += ClassExamSyncEngine.listenToTeachingExams(uid) { exams ->
            teachingExams = exams.map { it.first }
            publish()
        }
        // Memberships arrive as a set of class ids. syncEnrolledClassListeners attaches or drops
        // the per-class listeners to match that set.
        accountListeners += ClassExamSyncEngine.listenToMemberships(uid) { classIds ->
            syncEnrolledClassListeners(classIds)
        }

        // Retries queued submissions as soon as the account is ready. This call also flushes
        // pending imports.
        retryPendingSubmissions()
    }

    /**
     * Removes every registration in all three groups, so no callback from the previous account
     * fires after this returns.
     */
    private fun detachAllListeners() {
        accountListeners.forEach { it.remove() }
        accountListeners.clear()
        enrolledClassListeners.values.flatten().forEach { it.remove() }
        enrolledClassListeners.clear()
        ownSubmissionListeners.values.forEach { it.remove() }
        ownSubmissionListeners.clear()
    }

    /**
     * Works by comparing key sets. With current {a, b} and incoming {b, c}, class a loses its
     * listeners and mirrored data, c gets two new listeners, and b is left as it is.
     */
    private fun syncEnrolledClassListeners(classIds: Set<String>) {
        // Dead mirrors removed
        for (id in enrolledClassListeners.keys - classIds) {
            enrolledClassListeners.remove(id)?.forEach { it.remove() }
            enrolledClasses.remove(id)
            enrolledExamsByClass.remove(id)
        }
        for (id in classIds - enrolledClassListeners.keys) {
            enrolledClassListeners[id] = listOf(
                ClassExamSyncEngine.listenToClass(id) { group ->
                    if (group != null) enrolledClasses[id] = group else enrolledClasses.remove(id)
                    publish()
                },
                ClassExamSyncEngine.listenToClassExams(id) { exams ->
                    enrolledExamsByClass[id] = exams.map { it.first }
                    // Only non-empty question lists are cached, so an empty delivery does not wipe
                    // questions fetched earlier.
                    exams.forEach { (exam, qs) -> if (qs.isNotEmpty()) _examQuestionsCache[exam.id] = qs }
                    publish()
                }
            )
        }
        // Publishes even when nothing was added, so removed classes disappear from the flows.
        publish()
    }

    /**
     * Rebuilds all three public lists from the buffers. Each taught class gets its roster
     * attached, or an empty list when no roster has arrived yet.
     */
    private fun publish() {
        _teacherClasses.value = teachingClasses
            .map { group -> group.copy(members = (teachingRosters[group.id] ?: emptyList()).sortedWith(ClassMemberDisplayNameComparator())) }
            .sortedWith(ClassGroupCreatedAtDescendingA())
        _userClasses.value = enrolledClasses.values.sortedWith(ClassGroupCreatedAtDescendingB())
        val enrolledExams = enrolledExamsByClass.values.flatten()
        val dismissed = getDismissedCompletedExamIds()
        // distinctBy keeps the first occurrence, so a teaching copy of an exam wins over an
        // enrolled copy with the same id. Dismissed exams are then removed.
        _classExams.value = (teachingExams + enrolledExams)
            .distinctBy { it.id }
            .filter { it.id !in dismissed }
            .sortedWith(ClassExamCreatedAtDescending())

        // The listener bookkeeping below needs a uid. It covers only enrolled exams, not the exams
        // the user teaches.
        val uid = currentUid ?: return
        val enrolledIds = enrolledExams.map { it.id }.toSet()
        // Detaches the own-submission listeners for exams that are no longer enrolled.
        for (id in ownSubmissionListeners.keys - enrolledIds) ownSubmissionListeners.remove(id)?.remove()
        for (id in enrolledIds - ownSubmissionListeners.keys) {
            // When a server result arrives, it is stored, the version is bumped, and any queued
            // submission for that exam is dropped, since the server already has it.
            ownSubmissionListeners[id] = ClassExamSyncEngine.listenToOwnSubmission(id, uid) { result ->
                if (result != null) {
                    ownResults[id] = result
                    ownResultsVersion.value++
                    ClassExamSyncEngine.removePendingSubmission(application, uid, id)
                }
            }
        }
    }

    private fun requireUid(): String? = currentUid

    /**
     * A WorkerApiException's message is shown to the user as it is. Any other exception is
     * reported as a connectivity problem.
     */
    private fun friendlyError(error: Exception): String = when (error) {
        is WorkerApiException -> error.message ?: "Request failed."
        else -> "No internet connection. Please try again when you're online."
    }

    /**
     * Each uid gets its own key. The "signed_out" suffix is used when no uid is set.
     */
    private fun dismissedKey(): String =
        "dismissed_completed_exam_ids_${currentUid ?: "signed_out"}"

    fun getDismissedCompletedExamIds(): Set<String> {
        val prefs = application.getSharedPreferences(PREFS_CLASS_EXAM, Context.MODE_PRIVATE)
        return prefs.getStringSet(dismissedKey(), emptySet()) ?: emptySet()
    }

    /**
     * Builds a new set with + and writes it back, instead of changing the set that the preferences
     * returned.
     */
    private fun addDismissedCompletedExamId(examId: String) {
        val prefs = application.getSharedPreferences(PREFS_CLASS_EXAM, Context.MODE_PRIVATE)
        prefs.edit().putStringSet(dismissedKey(), getDismissedCompletedExamIds() + examId).apply()
    }

    /**
     * Based on the published teacher classes, so it returns false until the teaching listener has
     * delivered.
     */
    fun isTeacherOfClass(classId: String): Boolean = _teacherClasses.value.any { it.id == classId }

    /**
     * For example, a standard account that already teaches 3 classes gets false.
     */
    fun canCreateClassGroup(): Boolean = isClassExamAdmin || _teacherClasses.value.size < MAX_CLASSES_STANDARD

    /**
     * The count comes from the published exam list. That list includes enrolled exams with the
     * same classId and excludes dismissed ones, so a class with 5 visible exams blocks a new one.
     */
    fun canCreateExamForClass(classId: String): Boolean {
        if (isClassExamAdmin) return true
        return _classExams.value.count { it.classId == classId } < MAX_EXAMS_PER_CLASS_STANDARD
    }

    // --- Class management ---

    fun createClassGroup(name: String, course: String, onResult: ((Boolean, String?) -> Unit)? = null) {
        // The sign-in and limit checks run synchronously. The server call and the callback run
        // later in the coroutine.
        if (requireUid() == null) {
            onResult?.invoke(false, "Please sign in with Google to create a class.")
            return
        }
        if (!canCreateClassGroup()) {
            onResult?.invoke(false, "Class limit reached ($MAX_CLASSES_STANDARD/$MAX_CLASSES_STANDARD). Please delete a completed class before creating a new one.")
            return
        }
        coroutineScope.launch {
            try {
                // Nothing is inserted locally. The new class arrives through the teaching
                // listener. A blank display name is sent as "Lecturer".
                api.createClass(name.trim(), course.trim(), identity.getEffectiveDisplayName().ifBlank { "Lecturer" })
                onResult?.invoke(true, null)
            } catch (e: Exception) {
                onResult?.invoke(false, friendlyError(e))
            }
        }
    }

    /** Reports the total member count of the taught classes; the listeners keep the rosters current. */
    fun refreshTeacherClasses(onComplete: ((Int) -> Unit)? = null) {
        onComplete?.invoke(_teacherClasses.value.sumOf { it.members.size })
    }

    /**
     * Returns 0 when the class is not among the taught classes.
     */
    fun refreshSingleClass(classId: String, onComplete: ((Int) -> Unit)? = null) {
        onComplete?.invoke(_teacherClasses.value.firstOrNull { it.id == classId }?.members?.size ?: 0)
    }

    fun joinClassByCode(joinCode: String, callback: (Boolean, String) -> Unit) {
        if (requireUid() == null) {
            callback(false, "Please sign in with Google to join a class.")
            return
        }
        coroutineScope.launch {
            try {
                val response = api.joinClass(joinCode.trim(), identity.getEffectiveDisplayName())
                // Uses the class name from the response, or "the class" when that name is missing
                // or blank.
                val name = response.optJSONObject("class")?.optString("name").orEmpty().ifBlank { "the class" }
                callback(true, "Successfully joined $name!")
            } catch (e: Exception) {
                callback(false, friendlyError(e))
            }
        }
    }

    /**
     * A failure is only logged. The listener reflects the rename once the server has accepted it.
     */
    fun updateClassGroup(classId: String, newName: String, newCourse: String) {
        coroutineScope.launch {
            try {
                api.updateClass(classId, newName.trim(), newCourse.trim())
            } catch (e: Exception) {
                Log.w(TAG, "Rename class failed: ${e.message}")
            }
        }
    }

    /**
     * The local rows are removed only after the server delete succeeds. An exception from the
     * server call skips the local cleanup.
     */
    fun deleteClassGroup(classId: String) {
        coroutineScope.launch {
            try {
                api.deleteClass(classId)
                // Remove the local copy
                withContext(Dispatchers.IO) {
                    database.classExamDao().deleteClassGroup(classId)
                    DeleteExamsOfClassAction(this@ClassExamCoordinator, classId)()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Delete class failed: ${e.message}")
            }
        }
    }

    /**
     * Nothing local is changed here. Removing the class from the mirrors depends on the membership
     * listener.
     */
    fun leaveClass(classId: String) {
        coroutineScope.launch {
            try {
                api.leaveClass(classId)
                // The membership listener picks up the change
            } catch (e: Exception) {
                Log.w(TAG, "Leave class failed: ${e.message}")
            }
        }
    }

    /**
     * The member is removed from the roster through the roster listener, not here.
     */
    fun removeClassMember(classId: String, memberUid: String, onResult: ((Boolean, String?) -> Unit)? = null) {
        coroutineScope.launch {
            try {
                api.removeClassMember(classId, memberUid)
                onResult?.invoke(true, null)
            } catch (e: Exception) {
                onResult?.invoke(false, friendlyError(e))
            }
        }
    }

    /**
     * The count includes exams from every enrolled class, including dismissed ones, because it
     * reads the raw buffer.
     */
    fun syncCloudExamsForEnrolledClasses(onComplete: ((Int) -> Unit)? = null) {
        // Listeners keep the exams in sync; this only reports the current count
        onComplete?.invoke(enrolledExamsByClass.values.sumOf { it.size })
    }

    /**
     * The dismissed id is stored per uid, and publish hides the exam at once. The saved session is
     * cleared only when hasActiveSession reports one for this exam id.
     */
    fun deleteCompletedExamFromDevice(examId: String, onComplete: (() -> Unit)? = null) {
        addDismissedCompletedExamId(examId)
        publish()
        try {
            // Only this exam's saved session is cleared; failures are ignored.
            if (ExamSessionManager.hasActiveSession(application, examId)) ExamSessionManager.clearExamSession(application)
        } catch (e: Exception) {}
        onComplete?.invoke()
    }

    // --- Teacher Exam Publishing ---

    fun createClassExam(
        classId: String,
        title: String,
        durationMinutes: Int,
        poolSource: String,
        targetSubject: String? = null,
        coreMaterialName: String? = null,
        workspaceMaterialName: String? = null,
        totalQuestionsCount: Int = 20,
        isOpen: Boolean = false,
        onResult: ((Boolean, String?) -> Unit)? = null
    ) {
        // The limit is checked before any question generation or network work.
        if (!canCreateExamForClass(classId)) {
            onResult?.invoke(false, "Exam limit reached ($MAX_EXAMS_PER_CLASS_STANDARD/$MAX_EXAMS_PER_CLASS_STANDARD for this class). Please delete an older exam before creating a new one.")
            return
        }
        // For example, a request for 0 questions becomes 1, and a request for 350 becomes 200 on a
        // standard account.
        val limitedCount = totalQuestionsCount.coerceIn(1, maxQuestionsAllowed)
        val draft = ClassExam(
            classId = classId,
            title = title,
            durationMinutes = durationMinutes,
            questionPoolSource = poolSource,
            targetSubject = targetSubject,
            coreMaterialName = coreMaterialName,
            workspaceMaterialName = workspaceMaterialName,
            totalQuestionsCount = limitedCount,
            isOpen = isOpen
        )

        coroutineScope.launch {
            // The draft's pool settings select the local questions. An empty selection ends with a
            // failure message and nothing is uploaded.
            val questions = generateQuestionsFromLocalBanks(draft)
            if (questions.isEmpty()) {
                onResult?.invoke(false, "No single-answer questions are available for this selection. Download or import questions first.")
                return@launch
            }

            // Upload the questions together with their answer letters
            val payload = JSONArray()
            questions.forEach { q ->
                payload.put(
                    JSONObject()
                        .put("question", q.question)
                        .put("optionA", q.optionA)
                        .put("optionB", q.optionB)
                        .put("optionC", q.optionC)
                        .put("optionD", q.optionD)
                        .put("optionE", q.optionE ?: "")
                        .put("optionF", q.optionF ?: "")
                        .put("correctOption", q.correctOption.trim().uppercase())
                        .put("type", q.type)
                        .put("sourceSection", q.sourceSection)
                        .put("materialName", q.materialName)
                )
            }

            try {
                val response = api.createExam(classId, title, durationMinutes, poolSource, isOpen, payload)
                // When the response has no exam id, nothing is cached locally. getTeacherQuestions
                // can later rebuild the full questions from the server.
                val createdId = response.optJSONObject("exam")?.optString("id").orEmpty()
                // Seed local mirror for instructor immediately
                if (createdId.isNotBlank()) {
                    // The cached exam records the number of questions actually generated, which
                    // can be lower than the requested count.
                    cacheTeacherExam(draft.copy(id = createdId, totalQuestionsCount = questions.size), questions)
                }
                onResult?.invoke(true, null)
            } catch (e: Exception) {
                onResult?.invoke(false, friendlyError(e))
            }
        }
    }

    /**
     * The in-memory key and the local rows are removed only after the server delete succeeds.
     */
    fun deleteClassExam(examId: String) {
        coroutineScope.launch {
            try {
                api.deleteExam(examId)
                answerKeys.remove(examId)
                withContext(Dispatchers.IO) {
                    DeleteClassExamAction(this@ClassExamCoordinator, examId)()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Delete exam failed: ${e.message}")
            }
        }
    }

    /**
     * The hosted exam and the hub's open flag change immediately, before and separately from the
     * server call, whose failures are only logged.
     */
    fun toggleClassExamStatus(examId: String, isOpen: Boolean) {
        // Highly responsive local feedback
        if (hostingExam.value?.id == examId) {
            hostingExam.value = hostingExam.value?.copy(isOpen = isOpen)
            wirelessSyncManager.updateHostedExamStatus(isOpen)
        }

        coroutineScope.launch {
            try {
                api.setExamOpen(examId, isOpen)
            } catch (e: Exception) {
                Log.w(TAG, "Open/lock exam failed: ${e.message}")
            }
        }
    }

    // --- Taking Exams Structure ---

    suspend fun getQuestionsForExam(exam: ClassExam): List<QuizQuestion> {
        if (isTeacherOfClass(exam.classId)) {
            return getTeacherQuestions(exam)
        }

        val cached = _examQuestionsCache[exam.id]
        if (!cached.isNullOrEmpty()) return cached

        val fetched = ClassExamSyncEngine.fetchExam(exam.id)?.second ?: emptyList()
        // Only non-empty fetches are cached, so an empty result is fetched again on the next call.
        if (fetched.isNotEmpty()) {
            _examQuestionsCache[exam.id] = fetched
        }
        return fetched
    }

    /**
     * Returns questions with answers attached, or the public questions when no key can be found.
     */
    private suspend fun getTeacherQuestions(exam: ClassExam): List<QuizQuestion> {
        val key = answerKeys[exam.id]
        val cached = _examQuestionsCache[exam.id]
        // The fast path needs a key plus cached questions whose first entry carries an answer
        // letter. Student-side cache entries therefore do not satisfy it.
        if (cached != null && key != null && cached.isNotEmpty() && cached.first().correctOption.isNotBlank()) {
            return cached
        }

        val publicQuestions = ClassExamSyncEngine.fetchExam(exam.id)?.second ?: emptyList()

        // A missing in-memory key is fetched from the server. Each answer contributes its first
        // character, so ["B","C"] becomes "BC". A fetch failure leaves the key null.
        val answerString = key ?: try {
            val answers = api.fetchExamKey(exam.id).optJSONArray("answers") ?: JSONArray()
            (0 until answers.length()).joinToString("") { i -> answers.optString(i, "-").take(1) }
        } catch (e: Exception) {
            Log.w(TAG, "Could not fetch answer key: ${e.message}")
            null
        }

        // Without a key or without questions, the public questions are returned unchanged and
        // nothing is cached.
        if (answerString.isNullOrEmpty() || publicQuestions.isEmpty()) return publicQuestions

        // Letters are matched by position. A question beyond the end of the key gets an empty
        // answer.
        val full = publicQuestions.mapIndexed { index, question ->
            val correctOpt = (answerString.getOrNull(index) ?: "").toString()
            question.copy(correctOption = correctOpt, answer = correctOpt)
        }
        cacheTeacherExam(exam, full)
        return full
    }

    /**
     * Question ids are renumbered to positions 0 to n-1 so they line up with the key letters.
     * Blank answers become "-", so answers "b ", "" and "C" give the key "B-C". A database failure
     * is logged, and the in-memory caches are kept.
     */
    private suspend fun cacheTeacherExam(exam: ClassExam, fullQuestions: List<QuizQuestion>) {
        val positional = fullQuestions.mapIndexed { index, q -> q.copy(id = index) }
        answerKeys[exam.id] = positional.joinToString("") { q ->
            val opt = q.correctOption.trim().uppercase().take(1)
            if (opt.isEmpty()) "-" else opt
        }
        _examQuestionsCache[exam.id] = positional
        withContext(Dispatchers.IO) {
            try {
                database.classExamDao().insertClassExam(
                    ClassExamEntity.fromModel(exam, ClassExamEntity.serializeQuestions(positional))
                )
            } catch (e: Exception) {
                Log.w(TAG, "Cache teacher exam failed: ${e.message}")
            }
        }
    }

    /**
     * A database failure is treated as an empty cache. Only entities whose every question has an
     * answer letter are loaded, since student copies lack them.
     */
    private suspend fun loadCachedTeacherExams() {
        val cachedExams = withContext(Dispatchers.IO) {
            try {
                database.classExamDao().getAllClassExams()
            } catch (e: Exception) {
                emptyList<ClassExamEntity>()
            }
        }
        cachedExams.forEach { entity ->
            val questions = entity.parseQuestions()
            // Ignore student redacted representations
            if (questions.isNotEmpty() && questions.all { it.correctOption.isNotBlank() }) {
                _examQuestionsCache[entity.id] = questions
                answerKeys[entity.id] = questions.joinToString("") { q ->
                    q.correctOption.trim().uppercase().take(1)
                }
            }
        }
    }

    /**
     * True when [question] has a single A–F answer letter and the question text, the chosen
     * option and options A and B are all non-blank.
     */
    internal fun isSingleAnswer(question: QuizQuestion): Boolean {
        val correct = question.correctOption.trim().uppercase()
        // " b" passes as "B", while "AB" fails on length. After this check, the else branch can
        // only mean F.
        if (correct.length != 1 || correct[0] !in "ABCDEF") return false
        val correctText = when (correct) {
            "A" -> question.optionA
            "B" -> question.optionB
            "C" -> question.optionC
            "D" -> question.optionD
            "E" -> question.optionE
            else -> question.optionF
        }
        return question.question.isNotBlank() &&
            !correctText.isNullOrBlank() &&
            question.optionA.isNotBlank() &&
            question.optionB.isNotBlank()
    }

    /**
     * Copies a workspace question into a quiz question, field for field.
     */
    internal fun WorkspaceQuestion.toQuizQuestion() = QuizQuestion(
        id = id,
        materialName = materialName,
        type = type,
        sourceSection = sourceSection,
        question = question,
        optionA = optionA,
        optionB = optionB,
        optionC = optionC,
        optionD = optionD,
        optionE = optionE,
        optionF = optionF,
        correctOption = correctOption,
        answer = answer,
        explanation = explanation
    )

    // --- Wi-Fi Hub Protocol Lifecycle ---

    fun startLocalExamHub(exam: ClassExam) {
        // getTeacherQuestions runs first so the key is filled in. Hosting state is set only after
        // both the questions and the key are present.
        coroutineScope.launch {
            val questions = getTeacherQuestions(exam)
            val key = answerKeys[exam.id]
            if (questions.isEmpty() || key.isNullOrEmpty()) {
                Log.w(TAG, "Cannot host exam ${exam.id}: questions or answer key unavailable")
                return@launch
            }
            hostingExam.value = exam
            // Falls back to a fixed address when the local IP lookup returns null.
            hostingIpAddress.value = WirelessSyncManager.getLocalIpAddress(application) ?: "192.168.43.1"
            val config = HubExamConfig(
                exam = exam,
                // Students get the questions without answers or explanations
                publicQuestions = questions.map { it.copy(correctOption = "", answer = "", explanation = "") },
                answerKey = key,
                roster = (_teacherClasses.value.firstOrNull { it.id == exam.classId }?.members ?: emptyList())
                    .associate { it.userId to it.displayName }
            )
            // Each scorecard the hub receives is recorded with the source "HUB".
            wirelessSyncManager.startExamHub(config) { card ->
                recordOfflineResult("HUB", card)
            }
        }
    }

    /**
     * After hosting stops, the scorecards collected as imports are pushed to the server.
     */
    fun stopLocalExamHub() {
        wirelessSyncManager.stopServer()
        hostingExam.value = null
        hostingIpAddress.value = null
        flushPendingImports()
    }

    /**
     * Without a local IP address, the list is cleared and no scan starts.
     */
    fun scanForWifiExamHubs() {
        val localIp = WirelessSyncManager.getLocalIpAddress(application)
        if (localIp.isNullOrBlank()) {
            discoveredExamHubs.value = emptyList()
            return
        }
        coroutineScope.launch {
            isScanningWifiHubs.value = true
            try {
                val found = discoverSenders(localIp)
                // Only hubs marked as exam servers are kept. A failed scan leaves the previous
                // list in place, and finally always clears the scanning flag.
                discoveredExamHubs.value = found.filter { it.isExamServer }
            } catch (e: Exception) {
                Log.w(TAG, "Scan Wi-Fi hubs error: ${e.localizedMessage}")
            } finally {
                isScanningWifiHubs.value = false
            }
        }
    }

    fun joinExamFromWifiHub(hubIp: String, onExamReady: (ClassExam) -> Unit, onError: (String) -> Unit) {
        val uid = requireUid() ?: run {
            onError("Please sign in with Google before joining an exam.")
            return
        }

        coroutineScope.launch {
            // A null info skips the lock check, then fails the success test below with the
            // connection message.
            val info = fetchExamInfoFromHub(hubIp)
            if (info != null && !info.isOpen) {
                onError("This exam is currently locked by the instructor. Please ask your instructor to unlock it before starting.")
                return@launch
            }

            // Questions are requested with the student's uid.
            val questions = fetchExamQuestionsFromHub(hubIp, uid)
            if (info != null && !questions.isNullOrEmpty()) {
                _examQuestionsCache[info.id] = questions
                // Add temporary client-side session visibility
                if (_classExams.value.none { it.id == info.id }) {
                    // This entry lasts only until the next publish call, which rebuilds the list
                    // from the listener buffers.
                    _classExams.value = listOf(info) + _classExams.value
                }
                // Setting this flag routes submitClassExam to this hub first.
                activeExamHubIp.value = hubIp
                onExamReady(info)
            } else {
                onError("Unable to load exam from Hub at $hubIp. Please verify you are connected to the same Wi-Fi network.")
            }
        }
    }

    // --- Offline Scorecard Imports ---

    private fun recordOfflineResult(source: String, card: ScannedScorecard): ExamResult? {
        val teacherUid = requireUid() ?: return null
        val key = answerKeys[card.examId]
        val result = if (key != null) {
            val (correct, total) = ClassExamSyncEngine.grade(card.answers, key)
            ExamResult(
                examId = card.examId,
                userId = card.uid,
                displayName = card.displayName,
                totalQuestions = total,
                correctAnswers = correct,
                scorePercentage = ClassExamSyncEngine.scorePercentage(correct, total),
                focusLossInfractions = card.focusLossInfractions,
                completedAt = card.completedAt,
                answers = card.answers,
                source = source
            )
        } else {
            ExamResult(
                examId = card.examId,
                userId = card.uid,
                displayName = card.displayName,
                focusLossInfractions = card.focusLossInfractions,
                completedAt = card.completedAt,
                answers = card.answers,
                source = "PENDING"
            )
        }
        offlineResults.getOrPut(card.examId) { ConcurrentHashMap() }
            .putIfAbsent(card.uid, result)

        // The card is queued for import even when an earlier card for the same student already
        // occupies the in-memory slot.
        ClassExamSyncEngine.enqueuePendingImport(application, teacherUid, PendingImport(source, card))
        return result
    }

    /**
     * Rebuilds offlineResults from the stored import queue without queueing anything again. Cards
     * for exams without a loaded key come back as PENDING.
     */
    private fun restorePendingImports(teacherUid: String) {
        ClassExamSyncEngine.getPendingImports(application, teacherUid).forEach { pending ->
            val card = pending.card
            val key = answerKeys[card.examId]
            val result = if (key != null) {
                val (correct, total) = ClassExamSyncEngine.grade(card.answers, key)
                ExamResult(
                    card.examId,
                    card.uid,
                    card.displayName,
                    "",
                    correctAnswers = correct,
                    totalQuestions = total,
                    scorePercentage = ClassExamSyncEngine.scorePercentage(correct, total),
                    focusLossInfractions = card.focusLossInfractions,
                    completedAt = card.completedAt,
                    answers = card.answers,
                    source = pending.source
                )
            } else {
                ExamResult(
                    examId = card.examId,
                    userId = card.uid,
                    displayName = card.displayName,
                    focusLossInfractions = card.focusLossInfractions,
                    completedAt = card.completedAt,
                    answers = card.answers,
                    source = "PENDING"
                )
            }
            offlineResults.getOrPut(card.examId) { ConcurrentHashMap() }
                .putIfAbsent(card.uid, result)
        }
    }

    fun recordScorecardFromQrToken(token: String): Pair<Boolean, String> {
        val card = ClassExamSyncEngine.parseAnswerScorecardToken(token)
            ?: return false to "This QR code is not a Precious exam scorecard."
        // The exam must be in the published list and belong to a taught class. Otherwise the
        // scorecard is refused.
        val boundExam = _classExams.value.find { it.id == card.examId }
        if (boundExam != null && isTeacherOfClass(boundExam.classId)) {
            val result = recordOfflineResult("QR", card) ?: return false to "Please sign in to record scorecards."
            // The import is attempted right away. If it fails, the card stays queued.
            flushPendingImports()
            return if (result.isGraded) {
                // The percentage is truncated, so 89.9 is shown as 89%.
                true to "Recorded scorecard for ${result.displayName}: ${result.correctAnswers}/${result.totalQuestions} (${result.scorePercentage.toInt()}%)"
            } else true to "Saved scorecard for ${result.displayName}. It will be graded when you're online."
        }
        return false to "This scorecard belongs to an exam you don't teach."
    }

    // --- Grading Leaderboard ---

    fun fetchExamResults(examId: String, callback: (List<ExamResult>) -> Unit) {
        // When signed out, the callback gets an empty list at once and no coroutine is launched.
        val uid = requireUid() ?: run { callback(emptyList()) ; return }
        coroutineScope.launch { FetchExamResultsAction(examId, uid, this@ClassExamCoordinator, callback)() }
    }

    /**
     * Returns a snapshot list taken from the live map.
     */
    fun getOfflineResults(examId: String): List<ExamResult> = offlineResults[examId]?.values?.toList() ?: emptyList()

    fun hasUserSubmittedExam(examId: String): Boolean = getUserExamResult(examId) != null

    /**
     * A server or hub result wins. Otherwise a queued submission is shown as an ungraded PENDING
     * result. With neither, the function returns null.
     */
    fun getUserExamResult(examId: String): ExamResult? {
        ownResults[examId]?.let { return it }
        val uid = requireUid() ?: return null
        val pending = ClassExamSyncEngine.getPendingSubmissions(application, uid).find { it.examId == examId } ?: return null
        return ExamResult(
            examId = examId,
            userId = uid,
            displayName = pending.displayName,
            focusLossInfractions = pending.focusLossInfractions,
            completedAt = pending.completedAt,
            answers = pending.answers,
            source = "PENDING"
        )
    }

    /**
     * Builds a scorecard token from the queued submission, or returns null when nothing is queued
     * for this exam.
     */
    fun getPendingScorecardToken(examId: String): String? {
        val uid = requireUid() ?: return null
        val pending = ClassExamSyncEngine.getPendingSubmissions(application, uid).find { it.examId == examId } ?: return null
        return ClassExamSyncEngine.generateAnswerScorecardToken(
            examId,
            uid,
            pending.displayName,
            pending.answers,
            pending.focusLossInfractions,
            pending.completedAt
        )
    }

    fun submitClassExam(
        exam: ClassExam,
        answers: Map<Int, String>,
        questionCount: Int,
        infractions: Int = 0,
        preferredIdentity: String? = null,
        onResult: (ExamSubmitOutcome) -> Unit
    ) {
        val uid = requireUid() ?: run {
            onResult(ExamSubmitOutcome.Rejected("Please sign in with Google to submit your exam."))
            return
        }
        val displayName = identity.getEffectiveDisplayName(preferredIdentity)
        // Answers are encoded against questionCount, and the completion time is fixed before any
        // network attempt, so the hub, the cloud and the queue all carry the same timestamp.
        val encodedAnswers = ClassExamSyncEngine.encodeAnswers(answers, questionCount)
        val completedAt = System.currentTimeMillis()

        coroutineScope.launch {
            val hubIp = activeExamHubIp.value
            // When a hub is active, its outcome decides the result. A graded or rejected reply
            // ends here, and only an unreachable hub continues to the cloud.
            if (!hubIp.isNullOrBlank()) {
                when (
                    val hubOutcome = submitExamAnswersToHub(
                        hubIp = hubIp,
                        examId = exam.id,
                        uid = uid,
                        displayName = displayName,
                        answers = encodedAnswers,
                        focusLossInfractions = infractions,
                        completedAt = completedAt,
                    )
                ) {
                    is HubSubmitOutcome.Graded -> {
                        val result = ExamResult(
                            exam.id,
                            uid,
                            displayName,
                            "",
                            totalQuestions = hubOutcome.total,
                            correctAnswers = hubOutcome.correct,
                            scorePercentage = hubOutcome.scorePercentage,
                            focusLossInfractions = infractions,
                            completedAt = completedAt,
                            answers = encodedAnswers,
                            source = "HUB",
                        )
                        // A hub grade is stored locally only. No pending entry is created for it.
                        ownResults[exam.id] = result
                        onResult(ExamSubmitOutcome.Graded(result, hubOutcome.alreadySubmitted))
                        return@launch
                    }
                    is HubSubmitOutcome.Rejected -> {
                        onResult(ExamSubmitOutcome.Rejected(hubOutcome.message))
                        return@launch
                    }
                    HubSubmitOutcome.Unreachable -> { /* fall through to cloud sync */ }
                }
            }

            try {
                val response = api.submitExam(
                    examId = exam.id,
                    answers = encodedAnswers,
                    focusLossInfractions = infractions,
                    completedAt = completedAt,
                    displayName = displayName,
                )
                // A missing result object gives zero counts. completedAt prefers the server's
                // value.
                val result = response.optJSONObject("result") ?: JSONObject()
                val graded = ExamResult(
                    examId = exam.id,
                    userId = uid,
                    displayName = displayName,
                    correctAnswers = result.optInt("correct"),
                    totalQuestions = result.optInt("total"),
                    scorePercentage = result.optDouble("scorePercentage", 0.0),
                    focusLossInfractions = infractions,
                    completedAt = result.optLong("completedAt", completedAt),
                    answers = encodedAnswers,
                    source = "ONLINE"
                )
                ownResults[exam.id] = graded
                onResult(ExamSubmitOutcome.Graded(graded, response.optBoolean("alreadySubmitted", false)))
            } catch (e: WorkerApiException) {
                onResult(ExamSubmitOutcome.Rejected(e.message ?: "Submission was refused."))
            } catch (e: Exception) {
                ClassExamSyncEngine.enqueuePendingSubmission(
                    application,
                    PendingSubmission(
                        examId = exam.id,
                        uid = uid,
                        displayName = displayName,
                        answers = encodedAnswers,
                        focusLossInfractions = infractions,
                        completedAt = completedAt
                    )
                )
                onResult(ExamSubmitOutcome.Queued(
                    ClassExamSyncEngine.generateAnswerScorecardToken(exam.id, uid, displayName, encodedAnswers, infractions, completedAt)
                ))
            }
        }
    }

    /**
     * Sends the queued submissions one at a time. A success or a 4xx response removes the entry,
     * and any non-API exception stops the loop and leaves the remaining entries queued.
     */
    fun retryPendingSubmissions() {
        val uid = requireUid() ?: return
        coroutineScope.launch {
            for (pending in ClassExamSyncEngine.getPendingSubmissions(application, uid)) {
                try {
                    api.submitExam(
                        examId = pending.examId,
                        answers = pending.answers,
                        focusLossInfractions = pending.focusLossInfractions,
                        completedAt = pending.completedAt,
                        displayName = pending.displayName,
                    )
                    ClassExamSyncEngine.removePendingSubmission(application, uid, pending.examId)
                } catch (e: WorkerApiException) {
                    // A 4xx rejection is dropped instead of retried.
                    if (e.httpStatus in 400..499) {
                        ClassExamSyncEngine.removePendingSubmission(application, uid, pending.examId)
                    }
                } catch (e: Exception) {
                    return@launch
                }
            }
        }
        // Runs immediately, without waiting for the launched retry loop.
        flushPendingImports()
    }

    /**
     * Sends the queued imports in groups keyed by exam and source. With the groups (e1, QR), (e1,
     * HUB) and (e2, QR), a network failure on the second group removes only the first and keeps
     * the other two queued.
     */
    private fun flushPendingImports() {
        val teacherUid = requireUid() ?: return
        coroutineScope.launch { pendingImportsMutex.withLock {
            val pending = ClassExamSyncEngine.getPendingImports(application, teacherUid)
            // An empty queue releases the lock without writing anything.
            if (pending.isEmpty()) return@launch

            val failed = pending.toMutableList()
            // Submit as groups
            val groups = pending.groupBy { it.card.examId to it.source }
            for ((key, items) in groups) {
                val (examId, source) = key
                val array = JSONArray()
                items.forEach { item ->
                    array.put(
                        JSONObject()
                            .put("uid", item.card.uid)
                            .put("displayName", item.card.displayName)
                            .put("answers", item.card.answers)
                            .put("focusLossInfractions", item.card.focusLossInfractions)
                            .put("completedAt", item.card.completedAt)
                    )
                }
                try {
                    api.importSubmissions(examId, source, array)
                    failed.removeAll(items)
                } catch (e: WorkerApiException) {
                    // A 4xx rejection is dropped instead of retried.
                    if (e.httpStatus in 400..499) {
                        failed.removeAll(items)
                    }
                } catch (e: Exception) {
                    break // stop on other failures and keep the rest queued
                }
            }
            // Items sent or dropped are removed from the current queue; anything queued meanwhile
            // is kept.
            val sent = pending.filterNot { it in failed }
            // The queue is read again inside the lock, and only the items sent or dropped are
            // removed, so imports queued during the network calls survive.
            ClassExamSyncEngine.writePendingImports(
                application,
                teacherUid,
                ClassExamSyncEngine.getPendingImports(application, teacherUid).filterNot { it in sent }
            )
        } }
    }

    /**
     * Only graded results get rows. With n graded rows, the row at index i has a percentile of
     * (n-1-i)/(n-1)*100, truncated. For n=4, index 1 gives 66. A single row gets 100.
     */
    fun exportScoresheetCsv(examTitle: String, results: List<ExamResult>): String = buildString {
        append("Rank,Student Name,Source,Total Questions,Correct Answers,Score (%),Percentile,App-Switch Infractions\n")
        val graded = results.filter { it.isGraded }.sortedWith(ScorePercentageDescendingComparator())
        graded.forEachIndexed { index, result ->
            val percentile = if (graded.size > 1) ((graded.size - 1 - index).toDouble() / (graded.size - 1) * 100.0) else 100.0
            // Keep spreadsheet apps from treating a name as a formula
            val safeName = result.displayName.let { if (it.isNotEmpty() && it[0] in "=+-@") "'$it" else it }
            append(
                "${index + 1}," +
                    "\"${safeName.replace("\"", "\"\"")}\"," +
                    "${result.source}," +
                    "${result.totalQuestions}," +
                    "${result.correctAnswers}," +
                    "${result.scorePercentage}," +
                    "${percentile.toInt()}," +
                    "${result.focusLossInfractions}\n"
            )
        }
    }

    /**
     * Forwards each emitted uid to the given coordinator's onAccountChanged.
     */
    private inner class ClassExamAuthCollector(
        private val coordinator: ClassExamCoordinator,
    ) : kotlinx.coroutines.flow.FlowCollector<String?> {
        override suspend fun emit(uid: String?) {
            coordinator.onAccountChanged(uid)
        }
    }

    /**
     * Collects a flow built from the auth manager's auth state. Only changes in the emitted value
     * reach the collector, so repeating the same uid does not reset the caches.
     */
    init {
        coroutineScope.launch {
            MappedUserIdFlow(identity.authManager.authState)
                .distinctUntilChanged()
                .collect(AccountChangeCollector(this@ClassExamCoordinator))
        }
    }

}
