package com.example.ui.coordinator

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.classexam.ExamResultEntity
import com.example.classexam.ExamSessionManager
import com.example.data.QuizDatabase
import com.example.data.QuizRepository
import com.example.stubs.StandIns
import com.example.sync.WirelessSyncManager
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClassExamCoordinatorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val hosts = StandIns(File(app.filesDir, "catalog")).start(app)
    private val db = Room.inMemoryDatabaseBuilder(app, QuizDatabase::class.java).build()
    private val repository = QuizRepository(db.quizDao())
    private val scopes = mutableListOf<CoroutineScope>()
    // The Firestore and sign-in stand-ins live as long as the process: accounts are new each run.
    private val run = UUID.randomUUID().toString().take(8)

    /**
     * Signs out and clears the account property so the next test starts signed out, then cancels
     * every coordinator's scope and stops the hosts.
     */
    @After fun close() {
        FirebaseAuth.getInstance().signOut()
        System.clearProperty("stub.account.email")
        scopes.forEach { it.cancel() }
        hosts.stop()
    }

    private fun until(test: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!test()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * start receives a completion lambda; the value passed to it is returned once set. A callback
     * that delivers null is never seen as done, and the call times out.
     */
    private fun <T> call(start: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        start { result = it }
        until { result != null }
        return result!!
    }

    /** Signs [who] in on the device and builds the coordinator as the view model does (a new start). */
    private fun signedIn(who: String): ClassExamCoordinator {
        // Cancelling the earlier scopes stops the previous account's coordinator before the next
        // one is built.
        scopes.forEach { it.cancel() }
        System.setProperty("stub.account.email", "$who-$run@example.com")
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scopes += it }
        val identity = IdentitySecurityCoordinator(app, CoroutineScope(scope.coroutineContext + Dispatchers.Unconfined), repository)
        val uid = runBlocking { identity.authManager.signInWithGoogle(app) }.getOrThrow().uid
        val coordinator = ClassExamCoordinator(app, scope, repository, db, WirelessSyncManager()) { identity }
        // The owner uid saved in preferences marks that the new coordinator has finished starting
        // up for this account.
        until { app.getSharedPreferences("mbbs_class_exam_prefs", 0).getString("class_cache_owner_uid", null) == uid }
        return coordinator
    }

    /** Core material "Bank" of [count] questions (answer B) beside another material; returns the first's name. */
    private fun bank(count: Int): String = runBlocking {
        // Builds a material JSON with n questions "<stem>1?" to "<stem>n?", each with options a–d
        // and answer B.
        fun json(name: String, stem: String, n: Int) = """{"material_name":"$name","questions":[${(1..n).joinToString(",") {
            """{"id":$it,"type":"recall","question":"$stem$it?","options":["a","b","c","d"],"correct_option":"B","answer":"b"}""" }}]}"""
        // The "Other" material, with "O" stems, is there so a draw from the wrong material would
        // show up in the check on "Q" stems.
        repository.importMaterialJson(json("Other", "O", 10), "Surgery", false)
        repository.importMaterialJson(json("Bank", "Q", count), "Surgery", false)
    }

    @Test fun standardAccountLimitsAndAnExamDrawnFromTheLocalBank() {
        // 205 questions, more than the 200 a standard account may put in an exam.
        val material = bank(205)
        val teacher = signedIn("teacher")
        assertEquals(200, teacher.maxQuestionsAllowed)
        // Three groups are created; a fourth is then refused with a message naming the 3/3 limit.
        repeat(3) { assertEquals(true, call<Boolean> { done -> teacher.createClassGroup("Class $it", "MBBS") { ok, _ -> done(ok) } }) }
        until { teacher.teacherClasses.value.size == 3 }
        assertFalse(teacher.canCreateClassGroup())
        val refused = call<String?> { done -> teacher.createClassGroup("Fourth", "MBBS") { _, msg -> done(msg) } }
        assertTrue(refused, refused!!.startsWith("Class limit reached (3/3)"))

        // 300 asked, 200 drawn, all from the chosen material.
        val classId = teacher.teacherClasses.value.first().id
        // 300 questions are asked for; the saved exam holds 200, the account's maximum.
        val created = call<Pair<Boolean, String?>> { done ->
            teacher.createClassExam(classId, "Mock", 30, "CORE", coreMaterialName = material, totalQuestionsCount = 300) { ok, msg -> done(ok to msg) }
        }
        assertEquals(true to null, created)
        until { teacher.classExams.value.size == 1 }
        val exam = teacher.classExams.value.single()
        assertEquals(200, exam.totalQuestionsCount)
        val questions = runBlocking { teacher.getQuestionsForExam(exam) }
        // 200 distinct stems show that no question was drawn twice.
        assertEquals(200, questions.map { it.question }.distinct().size)
        assertTrue(questions.all { it.question.startsWith("Q") && it.correctOption == "B" })
    }

    @Test fun submissionIsGradedByTheWorkerAndQueuedUntilItCanBeReached() {
        val material = bank(3)
        val teacher = signedIn("teacher")
        call<Boolean> { done -> teacher.createClassGroup("Ward", "MBBS") { ok, _ -> done(ok) } }
        until { teacher.teacherClasses.value.isNotEmpty() }
        val group = teacher.teacherClasses.value.single()
        // Both exams are created open, so the student sees two once joined.
        for (title in listOf("Quiz A", "Quiz B")) {
            call<Boolean> { done -> teacher.createClassExam(group.id, title, 30, "CORE", coreMaterialName = material, totalQuestionsCount = 3, isOpen = true) { ok, _ -> done(ok) } }
        }

        val student = signedIn("student")
        assertTrue(call<Boolean> { done -> student.joinClassByCode(group.joinCode) { ok, _ -> done(ok) } })
        until { student.classExams.value.size == 2 }
        val (a, b) = student.classExams.value.sortedBy { it.title }
        // Answers B, B, A against an answer of B for every question: 2 of 3 right, 66.67%.
        fun submit(exam: com.example.classexam.ClassExam) = call<ExamSubmitOutcome> { done ->
            student.submitClassExam(exam, mapOf(0 to "B", 1 to "B", 2 to "A"), 3, onResult = done)
        }

        val graded = submit(a) as ExamSubmitOutcome.Graded
        assertEquals(2 to 3, graded.result.correctAnswers to graded.result.totalQuestions)
        assertEquals(66.67, graded.result.scorePercentage, 0.001)
        // Removing the finished exam from the list leaves the other exam's session in progress.
        ExamSessionManager.startExamSession(app, b.id, 30, emptyList(), "device")
        student.deleteCompletedExamFromDevice(a.id)
        assertTrue(ExamSessionManager.hasActiveSession(app, b.id))

        // The worker can't be reached: the answers wait in the queue, with a scorecard token.
        hosts.worker.stop()
        // With the worker down, the submission comes back as Queued with a non-blank token, and
        // the stored result's source is PENDING.
        val queued = submit(b) as ExamSubmitOutcome.Queued
        assertTrue(queued.qrToken.isNotBlank())
        assertEquals("PENDING", student.getUserExamResult(b.id)!!.source)
        // Saved on the device and read back, the queued result keeps its answers and stays ungraded.
        val pending = student.getUserExamResult(b.id)!!
        // Round-trips the pending result through the exam result entity and DAO; it must come back
        // equal, answers included.
        runBlocking { db.classExamDao().insertExamResult(ExamResultEntity.fromModel(pending)) }
        assertEquals(pending, runBlocking { db.classExamDao().getExamResultForUser(b.id, pending.userId) }!!.toModel())

        // At the next start the worker answers again and the queued answers are sent and graded.
        hosts.worker.start()
        app.getSharedPreferences("cloud_sync_prefs", 0).edit().putString("worker_url", hosts.worker.baseUrl).commit()
        // Signing in again builds a new coordinator, which sends the queued answers; the poll
        // waits until the result is graded.
        val restarted = signedIn("student")
        until { restarted.getUserExamResult(b.id)?.isGraded == true }
        assertEquals(2, restarted.getUserExamResult(b.id)!!.correctAnswers)
    }
}
