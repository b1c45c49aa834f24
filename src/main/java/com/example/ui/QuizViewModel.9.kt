package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.classexam.ClassExam
import com.example.classexam.ExamResult
import com.example.data.ExamReadinessMetrics
import com.example.data.GlobalStats
import com.example.data.LibraryMaterialWithStats
import com.example.data.MaterialWithStats
import com.example.data.QuizMaterial
import com.example.data.QuizQuestion
import com.example.data.SubjectPerformance
import com.example.sync.DiscoveredSender
import com.example.ui.coordinator.AnalyticsCoordinator
import com.example.ui.coordinator.ClassExamCoordinator
import com.example.ui.coordinator.ExamSubmitOutcome
import com.example.ui.coordinator.QuizExecutionCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds navigation state and passes quiz, analytics and class-exam work to the coordinators. Most
 * members just forward to those coordinators or expose repository flows.
 */
class QuizViewModel(
    application: Application,
    private val repository: QuizRepository,
    private val wifiSyncManager: WifiSyncManager,
    private val bluetoothSyncManager: BluetoothSyncManager,
    val geminiAiManager: GeminiAiManager
) : AndroidViewModel(application) {

    // Delegated coordinators for single-responsibility operations
    private val quizExecutionCoordinator = QuizExecutionCoordinator(repository, viewModelScope)
    /**
     * All coordinators run on viewModelScope, so their coroutines are cancelled when this view
     * model is cleared.
     */
    private val analyticsCoordinator = AnalyticsCoordinator(repository, viewModelScope)
    private val classExamCoordinator = ClassExamCoordinator(repository, wifiSyncManager, viewModelScope)

    // Wi-Fi exam hub and cloud exam sync state
    val isWifiHubHosting = repository.isWifiHubHosting
    val hostingConnectedStudents = repository.hostingConnectedStudents
    val hostingExam = repository.hostingExam
    val hostingIpAddress = repository.hostingIpAddress
    val isScanningWifiHubs = repository.isScanningWifiHubs
    val discoveredExamHubs = repository.discoveredExamHubs
    val activeExamHubIp = repository.activeExamHubIp
    val isSyncingCloudExams = repository.isSyncingCloudExams

    // Screen State
    private val _currentScreen = MutableStateFlow<Screen>(Screen.Dashboard)
    val currentScreen: StateFlow<Screen> = _currentScreen
    /**
     * A plain list, not a flow. Only currentScreen is observable, and the stack is changed only
     * through navigateTo and navigateBack.
     */
    private val backStack = mutableListOf<Screen>()

    // Material flows from the repository
    val libraryMaterials = repository.libraryMaterials
    val materials = repository.allMaterials
    val globalStats = repository.globalStats

    // Daily question goal
    val dailyQuestionsGoal = MutableStateFlow(preferencesManager.getDailyQuestionsGoal())

    // Subject Performances Calculated
    val subjectPerformances = repository.subjectPerformances
    val todayAnsweredCount = repository.todayAnsweredCount
    val studyStreakDays = repository.studyStreakDays
    val osceEvaluatedPassRate = repository.osceEvaluatedPassRate
    val examReadinessMetrics = repository.examReadinessMetrics

    // ActiveQuiz Properties
    private val _activeMaterialId = MutableStateFlow<Long?>(null)
    val activeMaterialName: StateFlow<String> = MutableStateFlow("")
    val activeMaterial: StateFlow<QuizMaterial?> = MutableStateFlow<QuizMaterial?>(null)
    val rawQuestions: StateFlow<List<QuizQuestion>> = MutableStateFlow<List<QuizQuestion>>(emptyList())

    val quizFilter = MutableStateFlow(QuizFilter.ALL)
    val isShuffleMode = MutableStateFlow(false)
    val isShuffleOptions = MutableStateFlow(false)

    /**
     * Comes from the coordinator. The filter and shuffle flags declared here are separate
     * MutableStateFlow instances.
     */
    val displayedQuestions: StateFlow<List<QuizQuestion>> = quizExecutionCoordinator.displayedQuestions

    val currentQuestionIndex = MutableStateFlow(0)

    val isTimerActive = MutableStateFlow(false)
    val timeLeft = MutableStateFlow(0)

    val currentQuestion: StateFlow<QuizQuestion?> = quizExecutionCoordinator.currentQuestion

    fun refreshSingleClass(classId: String, onComplete: ((Int) -> Unit)? = null) = classExamCoordinator.refreshSingleClass(classId, onComplete)
    fun deleteCompletedExamFromDevice(examId: String, onComplete: (() -> Unit)? = null) = classExamCoordinator.deleteCompletedExamFromDevice(examId, onComplete)

    // --- CLASS EXAM & ADMINISTRATION DELEGATORS ---
    val MAX_CLASSES_STANDARD: Int get() = classExamCoordinator.MAX_CLASSES_STANDARD
    val MAX_EXAMS_PER_CLASS_STANDARD: Int get() = classExamCoordinator.MAX_EXAMS_PER_CLASS_STANDARD
    val MAX_QUESTIONS_PER_EXAM_STANDARD: Int get() = classExamCoordinator.MAX_QUESTIONS_PER_EXAM_STANDARD
    val MAX_QUESTIONS_PER_EXAM_ADMIN: Int get() = classExamCoordinator.MAX_QUESTIONS_PER_EXAM_ADMIN

    fun isClassExamAdmin(): Boolean = classExamCoordinator.isClassExamAdmin()
    fun isTeacherOfClass(classId: String): Boolean = classExamCoordinator.isTeacherOfClass(classId)
    fun canCreateClassGroup(): Boolean = classExamCoordinator.canCreateClassGroup()
    fun canCreateExamForClass(classId: String): Boolean = classExamCoordinator.canCreateExamForClass(classId)
    fun getMaxQuestionsAllowed(): Int = classExamCoordinator.getMaxQuestionsAllowed()

    fun createClassGroup(name: String, course: String, onResult: ((Boolean, String) -> Unit)? = null) = classExamCoordinator.createClassGroup(name, course, onResult)
    fun joinClassByCode(joinCode: String, callback: (Boolean, String) -> Unit) = classExamCoordinator.joinClassByCode(joinCode, callback)
    fun syncCloudExamsForEnrolledClasses(onComplete: ((Int) -> Unit)? = null) = classExamCoordinator.syncCloudExamsForEnrolledClasses(onComplete)
    fun updateClassGroup(classId: String, newName: String, newCourse: String) = classExamCoordinator.updateClassGroup(classId, newName, newCourse)
    fun deleteClassGroup(classId: String) = classExamCoordinator.deleteClassGroup(classId)
    fun leaveClass(classId: String) = classExamCoordinator.leaveClass(classId)

    fun deleteClassExam(examId: String) = classExamCoordinator.deleteClassExam(examId)
    fun toggleClassExamStatus(examId: String, isOpen: Boolean) = classExamCoordinator.toggleClassExamStatus(examId, isOpen)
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
        onResult: ((Boolean, String) -> Unit)? = null
    ) = classExamCoordinator.createClassExam(classId, title, durationMinutes, poolSource, targetSubject, coreMaterialName, workspaceMaterialName, totalQuestionsCount, isOpen, onResult)

    fun startLocalExamHub(exam: ClassExam) = classExamCoordinator.startLocalExamHub(exam)
    fun stopLocalExamHub() = classExamCoordinator.stopLocalExamHub()
    fun scanForWifiExamHubs() = classExamCoordinator.scanForWifiExamHubs()
    fun joinExamFromWifiHub(hubIp: String, onExamReady: (ClassExam) -> Unit, onError: (String) -> Unit) = classExamCoordinator.joinExamFromWifiHub(hubIp, onExamReady, onError)
    fun recordScorecardFromQrToken(token: String) = classExamCoordinator.recordScorecardFromQrToken(token)

    /**
     * Suspends, so it must be called from a coroutine.
     */
    suspend fun getQuestionsForExam(exam: ClassExam): List<QuizQuestion> = classExamCoordinator.getQuestionsForExam(exam)
    fun fetchExamResults(examId: String, callback: (List<ExamResult>) -> Unit) = classExamCoordinator.fetchExamResults(examId, callback)
    fun hasUserSubmittedExam(examId: String): Boolean = classExamCoordinator.hasUserSubmittedExam(examId)
    fun getUserExamResult(examId: String): ExamResult? = classExamCoordinator.getUserExamResult(examId)

    fun submitClassExam(
        exam: ClassExam,
        answers: Map<Int, String>,
        questionCount: Int,
        infractions: Int = 0,
        preferredIdentity: String? = null,
        onResult: (ExamSubmitOutcome) -> Unit
    ) = classExamCoordinator.submitClassExam(exam, answers, questionCount, infractions, preferredIdentity, onResult)

    fun getPendingScorecardToken(examId: String): String? = classExamCoordinator.getPendingScorecardToken(examId)

    fun getOfflineExamResults(examId: String): List<ExamResult> = classExamCoordinator.getOfflineResults(examId)

    fun removeClassMember(classId: String, memberUid: String, onResult: ((Boolean, String) -> Unit)? = null) = classExamCoordinator.removeClassMember(classId, memberUid, onResult)

    fun retryPendingSubmissions() = classExamCoordinator.retryPendingSubmissions()
    fun exportScoresheetCsv(examTitle: String, results: List<ExamResult>): String? = classExamCoordinator.exportScoresheetCsv(examTitle, results)

    /**
     * Pushes the current screen only when it differs from the target, so re-navigating to the
     * screen already shown adds no back entry. Any screen other than Quiz stops the quiz timer,
     * and this includes moves made by navigateBack. Reaching Dashboard resets history and clears
     * the active material.
     */
    fun navigateTo(screen: Screen, addToBackStack: Boolean = true) {
        // The current screen is captured before it is replaced. Pushing after the assignment would
        // store the target instead.
        if (addToBackStack && _currentScreen.value != screen) {
            backStack.add(_currentScreen.value)
        }
        _currentScreen.value = screen
        // Applies to every non-Quiz screen, so opening any other screen from a quiz stops its
        // countdown.
        if (screen !is Screen.Quiz) {
            quizExecutionCoordinator.stopTimer()
        }
        // Close the AI sheet when a class exam starts running
        if (screen is Screen.ClassExamRunner) {
            toggleAiSheet(false)
        }
        if (screen == Screen.Dashboard) {
            // Dashboard is the root. The stack is cut down to a single Dashboard entry, so older
            // history from before the dashboard visit can't be reached with back.
            backStack.clear()
            backStack.add(Screen.Dashboard)
            quizExecutionCoordinator.clearActiveMaterial()
        }
    }

    fun navigateBack() {
        if (backStack.isNotEmpty()) {
            // Passes addToBackStack = false so the screen being left is not pushed again.
            // Otherwise each back step would add an entry and history would never shrink.
            val prevScreen = backStack.removeAt(backStack.size - 1)
            navigateTo(prevScreen, addToBackStack = false)
        } else {
            // An empty stack falls back to Dashboard instead of doing nothing, so back always
            // lands somewhere.
            navigateTo(Screen.Dashboard, addToBackStack = false)
        }
    }

    fun navigateToSubject(subjectName: String) {
        navigateTo(Screen.SubjectDetail(subjectName))
    }

    fun navigateToMaterialType(subjectName: String, isPastQuestion: Boolean) {
        navigateTo(Screen.MaterialTypeView(subjectName, isPastQuestion))
    }

    fun setDailyGoal(goal: Int) {
        analyticsCoordinator.setDailyGoal(goal)
    }

    fun startQuiz(materialName: String, limit: Int? = null) {
        quizExecutionCoordinator.startQuiz(materialName, limit)
    }

    fun startTimedComprehensiveExam(materialName: String, examLimit: Int = 30) {
        quizExecutionCoordinator.startTimedComprehensiveExam(materialName, examLimit)
    }

    fun startGlobalExam(selectedMaterials: List<String>, limit: Int?) {
        quizExecutionCoordinator.startGlobalExam(selectedMaterials, limit)
    }

    fun startReview(materialName: String) {
        quizExecutionCoordinator.startReview(materialName)
    }

    fun showInfo(materialName: String) {
        quizExecutionCoordinator.showInfo(materialName)
    }

    fun startCram(materialName: String) {
        quizExecutionCoordinator.startCram(materialName)
    }

    fun selectOption(question: QuizQuestion, optionLetter: String) {
        quizExecutionCoordinator.selectOption(question, optionLetter)
    }

    fun selectMultipleTfOption(question: QuizQuestion, index: Int, value: Char) {
        quizExecutionCoordinator.selectMultipleTfOption(question, index, value)
    }

    fun submitMultipleTf(question: QuizQuestion) {
        quizExecutionCoordinator.submitMultipleTf(question)
    }

    fun updateStudyStatus(question: QuizQuestion, newStatus: String) {
        quizExecutionCoordinator.updateStudyStatus(question, newStatus)
    }

    fun resetFilterAndShuffle() {
        quizExecutionCoordinator.resetFilterAndShuffle()
    }

    fun resumeFromLastQuestion() {
        quizExecutionCoordinator.resumeFromLastQuestion()
    }

    fun restartMaterial() {
        quizExecutionCoordinator.restartMaterial()
    }
    
    fun restoreMaterialProgress(questions: List<QuizQuestion>, targetIndex: Int) {
        quizExecutionCoordinator.restoreMaterialProgress(questions, targetIndex)
    }

    fun prevQuestion() {
        quizExecutionCoordinator.prevQuestion()
    }

    fun nextQuestion() {
        quizExecutionCoordinator.nextQuestion()
    }

    // Formatting helper for Material names
    fun formatDisplayName(name: String): String {
        // The .pdf or .PDF suffix is removed before separators are replaced, so
        // "cardio-vascular__notes.PDF" becomes "Cardio Vascular Notes". A mixed-case suffix such
        // as ".Pdf" stays. Empty pieces from repeated separators are dropped. Each word is
        // lowercased and then capitalised, so "ECG" becomes "Ecg".
        return name.removeSuffix(".pdf")
            .removeSuffix(".PDF")
            .replace("-", " ")
            .replace("_", " ")
            .split(" ")
            .filter { it.isNotBlank() }
            .joinToString(" ") { word -> word.lowercase().replaceFirstChar { it.uppercase() } }
    }

}
