package com.example.classexam

import android.content.Context
import android.content.SharedPreferences
import com.example.data.QuizQuestion
import org.json.JSONArray
import org.json.JSONObject
import java.util.Random

object ExamSessionManager {

    private const val PREF_NAME = "class_exam_session"

    private const val KEY_IS_ACTIVE = "is_active"
    private const val KEY_EXAM_ID = "exam_id"
    private const val KEY_START_TIME = "start_time_ms"
    private const val KEY_DURATION_SECONDS = "duration_seconds"
    private const val KEY_ANSWERS_JSON = "answers_json"
    private const val KEY_FLAGGED_JSON = "flagged_json"
    private const val KEY_QUESTIONS_JSON = "questions_json"
    private const val KEY_INFRACTIONS_COUNT = "infractions_count"
    private const val KEY_CURRENT_INDEX = "current_index"

    /**
     * Preload questions, shuffle options (MC only), and persist everything to SharedPreferences.
     * Returns the list of prepared questions (with shuffled options) for the caller to use.
     */
    fun startExamSession(
        context: Context,
        examId: String,
        durationMinutes: Int,
        questions: List<QuizQuestion>,
        deviceId: String
    ): List<QuizQuestion> {
        // Prepare questions with shuffled options and remapped answers per student
        val rng = Random()
        // Questions of type "multiple_tf" keep their option order and answer.
        val preparedQuestions = questions.map { q ->
            if (q.type == "multiple_tf") q else shuffleQuestionOptions(q, rng)
        }

        val prefs = getPrefs(context)
        val startTime = System.currentTimeMillis()
        val durationSeconds = durationMinutes * 60

        // Persist questions as JSON (with shuffled options)
        val questionsArray = JSONArray()
        preparedQuestions.forEach { q ->
            val obj = JSONObject().apply {
                put("id", q.id); put("materialName", q.materialName); put("question", q.question)
                put("optionA", q.optionA); put("optionB", q.optionB)
                // Missing C to F options are stored as "". On restore, E and F turn back into null
                // but C and D stay "".
                put("optionC", q.optionC ?: ""); put("optionD", q.optionD ?: "")
                put("optionE", q.optionE ?: ""); put("optionF", q.optionF ?: "")
                put("correctOption", q.correctOption); put("answer", q.answer)
                put("explanation", q.explanation); put("type", q.type)
                put("sourceSection", q.sourceSection ?: "")
            }
            questionsArray.put(obj)
        }

        // Every key is written in one edit, so a new session fully replaces any earlier one. Only
        // one session is stored at a time, whatever its exam id.
        prefs.edit()
            .putBoolean(KEY_IS_ACTIVE, true)
            .putString(KEY_EXAM_ID, examId)
            .putLong(KEY_START_TIME, startTime)
            .putInt(KEY_DURATION_SECONDS, durationSeconds)
            .putString(KEY_ANSWERS_JSON, "{}")
            .putString(KEY_FLAGGED_JSON, "[]")
            .putString(KEY_QUESTIONS_JSON, questionsArray.toString())
            .putInt(KEY_INFRACTIONS_COUNT, 0)
            .putInt(KEY_CURRENT_INDEX, 0)
            .apply()

        return preparedQuestions
    }

    /**
     * Shuffle the options array randomly per student and remap the correct answer.
     * Uses the correctOption field as the source of truth for the correct letter,
     * then finds which option text matches, shuffles all options, and assigns new letters.
     */
    private fun shuffleQuestionOptions(q: QuizQuestion, rng: Random): QuizQuestion {
        if (q.type == "multiple_tf") return q
        val correctLetter = q.correctOption.trim().uppercase()

        // Build a list of (letter, text) pairs for non-blank options only
        val opts = mutableListOf<Pair<String, String>>()
        opts.add("A" to (q.optionA ?: ""))
        opts.add("B" to (q.optionB ?: ""))
        if (!q.optionC.isNullOrBlank()) opts.add("C" to q.optionC!!)
        if (!q.optionD.isNullOrBlank()) opts.add("D" to q.optionD!!)
        if (!q.optionE.isNullOrBlank()) opts.add("E" to q.optionE!!)
        if (!q.optionF.isNullOrBlank()) opts.add("F" to q.optionF!!)

        // Find the correct option text from the ORIGINAL mapping
        // This is the text that the correctOption originally pointed to
        val originalCorrectText = when (correctLetter) {
            "A" -> q.optionA ?: ""
            "B" -> q.optionB ?: ""
            "C" -> q.optionC ?: ""
            "D" -> q.optionD ?: ""
            "E" -> q.optionE ?: ""
            "F" -> q.optionF ?: ""
            else -> q.optionA ?: ""
        }

        // Shuffle the option texts
        val shuffled = opts.shuffled(rng)

        // Reassign letters and find new correct position
        val newLetters = listOf("A", "B", "C", "D", "E", "F")
        val newOptMap = mutableMapOf<String, String>()
        var newCorrectLetter = "A"
        shuffled.forEachIndexed { i, (_, text) ->
            val letter = if (i < newLetters.size) newLetters[i] else ('A' + i).toString()
            newOptMap[letter] = text
            // Track where the original correct text ended up
            if (text == originalCorrectText) {
                newCorrectLetter = letter
            }
        }
        
        // Record the original letters in their new shuffled order
        val newAnswer = shuffled.joinToString("") { it.first }

        // Only the first n display letters are filled, where n is the number of options kept.
        // Later letters keep their original values, which are already blank or null, so the option
        // count does not change.
        return q.copy(
            optionA = newOptMap["A"] ?: q.optionA,
            optionB = newOptMap["B"] ?: q.optionB,
            optionC = newOptMap["C"] ?: q.optionC,
            optionD = newOptMap["D"] ?: q.optionD,
            optionE = newOptMap["E"] ?: q.optionE,
            optionF = newOptMap["F"] ?: q.optionF,
            correctOption = newCorrectLetter,
            answer = newAnswer
        )
    }

    /**
     * Map the displayed (shuffled) letter back to the original letter.
     * Uses the q.answer string (in display letter order) to find the correct original letter.
     */
    fun toOriginalLetter(q: QuizQuestion, displayed: String): String {
        val letters = "ABCDEF"
        // Try answer-based lookup first
        val ans = q.answer.trim().uppercase()
        val disp = displayed.trim().uppercase()
        val idx = letters.indexOf(disp)
        // Check if answer is actually a letter string (e.g. "BCADEF"), not an option letter (A-F)
        val isAnswerLetterString = ans.length >= 2 && ans.all { it in letters } && ans.toSet().size == ans.length
        // For example, with answer "CBA" the displayed "A" maps back to "C". A displayed letter
        // beyond the answer's length falls through unchanged.
        if (isAnswerLetterString && idx >= 0 && idx < ans.length) return ans[idx].toString()
        // Fallback: return as-is
        return displayed.trim().uppercase()
    }

    /**
     * A stored session for a different exam counts as inactive here but is not cleared.
     */
    fun hasActiveSession(context: Context, examId: String): Boolean {
        val prefs = getPrefs(context)
        val isActive = prefs.getBoolean(KEY_IS_ACTIVE, false)
        val activeId = prefs.getString(KEY_EXAM_ID, null)
        return isActive && activeId == examId
    }

    /**
     * Restore an active session from SharedPreferences. Returns null if no session exists.
     * A session that can't be parsed is cleared and null is returned.
     */
    fun restoreActiveSession(context: Context, examId: String): ActiveExamSession? {
        val prefs = getPrefs(context)
        if (!hasActiveSession(context, examId)) return null

        // A missing start time defaults to now, which gives the full duration. A missing duration
        // defaults to 1800 s.
        val startTime = prefs.getLong(KEY_START_TIME, System.currentTimeMillis())
        val totalDuration = prefs.getInt(KEY_DURATION_SECONDS, 1800)
        // Elapsed time is measured by the wall clock. For example, a start 40 min ago with 1800 s
        // gives elapsed 2400, so remaining is clamped to 0.
        val elapsed = ((System.currentTimeMillis() - startTime) / 1000L).toInt()
        val remaining = (totalDuration - elapsed).coerceAtLeast(0)

        try {
            // Restore answers
            val answersJson = prefs.getString(KEY_ANSWERS_JSON, "{}") ?: "{}"
            val answersObj = JSONObject(answersJson)
            val answers = mutableMapOf<Int, String>()
            val keys = answersObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Keys that are not integers are skipped rather than failing the restore.
                val idx = key.toIntOrNull() ?: continue
                answers[idx] = answersObj.getString(key)
            }

            // Restore flagged
            val flaggedJson = prefs.getString(KEY_FLAGGED_JSON, "[]") ?: "[]"
            val flaggedArray = JSONArray(flaggedJson)
            val flagged = mutableSetOf<Int>()
            for (i in 0 until flaggedArray.length()) {
                // optInt yields 0 for a non-numeric entry, so such an entry restores as index 0.
                flagged.add(flaggedArray.optInt(i))
            }

            // Restore questions
            val questionsJson = prefs.getString(KEY_QUESTIONS_JSON, "[]") ?: "[]"
            val questionsArray = JSONArray(questionsJson)
            val questions = mutableListOf<QuizQuestion>()
            for (i in 0 until questionsArray.length()) {
                val obj = questionsArray.getJSONObject(i)
                // Blank E/F options are restored as null
                val optAVal = obj.optString("optionA", "")
                val optBVal = obj.optString("optionB", "")
                val optCVal = obj.optString("optionC", "")
                val optDVal = obj.optString("optionD", "")
                val optEVal = obj.optString("optionE", "")
                val optFVal = obj.optString("optionF", "")
                val correctOptVal = obj.optString("correctOption", "A")
                questions.add(QuizQuestion(
                    id = obj.optInt("id", i + 1),
                    materialName = obj.optString("materialName", "ClassExam"),
                    question = obj.optString("question", ""),
                    optionA = optAVal,
                    optionB = optBVal,
                    optionC = optCVal,
                    optionD = optDVal,
                    optionE = optEVal.ifBlank { null },
                    optionF = optFVal.ifBlank { null },
                    correctOption = correctOptVal,
                    answer = obj.optString("answer", ""),
                    explanation = obj.optString("explanation", ""),
                    type = obj.optString("type", "recall"),
                    sourceSection = obj.optString("sourceSection", "")
                ))
            }

            val infractions = prefs.getInt(KEY_INFRACTIONS_COUNT, 0)
            val currentIndex = prefs.getInt(KEY_CURRENT_INDEX, 0)

            return ActiveExamSession(
                examId = examId,
                startTimeMs = startTime,
                durationSeconds = totalDuration,
                secondsRemaining = remaining,
                currentIndex = currentIndex,
                answers = answers,
                flagged = flagged,
                questions = questions,
                focusLossInfractions = infractions
            )
        } catch (e: Exception) {
            // Any parse failure discards the whole session, including its timer and answers.
            clearExamSession(context)
            return null
        }
    }

    fun autosaveAnswer(context: Context, questionIndex: Int, selectedOption: String) {
        val prefs = getPrefs(context)
        // Answers are written only while a session is active. The exam id is not checked.
        if (!prefs.getBoolean(KEY_IS_ACTIVE, false)) return

        try {
            val answersJson = prefs.getString(KEY_ANSWERS_JSON, "{}") ?: "{}"
            val answersObj = JSONObject(answersJson)
            // Keys are question indices as strings, and a later answer for the same index
            // overwrites the earlier one.
            answersObj.put(questionIndex.toString(), selectedOption)

            prefs.edit().putString(KEY_ANSWERS_JSON, answersObj.toString()).apply()
        } catch (e: Exception) {
            // Unparseable stored answers are left untouched
        }
    }

    fun saveFlaggedState(context: Context, flaggedIndices: List<Int>) {
        val prefs = getPrefs(context)
        val flaggedArray = JSONArray().apply {
            flaggedIndices.forEach { put(it) }
        }
        // Unlike autosaveAnswer, this writes whether or not a session is active.
        prefs.edit().putString(KEY_FLAGGED_JSON, flaggedArray.toString()).apply()
    }

    fun saveCurrentIndex(context: Context, index: Int) {
        val prefs = getPrefs(context)
        prefs.edit().putInt(KEY_CURRENT_INDEX, index).apply()
    }

    fun recordFocusLossInfraction(context: Context): Int {
        val prefs = getPrefs(context)
        // Without a stored count, this starts from 0 and returns 1.
        val current = prefs.getInt(KEY_INFRACTIONS_COUNT, 0) + 1
        prefs.edit().putInt(KEY_INFRACTIONS_COUNT, current).apply()
        return current
    }

    fun clearExamSession(context: Context) {
        val prefs = getPrefs(context)
        prefs.edit()
            .putBoolean(KEY_IS_ACTIVE, false)
            .remove(KEY_EXAM_ID)
            .remove(KEY_START_TIME)
            .remove(KEY_DURATION_SECONDS)
            .remove(KEY_ANSWERS_JSON)
            .remove(KEY_FLAGGED_JSON)
            .remove(KEY_QUESTIONS_JSON)
            .remove(KEY_INFRACTIONS_COUNT)
            .remove(KEY_CURRENT_INDEX)
            .apply()
    }

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }
}
