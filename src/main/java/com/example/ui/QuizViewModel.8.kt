package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.classexam.ClassExam
import com.example.classexam.ClassGroup
import com.example.data.OsceChatMessage
import com.example.data.OsceEvaluationResult
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import com.example.rag.DraftGeneratedQuiz
import com.example.rag.GenerationProgressState
import com.example.rag.MedicalDifficultyLevel
import com.example.rag.RagPipelineEngine
import com.example.rag.RagSearchResult
import com.example.rag.semantic.RelatedQuestionRanker
import com.example.ui.coordinator.ClassExamCoordinator
import com.example.ui.coordinator.OsceSimulationCoordinator
import com.example.ui.coordinator.PendingOsceUpload
import com.example.ui.coordinator.RagQuizGenCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Every action below only forwards to one of three coordinators with its arguments unchanged, so
 * behavior lives there and this class stays a thin facade. As an AndroidViewModel it holds the
 * Application rather than an Activity, so it can outlive configuration changes without leaking a
 * screen.
 */
class QuizViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each lateinit field must be assigned before its first use. Reading it earlier throws
     * UninitializedPropertyAccessException, and that includes any action method that reaches this
     * coordinator.
     */
    private lateinit var osceSimulationCoordinator: OsceSimulationCoordinator

    private lateinit var ragQuizGenCoordinator: RagQuizGenCoordinator

    /**
     * The private setter only stops callers from swapping the flow itself. They can still collect
     * it, and the flow is not typed as mutable here.
     */
    lateinit var osceMessages: StateFlow<List<OsceChatMessage>>
        private set
    lateinit var osceTimerSecondsLeft: StateFlow<Int>
        private set
    lateinit var osceIsActive: StateFlow<Boolean>
        private set
    lateinit var osceIsPatientThinking: StateFlow<Boolean>
        private set
    lateinit var osceIsEvaluating: StateFlow<Boolean>
        private set
    lateinit var osceEvaluationResult: StateFlow<OsceEvaluationResult?>
        private set
    lateinit var osceAudioEnabled: StateFlow<Boolean>
        private set
    lateinit var osceIsSpeaking: StateFlow<Boolean>
        private set
    lateinit var osceIsListening: StateFlow<Boolean>
        private set
    lateinit var osceSelectedTimerMinutes: StateFlow<Int>
        private set
    lateinit var pendingOsceUpload: StateFlow<PendingOsceUpload?>
        private set

    private lateinit var classExamCoordinator: ClassExamCoordinator

    /**
     * This is readable from outside but can only be replaced from inside this class.
     */
    lateinit var ragEngine: RagPipelineEngine
        private set
    /**
     * These are exposed as MutableStateFlow, so a holder can write .value directly and skip the
     * setRag* methods. The private setter guards only the reference.
     */
    lateinit var ragQueryText: MutableStateFlow<String>
        private set
    lateinit var ragSearchResults: MutableStateFlow<List<RagSearchResult>>
        private set
    lateinit var ragIsSearching: MutableStateFlow<Boolean>
        private set
    lateinit var ragGenerationProgress: MutableStateFlow<GenerationProgressState?>
        private set
    lateinit var ragDraftQuiz: MutableStateFlow<DraftGeneratedQuiz?>
        private set
    lateinit var ragSelectedDifficulty: MutableStateFlow<MedicalDifficultyLevel>
        private set
    lateinit var ragCustomInstructions: MutableStateFlow<String>
        private set
    lateinit var ragSourceNotes: MutableStateFlow<String>
        private set
    lateinit var ragMaterialTitle: MutableStateFlow<String>
        private set
    lateinit var ragSelectedSubject: MutableStateFlow<String>
        private set
    lateinit var ragIsPastQuestionMode: MutableStateFlow<Boolean>
        private set
    lateinit var ragPromptStyleMode: MutableStateFlow<Int>
        private set
    lateinit var ragStyleFallbackNotification: MutableStateFlow<String?> // Notification if default fallback prompt was used
        private set
    lateinit var ragPdfBase64: MutableStateFlow<String?>
        private set

    // Inline Generation support
    lateinit var targetGenMaterial: MutableStateFlow<WorkspaceMaterial?>
        private set
    lateinit var isGenInProgress: MutableStateFlow<Boolean>
        private set
    lateinit var genErrorMessage: MutableStateFlow<String?>
        private set
    lateinit var genStrategyMode: MutableStateFlow<Int>
        private set
    lateinit var genCustomPrompt: MutableStateFlow<String>
        private set
    lateinit var genProgressMessage: MutableStateFlow<String>
        private set
    lateinit var genQuestionCount: MutableStateFlow<Int>
        private set
    lateinit var relatedPastQuestionsMaterial: MutableStateFlow<WorkspaceMaterial?>
        private set
    lateinit var relatedPastQuestionsQuery: MutableStateFlow<String>
        private set
    lateinit var relatedPastQuestionsResults: MutableStateFlow<List<WorkspaceQuestion>>
        private set
    /**
     * The map is keyed by String. relatedKey below returns a String built by the same coordinator,
     * which keeps the key format in one place.
     */
    lateinit var relatedPastQuestionsTiers: MutableStateFlow<Map<String, RelatedQuestionRanker.Tier>>
        private set
    lateinit var relatedPastQuestionsDisplayLimit: MutableStateFlow<Int>
        private set
    lateinit var isRelatedPastQuestionsLoading: MutableStateFlow<Boolean>
        private set
    lateinit var relatedPastQuestionsIsGlobal: MutableStateFlow<Boolean>
        private set
    lateinit var userClasses: StateFlow<List<ClassGroup>>
        private set
    lateinit var teacherClasses: StateFlow<List<ClassGroup>>
        private set
    lateinit var classExams: StateFlow<List<ClassExam>>
        private set
    /**
     * Only this refresh flag is exposed as mutable, while the class lists are read-only
     * StateFlows.
     */
    lateinit var isRefreshingTeacherClasses: MutableStateFlow<Boolean>
        private set

    // OSCE SIMULATION ACTIONS
    fun toggleOsceAudio(enabled: Boolean? = null) {
        // A null argument is passed through as-is, and the coordinator decides what no explicit
        // value means.
        osceSimulationCoordinator.toggleOsceAudio(enabled)
    }

    fun setOsceListening(listening: Boolean) {
        osceSimulationCoordinator.setOsceListening(listening)
    }

    /**
     * The force flag defaults to false and is forwarded without any check here.
     */
    fun speakOsceText(text: String, force: Boolean = false) {
        osceSimulationCoordinator.speakOsceText(text, force)
    }

    fun stopOsceSpeaking() {
        osceSimulationCoordinator.stopOsceSpeaking()
    }

    fun loadCustomOsceChecklists() {
        osceSimulationCoordinator.loadCustomOsceChecklists()
    }

    fun prepareUploadedOsceChecklist(fileName: String, extractedText: String) {
        osceSimulationCoordinator.prepareUploadedOsceChecklist(fileName, extractedText)
    }

    fun commitUploadedOsceChecklist(title: String, subject: String, extractedText: String) {
        osceSimulationCoordinator.commitUploadedOsceChecklist(title, subject, extractedText)
    }

    fun dismissPendingOsceUpload() {
        osceSimulationCoordinator.dismissPendingOsceUpload()
    }

    fun addUploadedOsceChecklist(fileName: String, extractedText: String) {
        osceSimulationCoordinator.addUploadedOsceChecklist(fileName, extractedText)
    }

    fun deleteCustomOsceChecklist(id: String) {
        osceSimulationCoordinator.deleteCustomOsceChecklist(id)
    }

    fun setOsceTimerMinutes(minutes: Int) {
        osceSimulationCoordinator.setOsceTimerMinutes(minutes)
    }

    fun startOsceSession(caseId: String, timerMinutes: Int) {
        osceSimulationCoordinator.startOsceSession(caseId, timerMinutes)
    }

    fun updatePatientAffectForStudentText(text: String) {
        osceSimulationCoordinator.updatePatientAffectForStudentText(text)
    }

    fun sendStudentSpeechToPatient(userText: String, onPatientSpeak: (String) -> Unit) {
        // The callback is handed to the coordinator, which decides when and on which thread it
        // runs.
        osceSimulationCoordinator.sendStudentSpeechToPatient(userText, onPatientSpeak)
    }

    fun finishAndEvaluateOsceSession() {
        osceSimulationCoordinator.finishAndEvaluateOsceSession()
    }

    // ==========================================
    // PDF TO MCQ QUIZ PIPELINE & RAG ENGINE WORKFLOW
    // ==========================================
    fun setGenQuestionCount(count: Int) {
        ragQuizGenCoordinator.setGenQuestionCount(count)
    }

    fun openQuizGenDialog(material: WorkspaceMaterial) {
        ragQuizGenCoordinator.openQuizGenDialog(material)
    }

    fun closeQuizGenDialog() {
        ragQuizGenCoordinator.closeQuizGenDialog()
    }

    fun setGenStrategyMode(mode: Int) {
        ragQuizGenCoordinator.setGenStrategyMode(mode)
    }

    fun setGenCustomPrompt(prompt: String) {
        ragQuizGenCoordinator.setGenCustomPrompt(prompt)
    }

    /**
     * Callers should build keys through this rather than concatenating the name and id themselves,
     * so they match what the coordinator produces.
     */
    fun relatedKey(materialName: String, questionId: Int): String =
        ragQuizGenCoordinator.relatedKey(materialName, questionId)

    fun setRelatedPastQuestionsScope(isGlobal: Boolean) {
        ragQuizGenCoordinator.setRelatedPastQuestionsScope(isGlobal)
    }

    fun openRelatedPastQuestionsSheet(material: WorkspaceMaterial, initialQuery: String = "") {
        ragQuizGenCoordinator.openRelatedPastQuestionsSheet(material, initialQuery)
    }

    fun setRelatedPastQuestionsQuery(query: String) {
        ragQuizGenCoordinator.setRelatedPastQuestionsQuery(query)
    }

    fun loadMoreRelatedPastQuestions(increment: Int = 20) {
        // Each call asks for 20 more by default. Any other increment, including zero or negative,
        // is forwarded without a range check.
        ragQuizGenCoordinator.loadMoreRelatedPastQuestions(increment)
    }

    fun showAllRelatedPastQuestions() {
        ragQuizGenCoordinator.showAllRelatedPastQuestions()
    }

    fun practiceRelatedPastQuestions(limit: Int? = null) {
        // A null limit is forwarded unchanged and is not replaced with a number here.
        ragQuizGenCoordinator.practiceRelatedPastQuestions(limit)
    }

    fun searchRelatedPastQuestions(query: String, subject: String, excludeMaterialName: String? = null) {
        // A null excludeMaterialName is passed straight through.
        ragQuizGenCoordinator.searchRelatedPastQuestions(query, subject, excludeMaterialName)
    }

    fun closeRelatedPastQuestionsSheet() {
        ragQuizGenCoordinator.closeRelatedPastQuestionsSheet()
    }

    // RAG Engine Inputs
    fun setRagQueryText(text: String) {
        ragQuizGenCoordinator.setRagQueryText(text)
    }

    fun setRagMaterialTitle(text: String) {
        ragQuizGenCoordinator.setRagMaterialTitle(text)
    }

    fun setRagSourceNotes(text: String) {
        ragQuizGenCoordinator.setRagSourceNotes(text)
    }

    fun setRagPdfBase64(base64: String?) {
        ragQuizGenCoordinator.setRagPdfBase64(base64)
    }

    fun setRagCustomInstructions(text: String) {
        ragQuizGenCoordinator.setRagCustomInstructions(text)
    }

    fun setRagSelectedSubject(subject: String) {
        ragQuizGenCoordinator.setRagSelectedSubject(subject)
    }

    fun setRagSelectedDifficulty(level: MedicalDifficultyLevel) {
        ragQuizGenCoordinator.setRagSelectedDifficulty(level)
    }

    fun setRagIsPastQuestionMode(isPast: Boolean) {
        ragQuizGenCoordinator.setRagIsPastQuestionMode(isPast)
    }

    fun setRagPromptStyleMode(mode: Int) {
        ragQuizGenCoordinator.setRagPromptStyleMode(mode)
    }

    fun clearStyleFallbackNotification() {
        ragQuizGenCoordinator.clearStyleFallbackNotification()
    }

    // RAG Pipeline Search Execution
    fun performSemanticSearch() {
        ragQuizGenCoordinator.performSemanticSearch()
    }

    fun findRelatedPastQuestionsForMaterial(materialName: String, subjectName: String = "", studyText: String = "") {
        ragQuizGenCoordinator.findRelatedPastQuestionsForMaterial(materialName, subjectName, studyText)
    }

    fun startCoverageGeneration() {
        ragQuizGenCoordinator.startCoverageGeneration()
    }

    /**
     * studyText defaults to an empty string and pdfSlug to null. Both are forwarded in the same
     * order as they are declared.
     */
    fun launchQuizGenerationForMaterial(
        materialName: String,
        subjectName: String,
        isPastQuestion: Boolean,
        studyText: String = "",
        pdfSlug: String? = null
    ) {
        ragQuizGenCoordinator.launchQuizGenerationForMaterial(
            materialName,
            subjectName,
            isPastQuestion,
            studyText,
            pdfSlug
        )
    }

    fun resetMaterialGenerationProgress(materialName: String) {
        ragQuizGenCoordinator.resetMaterialGenerationProgress(materialName)
    }

    fun reevaluateMaterialChunks(materialName: String) {
        ragQuizGenCoordinator.reevaluateMaterialChunks(materialName)
    }

    fun startInPlaceQuizGeneration() {
        ragQuizGenCoordinator.startInPlaceQuizGeneration()
    }

    fun saveDraftQuizToWorkspace(onComplete: (String) -> Unit) {
        // This returns before the save finishes. The result arrives only through onComplete,
        // whenever the coordinator calls it.
        ragQuizGenCoordinator.saveDraftQuizToWorkspace(onComplete)
    }

    fun startPost100PercentTagCombinationGeneration(material: WorkspaceMaterial, count: Int = 10) {
        ragQuizGenCoordinator.startPost100PercentTagCombinationGeneration(material, count)
    }

    fun getCustomMasterPrompt(): String {
        return ragQuizGenCoordinator.getCustomMasterPrompt()
    }

    fun saveCustomMasterPrompt(template: String): Boolean {
        // The Boolean result comes straight from the coordinator, and nothing is retried here.
        return ragQuizGenCoordinator.saveCustomMasterPrompt(template)
    }

    fun resetMasterPromptToDefault() {
        ragQuizGenCoordinator.resetMasterPromptToDefault()
    }

    fun validateCustomPrompt(template: String): List<String> {
        // This returns the coordinator's list unchanged.
        return ragQuizGenCoordinator.validateCustomPrompt(template)
    }

    fun launchQuizFromRagSearchResults() {
        ragQuizGenCoordinator.launchQuizFromRagSearchResults()
    }

    // Class exams
    // Set of completed-exam IDs whose result popup the student has already dismissed.
    fun getDismissedCompletedExamIds(): Set<String> =
        classExamCoordinator.getDismissedCompletedExamIds()

    // Refreshes the teacher's own classes.
    fun refreshTeacherClasses(onComplete: ((Int) -> Unit)? = null) {
        // The callback is optional and receives an Int from the coordinator. When it is null, the
        // refresh runs with nothing reported back to the caller.
        classExamCoordinator.refreshTeacherClasses(onComplete)
    }

}
