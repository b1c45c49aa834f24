/*
 * Tracks exam-preparation analytics: per-subject accuracy from library materials, a daily answer
 * count, a study streak and a running OSCE average. The counters live in two SharedPreferences
 * stores and are mirrored in StateFlows. The record and set methods write to both the store and
 * the flow. subjectPerformances and examReadinessMetrics are derived flows shared in the given
 * scope while subscribed, so they recompute whenever a source emits.
 */
package com.example.ui.coordinator

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.example.data.ExamReadinessMetrics
import com.example.data.GlobalStats
import com.example.data.LibraryMaterialWithStats
import com.example.data.MasteryLevel
import com.example.data.OsceEvaluationResult
import com.example.data.SubjectPerformance
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class AnalyticsCoordinator(
    private val application: Application,
    private val coroutineScope: CoroutineScope,
    private val globalStats: Flow<GlobalStats>,
    private val libraryMaterials: StateFlow<List<LibraryMaterialWithStats>>
) {
    /**
     * Holds the daily goal, the per-day answer counts, the last study date and the streak.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("precious_prefs", Context.MODE_PRIVATE)
    /**
     * Holds the OSCE session count, the score sum and the average derived from them.
     */
    private val oscePrefs: SharedPreferences = application.getSharedPreferences("osce_checklists_pref", Context.MODE_PRIVATE)

    // Daily goal and activity trackers persisted in SharedPreferences
    val dailyQuestionsGoal = MutableStateFlow(prefs.getInt("daily_questions_goal", 30))

    /**
     * The key carries today's date, so each construction reads only today's count, and a new day
     * starts at 0.
     */
    private val _todayAnsweredCount = MutableStateFlow(
        prefs.getInt("today_answered_count_${SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())}", 0)
    )
    val todayAnsweredCount: StateFlow<Int> = _todayAnsweredCount.asStateFlow()

    private val _studyStreakDays = MutableStateFlow(prefs.getInt("study_streak_days", 0))
    val studyStreakDays: StateFlow<Int> = _studyStreakDays.asStateFlow()

    /**
     * Null means no OSCE result was ever stored, which examReadinessMetrics treats differently
     * from a stored 0.
     */
    private val _osceEvaluatedPassRate = MutableStateFlow<Float?>(
        if (oscePrefs.contains("osce_avg_pass_rate")) oscePrefs.getFloat("osce_avg_pass_rate", 0f) else null
    )
    val osceEvaluatedPassRate: StateFlow<Float?> = _osceEvaluatedPassRate.asStateFlow()

    // Calculate subject performances from library materials
    val subjectPerformances: StateFlow<List<SubjectPerformance>> = libraryMaterials.map { mats ->
        val grouped = mats.groupBy { it.subject.ifBlank { "General Medicine" } }
        // Materials with a blank subject are pooled under "General Medicine" before summing.
        grouped.map { (sub, items) ->
            val totalQuestions = items.sumOf { it.questionCount }
            val totalAnswered = items.sumOf { it.answeredCount }
            val totalGotIt = items.sumOf { it.gotItCount }
            // Counts unanswered questions as still learning too, clamped per material so a gotIt
            // above questionCount adds nothing negative.
            val totalStillLearning = items.sumOf { (it.questionCount - it.gotItCount).coerceAtLeast(0) }
            // Accuracy is over answered questions, not all questions: 17 got-it of 20 answered
            // gives 85%.
            val pct = if (totalAnswered > 0) (totalGotIt.toFloat() / totalAnswered) * 100f else 0f
            // Branch order matters: 90% with only 4 answered misses both volume thresholds and
            // lands in NEEDS_WORK.
            val mastery = when {
                pct >= 85f && totalAnswered >= 10 -> MasteryLevel.MASTERED
                pct >= 70f && totalAnswered >= 5 -> MasteryLevel.PROFICIENT
                pct >= 50f -> MasteryLevel.NEEDS_WORK
                else -> MasteryLevel.CRITICAL_WEAKNESS
            }
            SubjectPerformance(sub, totalQuestions, totalAnswered, totalGotIt, totalStillLearning, pct, mastery)
        }.sortedBy { it.accuracyPercentage }
    }.stateIn(coroutineScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The six-flow combine arrives as an untyped array, so the casts below depend on this exact
     * argument order.
     */
    val examReadinessMetrics: StateFlow<ExamReadinessMetrics> = combine(
        globalStats,
        subjectPerformances,
        dailyQuestionsGoal,
        todayAnsweredCount,
        studyStreakDays,
        osceEvaluatedPassRate
    ) { args ->
        val stats = args[0] as GlobalStats
        @Suppress("UNCHECKED_CAST")
        val performances = args[1] as List<SubjectPerformance>
        val dailyGoal = args[2] as Int
        val answeredToday = args[3] as Int
        val streak = args[4] as Int
        // A safe cast keeps a null pass rate as null.
        val osceRate = args[5] as? Float

        val totalQuestions = stats.totalQuestions
        // Answered is derived as total minus unseen, clamped at 0 if unseen exceeds total.
        val answered = stats.totalUnseen.let { totalQuestions - it }.coerceAtLeast(0)
        val totalGotIt = stats.totalGotIt

        val progressPct = if (totalQuestions > 0) (answered.toFloat() / totalQuestions) * 100f else 0f
        val accuracyPct = if (answered > 0) (totalGotIt.toFloat() / answered) * 100f else 0f

        // Without a recorded OSCE rate, the reported rate falls back to overall accuracy, but the
        // score below still uses the two-part formula.
        val osceRateValue = when {
            osceRate != null -> osceRate
            answered > 0 -> accuracyPct.coerceIn(0f, 100f)
            else -> 0f
        }

        // Compute standard weighted metrics readiness score:
        val readinessScore = if (answered == 0 && osceRate == null) {
            0
        } else {
            // With OSCE: progress 50, accuracy 80, OSCE 60 gives 17.5+36+12=65.5, truncated to 65.
            // Without OSCE the same numbers give 20+48=68.
            if (osceRate != null) {
                (progressPct * 0.35f + accuracyPct * 0.45f + osceRateValue * 0.20f).toInt().coerceIn(0, 100)
            } else {
                (progressPct * 0.40f + accuracyPct * 0.60f).toInt().coerceIn(0, 100)
            }
        }

        // Performances are already sorted by ascending accuracy, so this keeps the three weakest
        // answered subjects below 75%.
        var weakSubjects = performances.filter { it.totalQuestions > 0 && it.answeredCount > 0 && it.accuracyPercentage < 75f }.take(3)
        if (weakSubjects.isEmpty()) {
            // Fallback when nothing qualifies: the three lowest-accuracy subjects that have
            // questions, including unanswered ones at 0%.
            weakSubjects = performances.filter { it.totalQuestions > 0 }.sortedBy { it.accuracyPercentage }.take(3)
        }

        // Streak is raised to at least 1 when something was answered today, even if the stored
        // streak is stale.
        ExamReadinessMetrics(
            overallReadinessScore = readinessScore,
            questionCompletionRate = progressPct,
            overallAccuracy = accuracyPct,
            oscePassRate = osceRateValue,
            totalQuestionsAttempted = answered,
            unseenQuestionCount = stats.totalUnseen,
            streakDays = streak.coerceAtLeast(if (answeredToday > 0) 1 else 0),
            todayQuestionsAnswered = answeredToday,
            dailyQuestionsGoal = dailyGoal,
            highYieldWeakSpots = weakSubjects
        )
    }.stateIn(coroutineScope, SharingStarted.WhileSubscribed(5000), ExamReadinessMetrics(
        overallReadinessScore = 0,
        questionCompletionRate = 0f,
        overallAccuracy = 0f,
        oscePassRate = 0f,
        totalQuestionsAttempted = 0,
        unseenQuestionCount = 0,
        streakDays = 0,
        todayQuestionsAnswered = 0,
        dailyQuestionsGoal = 30,
        highYieldWeakSpots = emptyList()
    ))

    /**
     * The goal is stored and emitted unchanged.
     */
    fun setDailyGoal(goal: Int) {
        val validGoal = goal
        dailyQuestionsGoal.value = validGoal
        prefs.edit().putInt("daily_questions_goal", validGoal).apply()
    }

    /**
     * Meant to be called once per answered question; it updates the day count and, on the first
     * answer of a day, the streak.
     */
    fun recordAnswerActivity() {
        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
        val todayStr = dateFormat.format(Date())
        
        // 1. Update daily count
        val countKey = "today_answered_count_$todayStr"
        // Reads the stored count rather than the flow, so the increment follows today's key even
        // after midnight.
        val nextCount = prefs.getInt(countKey, 0) + 1
        prefs.edit().putInt(countKey, nextCount).apply()
        _todayAnsweredCount.value = nextCount

        // 2. Handle streaks
        val lastDate = prefs.getString("last_study_date_str", "")
        val existingStreak = prefs.getInt("study_streak_days", 0)

        var newStreak = existingStreak
        // Only the first answer on a new date touches the streak; later answers that day skip this
        // block.
        if (lastDate != todayStr) {
            // Check if previous day matched
            val cal = Calendar.getInstance()
            cal.add(Calendar.DAY_OF_YEAR, -1)
            val yesterdayStr = dateFormat.format(cal.time)

            newStreak = when {
                // An answer on consecutive days extends the streak; any gap, or no prior date,
                // restarts it at 1.
                lastDate == yesterdayStr -> existingStreak + 1
                lastDate.isNullOrEmpty() -> 1
                else -> 1
            }
            prefs.edit()
                .putString("last_study_date_str", todayStr)
                .putInt("study_streak_days", newStreak)
                .apply()
            _studyStreakDays.value = newStreak
        }
    }

    /**
     * Keeps a running mean from the stored sum and count: scores 80 then 60 give sum 140, count 2,
     * average 70.
     */
    fun recordOsceResult(result: OsceEvaluationResult) {
        val totalSessions = oscePrefs.getInt("osce_completed_sessions_count", 0) + 1
        val sumScores = oscePrefs.getFloat("osce_total_score_sum", 0f) + result.percentage
        val avgPass = sumScores / totalSessions
        
        oscePrefs.edit()
            .putInt("osce_completed_sessions_count", totalSessions)
            .putFloat("osce_total_score_sum", sumScores)
            .putFloat("osce_avg_pass_rate", avgPass)
            .apply()
        _osceEvaluatedPassRate.value = avgPass
    }
}
