/*
 * Drives QuizExecutionCoordinator against an in-memory Room database seeded with the bundled
 * materials. The tests cover answering, filters, session summaries, restart and undo, question
 * limits, the exam countdown and global exams. Each test starts a session and then waits on the
 * coordinator's flows through await and shown, because work launched in scope runs on the Default
 * dispatcher and not in the test thread. Navigation lands in the screen flow and each reported
 * answer bumps answers, both through the constructor lambdas.
 */
package com.example.ui.coordinator

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.LibrarySource
import com.example.data.QuizDatabase
import com.example.data.QuizQuestion
import com.example.data.QuizRepository
import com.example.ui.QuizFilter
import com.example.ui.Screen
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuizExecutionCoordinatorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance of the class for each test, so each test gets its own empty
     * in-memory database, scope and counters.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, QuizDatabase::class.java).build()
    private val repository = QuizRepository(db.quizDao())
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings; close cancels the whole
     * scope after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val source = MutableStateFlow(LibrarySource.CORE)
    /**
     * Rises once per answer the coordinator reports. The first test expects 2 after two accepted
     * answers, so the refused re-answer to a locked question is not counted.
     */
    private val answers = AtomicInteger()
    private val screen = MutableStateFlow<Screen?>(null)
    // Built as the view model builds it: library source, answer activity, settings and navigation as lambdas.
    private val qec = QuizExecutionCoordinator(app, scope, repository, db, { source }, { answers.incrementAndGet() }, { false }, { 30 }, { screen.value = it })
    private val name = "Pediatrics Starter Quiz"

    /**
     * Seeds the bundled materials, the quiz every test uses among them, then keeps a collector on
     * currentQuestion until close cancels the scope. The trailing Unit makes runBlocking return
     * Unit instead of the Job, because JUnit rejects test methods that return a value.
     */
    @Before fun seed() = runBlocking {
        repository.seedBundledMaterials(app.assets)
        scope.launch { qec.currentQuestion.collect {} }
        Unit
    }

    @After fun close() { scope.cancel() }

    /**
     * Returns the first value that passes test, and for a state flow that can be the current one.
     * Throws TimeoutCancellationException if no such value arrives within 5000 ms.
     */
    private fun <T> Flow<T>.await(test: (T) -> Boolean): T = runBlocking { withTimeout(5000) { first(test) } }
    /**
     * Waits until the question with this id is displayed and passes test, then returns that copy,
     * so the calls that follow act on the updated question rather than a stale one.
     */
    private fun shown(id: Int, test: (QuizQuestion) -> Boolean = { true }): QuizQuestion =
        qec.displayedQuestions.await { list -> list.any { it.id == id && test(it) } }.first { it.id == id }

    @Test fun singleAnswersUpdateStatusStatsFiltersSummaryAndRestart() = runBlocking {
        qec.startQuiz(name)
        assertEquals(Screen.Quiz(name), screen.value)
        // The seeded quiz holds four questions.
        qec.displayedQuestions.await { it.size == 4 }

        // Question 1 is answered wrong with B and question 2 right with A, as the status checks
        // below confirm.
        qec.selectOption(shown(1), "B")
        qec.selectOption(shown(2), "A")
        shown(1) { it.studyStatus == "missed" && it.lastSelectedOption == "B" }
        shown(2) { it.studyStatus == "got_it" && it.timesAttempted == 1 }
        // A single-answer question stays locked once answered.
        qec.selectOption(shown(1), "A")
        // Two attempts with one correct give 1 / 2 * 100 = 50 percent. Had the locked re-answer
        // counted, totalAttempts would have reached 3.
        qec.activeMaterial.await { it?.totalAttempts == 2 }.let {
            assertEquals(50f, it!!.lastPassAccuracy)
            assertEquals(1, it.correctAttempts)
        }
        assertEquals(2, answers.get())

        // Only question 1 is missed, so MISSED_ONLY leaves one question.
        qec.quizFilter.value = QuizFilter.MISSED_ONLY
        assertEquals(listOf(1), qec.displayedQuestions.await { it.size == 1 }.map { it.id })
        qec.quizFilter.value = QuizFilter.ALL
        qec.displayedQuestions.await { it.size == 4 }
        // Index 3 is the last of four, so nextQuestion ends the session and navigates to the
        // summary instead of advancing.
        qec.currentQuestionIndex.value = 3
        qec.nextQuestion()
        // The counts 1, 2 and 4 match the one correct answer, the two answers given and the four
        // questions.
        assertEquals(Screen.SessionSummary(name, 1, 2, 4), screen.value)

        // Snapshot of the answered questions, used below to undo the restart.
        val answered = qec.displayedQuestions.value
        // Restarted from Review: the whole quiz runs again
        qec.startReview(name)
        qec.restartMaterial()
        qec.displayedQuestions.await { list -> list.size == 4 && list.all { it.studyStatus == "unseen" && it.lastSelectedOption == null } }
        qec.activeMaterial.await { it?.totalAttempts == 0 }
        // Puts the saved answers back and returns the session to index 2.
        qec.restoreMaterialProgress(answered, 2)
        shown(1) { it.studyStatus == "missed" }
        qec.currentQuestionIndex.await { it == 2 }
        Unit
    }

    @Test fun multipleTrueFalseIsSubmittedOnlyWhenComplete() = runBlocking {
        qec.startQuiz(name)
        "TTF".forEachIndexed { i, c ->
            val before = if (i == 0) null else "TTF".take(i).padEnd(4, '?')
            // The answer is built one letter at a time, and unset positions read '?'. After i
            // letters the stored value is those letters padded to four, so "TT??" after two.
            qec.selectMultipleTfOption(shown(3) { it.lastSelectedOption == before }, i, c)
        }
        val partial = shown(3) { it.lastSelectedOption == "TTF?" }
        // Submitting while a '?' remains is ignored: the next lookup still finds "TTF?" with no S:
        // prefix.
        qec.submitMultipleTf(partial)
        qec.selectMultipleTfOption(partial, 3, 'T')
        qec.submitMultipleTf(shown(3) { it.lastSelectedOption == "TTFT" })
        // A submitted answer is stored with an S: prefix, here "S:TTFT", and counts as a single
        // attempt.
        val done = shown(3) { it.lastSelectedOption == "S:TTFT" }
        assertEquals("got_it", done.studyStatus)
        assertEquals(1, done.timesAttempted)
        // A submitted question takes no further edits.
        qec.selectMultipleTfOption(done, 0, 'F')
        // The status can still be changed by hand, but the stored answer and the session's correct
        // count stay as they were.
        qec.updateStudyStatus(done, "missed")
        assertEquals("S:TTFT", shown(3) { it.studyStatus == "missed" }.lastSelectedOption)
        assertEquals(1, qec.sessionCorrectCount.value)
    }

    @Test fun aQuizLimitEndsWithItsQuizForInfoAndCram() = runBlocking {
        // Both open the full material, even straight after a quiz limited to two questions.
        for (open in listOf(qec::showInfo, qec::startCram)) {
            qec.startQuiz(name, 2)
            qec.displayedQuestions.await { it.size == 2 }
            open(name)
            qec.displayedQuestions.await { it.size == 4 }
        }
    }

    @Test fun timedExamCountdownRunsOnThroughAnAnswerAndStopsAtTheSummary() = runBlocking {
        // Timed exam over all four questions.
        qec.startTimedComprehensiveExam(name, 4)
        qec.displayedQuestions.await { it.size == 4 }
        // Waits until the countdown has ticked below 30.
        qec.timeLeft.await { it < 30 }
        // A saved answer re-emits the questions but makes no new one current
        qec.selectOption(shown(1), "A")
        shown(1) { it.lastSelectedOption == "A" }
        // Gives a reset timer time to show itself. The countdown must still be below 30, so saving
        // an answer did not restart it.
        Thread.sleep(200)
        assertTrue(qec.timeLeft.value < 30)
        qec.currentQuestionIndex.value = 3
        qec.currentQuestion.await { it?.id == qec.displayedQuestions.value[3].id }
        qec.nextQuestion()
        // One correct answer out of one given, with four questions in the exam.
        assertEquals(Screen.SessionSummary(name, 1, 1, 4), screen.value)
        // After the summary the countdown must be stopped: 1.5 s later it has not moved.
        val left = qec.timeLeft.value
        Thread.sleep(1500)
        assertEquals(left, qec.timeLeft.value)
    }

    @Test fun globalExamRestartAndUndoReachItsMaterials() = runBlocking {
        // Global exam over one material, with no question limit.
        qec.startGlobalExam(listOf(name), null)
        qec.selectOption(shown(1), "A")
        val answered = qec.displayedQuestions.await { list -> list.any { it.id == 1 && it.lastSelectedOption == "A" } }
        // Restart clears the answer and restoreMaterialProgress brings it back, both acting on the
        // material behind the exam.
        qec.restartMaterial()
        shown(1) { it.lastSelectedOption == null }
        qec.restoreMaterialProgress(answered, 0)
        shown(1) { it.lastSelectedOption == "A" }
        Unit
    }

    @Test fun globalExamTakesItsLimitAndWorkspaceSourceFallsBackToCore() = runBlocking {
        // The workspace library is selected, yet the bundled material still loads below.
        source.value = LibrarySource.WORKSPACE
        qec.startGlobalExam(listOf(name), 2)
        // The exam navigates under the title "Global Exam" and has no single active material.
        assertEquals(Screen.Quiz("Global Exam"), screen.value)
        qec.displayedQuestions.await { it.size == 2 }
        assertNull(qec.activeMaterial.value)

        // With the source still on WORKSPACE, the named core material is found and becomes the
        // active one.
        qec.startQuiz(name)
        assertEquals(name, qec.activeMaterial.await { it != null }!!.materialName)
        qec.displayedQuestions.await { it.size == 4 }
        Unit
    }
}
