/*
 * Checks AnalyticsCoordinator's study streak, daily answer count, daily goal and exam readiness
 * score. The starting state is written straight into the shared preferences the coordinator reads,
 * and a fresh coordinator built by analytics() picks it up. Readiness is read from the
 * examReadinessMetrics flow, waiting for a value that has caught up with the database and OSCE
 * changes.
 */
package com.example.ui.coordinator

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.ExamReadinessMetrics
import com.example.data.MasteryLevel
import com.example.data.OsceEvaluationResult
import com.example.data.QuizDatabase
import com.example.data.QuizRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsCoordinatorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(app, QuizDatabase::class.java).build()
    private val repository = QuizRepository(db.quizDao())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The coordinator reads and writes these preferences, so the test uses them to set up the
     * starting state and to check saved values.
     */
    private val prefs = app.getSharedPreferences("precious_prefs", Context.MODE_PRIVATE)

    // As the view model builds it: core global stats and the combined library list.
    private fun analytics() = AnalyticsCoordinator(app, scope, repository.globalStats,
        repository.getAllUnifiedMaterialsWithStatsFlow(true).stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList()))

    /**
     * Returns today's date shifted by offset days in yyyyMMdd form, as in the keys and values the
     * coordinator stores; day(-1) is yesterday.
     */
    private fun day(offset: Int): String =
        SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }.time)

    @After fun close() { scope.cancel() }

    /**
     * Starting from yesterday, a streak of 4 and 2 answers today, two more answers give 4 for
     * today, but the streak rises only once, to 5.
     */
    @Test fun streakGrowsOncePerDayAfterYesterdayAndRestartsAfterAGap() {
        prefs.edit().putString("last_study_date_str", day(-1)).putInt("study_streak_days", 4)
            .putInt("today_answered_count_${day(0)}", 2).commit()
        val an = analytics()
        an.recordAnswerActivity()
        an.recordAnswerActivity()
        assertEquals(4, an.todayAnsweredCount.value)
        assertEquals(5, an.studyStreakDays.value)

        // Once the last study day is three days back, the next answer restarts the streak at 1.
        prefs.edit().putString("last_study_date_str", day(-3)).commit()
        analytics().apply { recordAnswerActivity() }.let { assertEquals(1, it.studyStreakDays.value) }
    }

    @Test fun readinessWeighsProgressAccuracyAndOsceAndNamesWeakSubjects() = runBlocking {
        repository.seedBundledMaterials(app.assets)
        // Sorted by id, so the first two questions are always the same ones.
        val (first, second) = repository.getQuestionsForMaterialFlow("Pediatrics Starter Quiz").first().sortedBy { it.id }
        repository.updateQuestion(first.copy(studyStatus = "got_it"))
        repository.updateQuestion(second.copy(studyStatus = "missed"))
        val an = analytics()
        an.setDailyGoal(40)
        // Waits up to 5 seconds for the first emission that passes the test, because the metrics
        // are recomputed asynchronously after each change.
        suspend fun metrics(test: (ExamReadinessMetrics) -> Boolean) = withTimeout(5000) { an.examReadinessMetrics.first(test) }

        // 2 of 4 answered, 1 of 2 right: 50 * 0.40 + 50 * 0.60.
        val quiz = metrics { it.totalQuestionsAttempted == 2 && it.highYieldWeakSpots.isNotEmpty() }
        assertEquals(50, quiz.overallReadinessScore)
        assertEquals(40, quiz.dailyQuestionsGoal)
        // The goal is also saved under daily_questions_goal.
        assertEquals(40, prefs.getInt("daily_questions_goal", 0))
        // With one of its two answers missed, Pediatrics is the single weak subject, at
        // NEEDS_WORK.
        assertEquals(MasteryLevel.NEEDS_WORK, quiz.highYieldWeakSpots.single().masteryLevel)
        assertEquals("Pediatrics", quiz.highYieldWeakSpots.single().subject)

        // With an OSCE average of 90: 50 * 0.35 + 50 * 0.45 + 90 * 0.20.
        an.recordOsceResult(OsceEvaluationResult(9, 10, 90f, "", emptyList()))
        // 50 × 0.35 + 50 × 0.45 + 90 × 0.20 = 17.5 + 22.5 + 18 = 58.
        assertEquals(58, metrics { it.oscePassRate == 90f }.overallReadinessScore)
    }
}
