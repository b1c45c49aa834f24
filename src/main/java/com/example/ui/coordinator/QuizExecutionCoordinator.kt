/*
 * Runs a quiz session: it holds the session's settings in state flows and derives the question
 * list and the current question from them. Data flows from the active material name and library
 * source into rawQuestions, then through filtering, shuffling and limiting in displayedQuestions,
 * and currentQuestionIndex then picks one question for currentQuestion. The start methods reset
 * the shared session state before they navigate, so the pipelines rebuild from the new values. A
 * countdown coroutine calls nextQuestion when it reaches zero, and currentQuestion restarts it
 * whenever a new question becomes current. Answers and progress changes are written through
 * suspend functions that take this coordinator.
 */
package com.example.ui.coordinator

import android.app.Application
import com.example.data.LibrarySource
import com.example.data.QuizDatabase
import com.example.data.QuizMaterial
import com.example.data.QuizQuestion
import com.example.data.QuizRepository
import com.example.ui.QuizFilter
import com.example.ui.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * Coordinates the quiz question pipelines, answering, session timers and navigation to quiz screens.
 */
class QuizExecutionCoordinator(
    private val application: Application,
    private val coroutineScope: CoroutineScope,
    internal val repository: QuizRepository,
    internal val database: QuizDatabase,
    private val getSelectedLibrarySource: () -> StateFlow<LibrarySource>,
    internal val recordAnswerActivity: () -> Unit,
    private val getShuffleOptionsDefault: () -> Boolean,
    private val getExamTimerSeconds: () -> Int,
    private val navigateTo: (Screen) -> Unit
) {
    /**
     * Null means no material is active; the value "GLOBAL_EXAM" marks a multi-material exam whose
     * materials are held in examMaterialNames.
     */
    private val _activeMaterialName = MutableStateFlow<String?>(null)
    val activeMaterialName: StateFlow<String?> = _activeMaterialName.asStateFlow()

    /**
     * Read as a material list only when the active name is "GLOBAL_EXAM", by the rawQuestions
     * pipeline and by restartMaterial.
     */
    val examMaterialNames = MutableStateFlow<List<String>>(emptyList())
    /**
     * Used as the cap when the active name is "GLOBAL_EXAM", and quizQuestionLimit is used
     * otherwise; null or a value of zero or less means no cap.
     */
    val examQuestionLimit = MutableStateFlow<Int?>(null)
    val quizQuestionLimit = MutableStateFlow<Int?>(null)
    val quizFilter = MutableStateFlow(QuizFilter.ALL)
    val isShuffleMode = MutableStateFlow(false)
    val isShuffleOptions = MutableStateFlow(false)
    /**
     * Holds the material and id keys from the last shuffle; the start methods empty it so that the
     * next pass through displayedQuestions shuffles again.
     */
    val shuffledOrder = MutableStateFlow<List<Pair<String, Int>>>(emptyList())
    /**
     * Indexes into displayedQuestions, which is filtered, shuffled and capped, not into
     * rawQuestions.
     */
    val currentQuestionIndex = MutableStateFlow(0)
    val isTimerActive = MutableStateFlow(false)
    /**
     * Seconds left on the current question; startTimer() resets it to the exam timer set in Settings.
     */
    val timeLeft = MutableStateFlow(30)
    /**
     * At most one countdown runs at a time, because startTimer cancels this job before it launches
     * a new one.
     */
    private var timerJob: Job? = null

    /**
     * Reset by every start method and by restartMaterial, and reported to the session summary
     * screen by nextQuestion.
     */
    val sessionCorrectCount = MutableStateFlow(0)
    // Questions are told apart by material and id: ids repeat across the materials of a global exam.
    val sessionAnsweredIds = MutableStateFlow<Set<Pair<String, Int>>>(emptySet())

    /**
     * transformLatest cancels an unfinished lookup when the name or library source changes;
     * WhileSubscribed(5000) keeps the upstream running for five seconds after the last collector
     * leaves.
     */
    val activeMaterial = combine(_activeMaterialName, getSelectedLibrarySource(), ActiveMaterialPairer()::invoke)
        .transformLatest(MaterialFlatMapLatest(this)::invoke)
        .stateIn(coroutineScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Re-runs whenever the active name, the exam material list or the library source changes, and
     * starts as an empty list.
     */
    val rawQuestions = combine(_activeMaterialName, examMaterialNames, getSelectedLibrarySource(), RawQuestionsTriple()::invoke)
        .transformLatest(QuestionFlatMapLatest(this)::invoke)
        .stateIn(coroutineScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The six-argument combine passes values as an array. The casts in CombinedParams depend on
     * the order of the arguments listed here.
     */
    private val combinedParams = CombinedParamsFlow(arrayOf(
        quizFilter, isShuffleMode, shuffledOrder, examQuestionLimit, quizQuestionLimit, _activeMaterialName
    ))

    /**
     * Steps run in a fixed order: filter, then shuffle, then cap. The cap therefore takes a random
     * subset when shuffle is on.
     */
    val displayedQuestions = combine(rawQuestions, combinedParams) { list, params ->
        var filtered = when (params.filter) {
            QuizFilter.ALL -> list
            // Study status is matched as an exact lowercase string, so any other spelling falls
            // out of these three filters.
            QuizFilter.UNSEEN -> list.filter { it.studyStatus == "unseen" }
            QuizFilter.MISSED_ONLY -> list.filter { it.studyStatus == "missed" }
            QuizFilter.GOT_IT_ONLY -> list.filter { it.studyStatus == "got_it" }
            // Question type is matched as a case-insensitive substring, so a type that contains
            // both words passes both filters.
            QuizFilter.RECALL_ONLY -> list.filter { it.type.lowercase().contains("recall") }
            QuizFilter.VIGNETTE_ONLY -> list.filter { it.type.lowercase().contains("vignette") }
            // A multiple_tf question with only some positions set already has a
            // lastSelectedOption, so this filter does not count it as unanswered.
            QuizFilter.UNANSWERED_ONLY -> list.filter { it.lastSelectedOption == null }
            QuizFilter.SESSION_RESULTS -> {
                // sessionAnsweredIds is read as a snapshot and is not an input of this combine, so
                // a change to it alone does not re-run the filter.
                val ids = sessionAnsweredIds.value
                list.filter { (it.materialName to it.id) in ids }
            }
        }

        if (params.shuffle) {
            val order = params.order
            // A stored order is reused only when it covers exactly the current filtered questions
            // (material and id). Otherwise the list is reshuffled and the new order saved. Saving it
            // makes this combine run again, and that run then matches, so the order stays stable
            // across recompositions. Example: filtered ids {3, 5, 8} with order [8, 3, 5] are shown
            // as 8, 3, 5.
            if (order.size == filtered.size && order.toSet() == filtered.map { it.materialName to it.id }.toSet()) {
                val map = filtered.associateBy { it.materialName to it.id }
                filtered = order.mapNotNull { map[it] }
            } else {
                filtered = filtered.shuffled()
                shuffledOrder.value = filtered.map { it.materialName to it.id }
            }
        }

        // Example: 40 filtered questions with a limit of 30 show the first 30, while a null or
        // zero limit shows all 40.
        val limit = if (params.activeName == "GLOBAL_EXAM") params.examLimit else params.quizLimit
        if (limit != null && limit > 0) {
            filtered.take(limit)
        } else {
            filtered
        }
    }.stateIn(coroutineScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // The question whose countdown runs: a saved answer re-emits the list without making a new
    // question current
    private var timedKey: Pair<String, Int>? = null

    /**
     * Emits null when the list is empty or the index is outside it, for example while rawQuestions
     * is still loading.
     */
    val currentQuestion = combine(displayedQuestions, currentQuestionIndex) { list, index ->
        if (list.isNotEmpty() && index in list.indices) {
            val q = list[index]
            // This side effect restarts the countdown whenever a new question becomes
            // current while the timer is on. It only runs while currentQuestion has a subscriber.
            if (isTimerActive.value && timedKey != (q.materialName to q.id)) { timedKey = q.materialName to q.id; startTimer() }
            q
        } else null
    }.stateIn(coroutineScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Resets timeLeft to the Settings value and counts down once per second. At zero it calls
     * nextQuestion, which either advances or ends the session. If the setting is zero or less, the
     * loop is skipped and nextQuestion runs at once.
     */
    fun startTimer() {
        timerJob?.cancel()
        timeLeft.value = getExamTimerSeconds()
        timerJob = coroutineScope.launch {
            while (timeLeft.value > 0) {
                delay(1000)
                timeLeft.value -= 1
            }
            nextQuestion()
        }
    }

    /**
     * Only cancels the countdown; timeLeft keeps the value it had when the timer stopped.
     */
    fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    /**
     * Starts an untimed session for one material. The shuffle and answer-shuffle flags keep their
     * current values, and the limit goes into quizQuestionLimit because the name is not
     * "GLOBAL_EXAM".
     */
    fun startQuiz(materialName: String, limit: Int? = null) {
        _activeMaterialName.value = materialName
        examMaterialNames.value = emptyList()
        examQuestionLimit.value = null
        quizQuestionLimit.value = limit
        quizFilter.value = QuizFilter.ALL
        currentQuestionIndex.value = 0
        shuffledOrder.value = emptyList()
        sessionCorrectCount.value = 0
        sessionAnsweredIds.value = emptySet()
        isTimerActive.value = false
        stopTimer()
        navigateTo(Screen.Quiz(materialName))
    }

    /**
     * The exam cap goes into quizQuestionLimit because only a "GLOBAL_EXAM" session reads
     * examQuestionLimit. The countdown starts here, before the questions arrive, and
     * currentQuestion restarts it once a question with a different key becomes current.
     */
    fun startTimedComprehensiveExam(materialName: String, examLimit: Int = 30) {
        _activeMaterialName.value = materialName
        examMaterialNames.value = emptyList()
        examQuestionLimit.value = null
        quizQuestionLimit.value = examLimit
        quizFilter.value = QuizFilter.ALL
        isShuffleMode.value = true
        currentQuestionIndex.value = 0
        shuffledOrder.value = emptyList()
        sessionCorrectCount.value = 0
        sessionAnsweredIds.value = emptySet()
        isShuffleOptions.value = getShuffleOptionsDefault()
        isTimerActive.value = true
        startTimer()
        navigateTo(Screen.Quiz(materialName))
    }

    /**
     * quizQuestionLimit is left unchanged here, but it has no effect while the active name is
     * "GLOBAL_EXAM".
     */
    fun startGlobalExam(selectedMaterials: List<String>, limit: Int?) {
        _activeMaterialName.value = "GLOBAL_EXAM"
        examMaterialNames.value = selectedMaterials
        examQuestionLimit.value = limit
        quizFilter.value = QuizFilter.ALL
        isShuffleMode.value = true
        isShuffleOptions.value = getShuffleOptionsDefault()
        currentQuestionIndex.value = 0
        shuffledOrder.value = emptyList()
        sessionCorrectCount.value = 0
        sessionAnsweredIds.value = emptySet()
        isTimerActive.value = false
        stopTimer()
        navigateTo(Screen.Quiz("Global Exam"))
    }

    /**
     * The shuffled order, session counters and limits are kept, so the SESSION_RESULTS filter
     * shows only the questions answered in the session that just ended, in the same order.
     */
    fun startReview(materialName: String) {
        _activeMaterialName.value = materialName
        isTimerActive.value = false
        quizFilter.value = QuizFilter.SESSION_RESULTS
        currentQuestionIndex.value = 0
        navigateTo(Screen.Quiz(materialName))
    }

    fun showInfo(materialName: String) {
        _activeMaterialName.value = materialName
        // The Info screen counts all the material's questions, whatever limit the last quiz took
        quizQuestionLimit.value = null
        // The Info screen's answer-shuffle box starts from the Settings default.
        isShuffleOptions.value = getShuffleOptionsDefault()
        navigateTo(Screen.Info(materialName))
    }

    fun startCram(materialName: String) {
        _activeMaterialName.value = materialName
        // Cram shows every question, not the last quiz's limit
        quizQuestionLimit.value = null
        navigateTo(Screen.Cram(materialName))
    }

    /**
     * The check uses the question object that was passed in, so a question that already has an
     * answer cannot be answered again through this path.
     */
    fun selectOption(question: QuizQuestion, optionLetter: String) {
        if (question.lastSelectedOption != null) return 
        coroutineScope.launch {
            selectOption(this@QuizExecutionCoordinator, question, optionLetter)
        }
    }

    /**
     * A multiple_tf answer is a string with one character per option, where '?' means not yet set
     * and the prefix "S:" means submitted. Example: with four options and nothing chosen, setting
     * index 1 to 'T' turns "????" into "?T??". A submitted answer ignores further changes. A
     * stored string of the wrong length restarts as all '?', and an index out of range changes
     * nothing.
     */
    fun selectMultipleTfOption(question: QuizQuestion, index: Int, value: Char) {
        val rawOption = question.lastSelectedOption
        if (rawOption != null && rawOption.startsWith("S:")) return

        val numOptions = getOptionCount(question)
        var currentSelection = question.lastSelectedOption ?: "?".repeat(numOptions)
        if (currentSelection.startsWith("S:")) {
            currentSelection = currentSelection.removePrefix("S:")
        }
        if (currentSelection.length != numOptions) {
            currentSelection = "?".repeat(numOptions)
        }

        val chars = currentSelection.toCharArray()
        if (index in chars.indices) {
            chars[index] = value
            val newSelection = String(chars)
            coroutineScope.launch {
                selectMultipleTfOption(this@QuizExecutionCoordinator, question, newSelection)
            }
        }
    }

    /**
     * Submission needs every position set and no earlier submission; for example, "TF?T" is
     * rejected, while "TFFT" is passed to SubmitMultipleTfAction.
     */
    fun submitMultipleTf(question: QuizQuestion) {
        val rawOption = question.lastSelectedOption ?: return
        val selection = rawOption.removePrefix("S:")
        if (selection.contains('?')) return 
        if (rawOption.startsWith("S:")) return
        coroutineScope.launch {
            SubmitMultipleTfAction(selection, question, this@QuizExecutionCoordinator)()
        }
    }

    /**
     * Counts the non-empty option fields. A to D are counted when not empty, and E and F also when
     * not null, so the result is between 0 and 6.
     */
    private fun getOptionCount(q: com.example.data.QuizQuestion): Int {
        var count = 0
        if (q.optionA.isNotEmpty()) count++
        if (q.optionB.isNotEmpty()) count++
        if (q.optionC.isNotEmpty()) count++
        if (q.optionD.isNotEmpty()) count++
        if (!q.optionE.isNullOrEmpty()) count++
        if (!q.optionF.isNullOrEmpty()) count++
        return count
    }

    /**
     * Accuracy is computed again from every stored question of the material, not just the current
     * session. A multiple_tf question counts as answered only once it has the "S:" prefix, and it
     * is correct when the text after the prefix equals correctOption. Example: 10 answered with 7
     * correct gives 70f. totalAttempts goes up by one on each call.
     */
    internal suspend fun updateMaterialStatsOnAnswer(materialName: String, isCorrect: Boolean) {
        val coreMat = repository.getMaterialByName(materialName)
        if (coreMat != null) {
            val allQuestions = database.quizDao().getQuestionsForMaterial(materialName)
            val answeredCount = allQuestions.count { q ->
                q.lastSelectedOption != null && (q.type != "multiple_tf" || q.lastSelectedOption?.startsWith("S:") == true)
            }
            val correctCount = allQuestions.count { q ->
                val opt = q.lastSelectedOption
                if (opt == null) false
                else if (q.type == "multiple_tf") {
                    opt.startsWith("S:") && opt.substring(2) == q.correctOption
                } else {
                    opt == q.correctOption
                }
            }
            val computedAccuracy = if (answeredCount > 0) {
                (correctCount.toFloat() / answeredCount) * 100f
            } else 0f
            
            val currentTime = System.currentTimeMillis()
            val updatedMat = coreMat.copy(
                lastPassAccuracy = computedAccuracy,
                lastStudiedDate = currentTime,
                totalAttempts = coreMat.totalAttempts + 1,
                correctAttempts = if (isCorrect) coreMat.correctAttempts + 1 else coreMat.correctAttempts
            )
            repository.updateMaterial(updatedMat)
        }
        // The workspace copy of the material gets the same calculation. If the name exists in both
        // stores, both are updated.
        val wsMat = repository.getWorkspaceMaterialByName(materialName)
        if (wsMat != null) {
            val allQuestions = repository.getWorkspaceQuestionsForMaterial(materialName)
            val answeredCount = allQuestions.count { q ->
                q.lastSelectedOption != null && (q.type != "multiple_tf" || q.lastSelectedOption?.startsWith("S:") == true)
            }
            val correctCount = allQuestions.count { q ->
                val opt = q.lastSelectedOption
                if (opt == null) false
                else if (q.type == "multiple_tf") {
                    opt.startsWith("S:") && opt.substring(2) == q.correctOption
                } else {
                    opt == q.correctOption
                }
            }
            val computedAccuracy = if (answeredCount > 0) {
                (correctCount.toFloat() / answeredCount) * 100f
            } else 0f
            
            val currentTime = System.currentTimeMillis()
            val updatedMat = wsMat.copy(
                lastPassAccuracy = computedAccuracy,
                lastStudiedDate = currentTime,
                totalAttempts = wsMat.totalAttempts + 1,
                correctAttempts = if (isCorrect) wsMat.correctAttempts + 1 else wsMat.correctAttempts
            )
            repository.updateWorkspaceMaterial(updatedMat)
        }
    }

    /**
     * The study status is written in a separate coroutine, so the caller does not wait for the
     * write to finish.
     */
    fun updateStudyStatus(question: QuizQuestion, newStatus: String) {
        coroutineScope.launch {
            updateQuestionStudyStatus(question, newStatus)
        }
    }

    /**
     * Stops at the first question instead of wrapping around.
     */
    fun prevQuestion() {
        if (currentQuestionIndex.value > 0) {
            currentQuestionIndex.value -= 1
        }
    }

    /**
     * On the last question, the session ends and the summary screen opens. Example: with 5
     * questions at index 4, the summary gets the correct count, the number answered and 5. An
     * empty list does nothing. The countdown also calls this method when it reaches zero.
     */
    fun nextQuestion() {
        val index = currentQuestionIndex.value
        val size = displayedQuestions.value.size
        if (index < size - 1) {
            currentQuestionIndex.value = index + 1
        } else if (size > 0) {
            // The session is over: a timed exam's countdown stops with it
            isTimerActive.value = false
            stopTimer()
            navigateTo(Screen.SessionSummary(
                activeMaterialName.value ?: "",
                sessionCorrectCount.value,
                sessionAnsweredIds.value.size,
                size
            ))
        }
    }

    /**
     * Jumps to the first question in the displayed order that has no stored answer. If every
     * question has an answer, it goes back to 0.
     */
    fun resumeFromLastQuestion() {
        val list = displayedQuestions.value
        val lastUnansweredIndex = list.indexOfFirst { it.lastSelectedOption == null }
        if (lastUnansweredIndex != -1) {
            currentQuestionIndex.value = lastUnansweredIndex
        } else {
            currentQuestionIndex.value = 0
        }
    }

    /**
     * The list returns to its unfiltered stored order with the index at the start.
     */
    fun resetFilterAndShuffle() {
        quizFilter.value = QuizFilter.ALL
        isShuffleMode.value = false
        currentQuestionIndex.value = 0
        shuffledOrder.value = emptyList()
    }

    /**
     * Launches one coroutine for each material. For each material, it writes back reset copies of
     * the core and workspace questions and clears the attempt statistics, but lastStudiedDate is
     * left unchanged.
     */
    fun restartMaterial() {
        val active = _activeMaterialName.value ?: return
        // A global exam restarts each of its materials
        for (matName in examMaterialNames.value.takeIf { active == "GLOBAL_EXAM" && it.isNotEmpty() } ?: listOf(active)) coroutineScope.launch {
            val coreQuestions = database.quizDao().getQuestionsForMaterial(matName)
            if (coreQuestions.isNotEmpty()) {
                val resetQuestions = coreQuestions.map {
                    it.copy(lastSelectedOption = null, studyStatus = "unseen", timesAttempted = 0, timesCorrect = 0)
                }
                database.quizDao().insertQuestions(resetQuestions)
                val coreMat = repository.getMaterialByName(matName)
                if (coreMat != null) {
                    repository.updateMaterial(coreMat.copy(
                        lastPassAccuracy = null,
                        totalAttempts = 0,
                        correctAttempts = 0
                    ))
                }
            }

            val wsQuestions = repository.getWorkspaceQuestionsForMaterial(matName)
            if (wsQuestions.isNotEmpty()) {
                val resetQuestions = wsQuestions.map {
                    it.copy(lastSelectedOption = null, studyStatus = "unseen", timesAttempted = 0, timesCorrect = 0)
                }
                repository.insertWorkspaceQuestions(resetQuestions)
                val wsMat = repository.getWorkspaceMaterialByName(matName)
                if (wsMat != null) {
                    repository.updateWorkspaceMaterial(wsMat.copy(
                        lastPassAccuracy = null,
                        totalAttempts = 0,
                        correctAttempts = 0
                    ))
                }
            }
            // Session state is reset only after the stored progress has been cleared.
            // A restart from Review runs the whole quiz again, not the last session's answers
            if (quizFilter.value == QuizFilter.SESSION_RESULTS) quizFilter.value = QuizFilter.ALL
            // These resets run inside every material's coroutine, so a global exam resets them
            // once for each material.
            currentQuestionIndex.value = 0
            sessionCorrectCount.value = 0
            sessionAnsweredIds.value = emptySet()
        }
    }

    /**
     * The active name is read before the launch, so the coroutine works with the material that was
     * active when this method was called.
     */
    fun restoreMaterialProgress(questions: List<QuizQuestion>, targetIndex: Int) {
        val matName = _activeMaterialName.value
        coroutineScope.launch {
            // A global exam's questions go back to their own materials
            if (matName == "GLOBAL_EXAM") questions.groupBy { it.materialName }.forEach { (name, list) -> restoreMaterialProgress(this@QuizExecutionCoordinator, name, list, targetIndex) }
            else restoreMaterialProgress(this@QuizExecutionCoordinator, matName, questions, targetIndex)
        }
    }

    /**
     * The limits, examMaterialNames and isTimerActive are left as they are; each start method sets
     * its own values.
     */
    fun clearActiveMaterial() {
        _activeMaterialName.value = null
        quizFilter.value = QuizFilter.ALL
        isShuffleMode.value = false
        isShuffleOptions.value = getShuffleOptionsDefault()
        currentQuestionIndex.value = 0
        shuffledOrder.value = emptyList()
        sessionCorrectCount.value = 0
        sessionAnsweredIds.value = emptySet()
        stopTimer()
    }

    /**
     * Parses coverageSectionsJson as a JSON array of strings with a lenient reader. A JSON null or
     * any exception returns an empty list, and a new Moshi instance is built on each call.
     */
    fun getCoverageSections(material: QuizMaterial): List<String> {
        return try {
            val moshi = com.squareup.moshi.Moshi.Builder().build()
            val listType = com.squareup.moshi.Types.newParameterizedType(List::class.java, String::class.java)
            val adapter = moshi.adapter<List<String>>(listType)
            adapter.fromJson(com.squareup.moshi.JsonReader.of(okio.Buffer().writeUtf8(material.coverageSectionsJson)).apply { isLenient = true }) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

}
