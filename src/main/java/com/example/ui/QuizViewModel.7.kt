package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.OsceChecklist
import com.example.data.PatientAffect
import com.example.data.QuizQuestion
import com.example.data.QuizRepository
import com.example.importexport.ImportCommitResult
import com.example.importexport.ImportPreviewResult
import com.example.meddeck.MeddeckEngine
import com.example.meddeck.MeddeckImportResult
import com.example.sync.DiscoveredSender
import com.example.ui.coordinator.AiAssistantCoordinator
import com.example.ui.coordinator.UniversalImportExportCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Annotating the class with this marker passes the opt-in requirement on to every caller that uses
 * it.
 */
@kotlinx.coroutines.ExperimentalCoroutinesApi
class QuizViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every lateinit field must be assigned before any method touches it. Otherwise the access
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var repository: QuizRepository
    private lateinit var universalImportExportCoordinator: UniversalImportExportCoordinator

    private lateinit var aiAssistantCoordinator: AiAssistantCoordinator

    private lateinit var prefs: android.content.SharedPreferences


    lateinit var autoShowExplanations: MutableStateFlow<Boolean>
    lateinit var shuffleOptionsEnabled: MutableStateFlow<Boolean>
    lateinit var hapticFeedbackEnabled: MutableStateFlow<Boolean>
    lateinit var defaultExamTimerSeconds: MutableStateFlow<Int>

    /**
     * The flow is updated first so observers see the change at once. apply() then persists it
     * asynchronously. The same pattern holds for the three setters below.
     */
    fun setAutoShowExplanations(enabled: Boolean) {
        autoShowExplanations.value = enabled
        prefs.edit().putBoolean("pref_auto_show_explanations", enabled).apply()
    }

    fun setShuffleOptionsEnabled(enabled: Boolean) {
        shuffleOptionsEnabled.value = enabled
        prefs.edit().putBoolean("pref_shuffle_options", enabled).apply()
    }

    fun setHapticFeedbackEnabled(enabled: Boolean) {
        hapticFeedbackEnabled.value = enabled
        prefs.edit().putBoolean("pref_haptic_feedback", enabled).apply()
    }

    fun setDefaultExamTimerSeconds(seconds: Int) {
        defaultExamTimerSeconds.value = seconds
        prefs.edit().putInt("pref_default_exam_timer_sec", seconds).apply()
    }

    lateinit var meddeckEngine: MeddeckEngine
    lateinit var meddeckOperationStatus: MutableStateFlow<String>

    fun exportWorkspaceMeddeck(
        materialNames: List<String>,
        onResult: (ByteArray, String) -> Unit
    ) {
        universalImportExportCoordinator.exportWorkspaceMeddeck(materialNames, onResult)
    }

    fun importWorkspaceMeddeck(
        meddeckBytes: ByteArray,
        onResult: (MeddeckImportResult, String) -> Unit
    ) {
        universalImportExportCoordinator.importWorkspaceMeddeck(meddeckBytes, onResult)
    }

    fun startMeddeckP2pServer(selectedMaterialNames: List<String>) {
        universalImportExportCoordinator.startMeddeckP2pServer(selectedMaterialNames)
    }

    fun downloadAndImportP2pMeddeck(
        senderIp: String,
        onResult: (MeddeckImportResult, String) -> Unit
    ) {
        universalImportExportCoordinator.downloadAndImportP2pMeddeck(senderIp, onResult)
    }


    lateinit var importState: StateFlow<ImportResult>


    lateinit var localIp: MutableStateFlow<String>
    lateinit var isSharing: MutableStateFlow<Boolean>
    lateinit var sharingMaterialName: MutableStateFlow<String>
    lateinit var discoveredSenders: MutableStateFlow<List<DiscoveredSender>>
    lateinit var isScanning: MutableStateFlow<Boolean>
    lateinit var syncProgress: MutableStateFlow<String>

    lateinit var showCustomerSupportDialog: MutableStateFlow<Boolean>
        
    // ----- Custom Scientific Calculator -----
    lateinit var showScientificCalculator: MutableStateFlow<Boolean>
    

    // --- AI Assistant State ---
    lateinit var aiUserApiKey: StateFlow<String>
    lateinit var forceOnDeviceMode: StateFlow<Boolean>
    lateinit var showAiSheet: StateFlow<Boolean>
    lateinit var aiMessages: StateFlow<List<AiChatMessage>>
    lateinit var aiIsLoading: StateFlow<Boolean>

    // --- OSCE Browser State ---
    lateinit var customOsceCases: StateFlow<List<OsceChecklist>>
    lateinit var allOsceCases: StateFlow<List<OsceChecklist>>
    lateinit var activeOsceCase: StateFlow<OsceChecklist?>
    lateinit var oscePatientAffect: StateFlow<PatientAffect>

    /**
     * Only read as a snapshot by getActiveStudyContext.
     */
    private lateinit var currentQuestion: StateFlow<QuizQuestion?>
    /**
     * Drives the exam check in toggleAiSheet and the context passed to the assistant.
     */
    private lateinit var _currentScreen: MutableStateFlow<Screen>


    fun importMaterial(jsonString: String, subject: String, isPastQuestion: Boolean) {
        universalImportExportCoordinator.importMaterial(jsonString, subject, isPastQuestion)
    }

    fun importMultipleMaterials(uris: List<android.net.Uri>, context: android.content.Context, subject: String, isPastQuestion: Boolean) {
        universalImportExportCoordinator.importMultipleMaterials(uris, context, subject, isPastQuestion)
    }

    fun importFolder(treeUri: android.net.Uri, context: android.content.Context, subject: String, isPastQuestion: Boolean) {
        universalImportExportCoordinator.importFolder(treeUri, context, subject, isPastQuestion)
    }

    fun importAdminBatchJson(
        uris: List<android.net.Uri>,
        context: android.content.Context,
        targetWorkspace: com.example.workspace.model.UnifiedWorkspace,
        targetSubject: String,
        isPastQuestion: Boolean
    ) {
        // This runs before the coordinator call so the target subject is ensured before any rows
        // are written under it.
        ensureCustomSubjectExists(targetSubject)
        universalImportExportCoordinator.importAdminBatchJson(uris, context, targetWorkspace, targetSubject, isPastQuestion)
    }

    fun importAdminFolderJson(
        treeUri: android.net.Uri,
        context: android.content.Context,
        targetWorkspace: com.example.workspace.model.UnifiedWorkspace,
        targetSubject: String,
        isPastQuestion: Boolean
    ) {
        // Same ordering as the batch import: the subject is ensured first.
        ensureCustomSubjectExists(targetSubject)
        universalImportExportCoordinator.importAdminFolderJson(treeUri, context, targetWorkspace, targetSubject, isPastQuestion)
    }


    fun clearImportState() {
        universalImportExportCoordinator.clearImportState()
    }

    // --- ENCRYPTED VAULT IMPORT / EXPORT ---
    fun exportEncryptedWorkspaceVault(
        context: android.content.Context,
        uri: android.net.Uri,
        onResult: (Boolean, String) -> Unit
    ) {
        universalImportExportCoordinator.exportEncryptedWorkspaceVault(context, uri, onResult)
    }

    fun importEncryptedWorkspaceVault(
        context: android.content.Context,
        uri: android.net.Uri,
        onResult: (Boolean, String) -> Unit
    ) {
        universalImportExportCoordinator.importEncryptedWorkspaceVault(context, uri, onResult)
    }

    // --- UNIFIED WORKSPACE IMPORT / EXPORT ---
    fun previewWorkspaceImport(
        bytes: ByteArray,
        filename: String,
        formatType: String
    ): ImportPreviewResult {
        return universalImportExportCoordinator.previewWorkspaceImport(bytes, filename, formatType)
    }

    /**
     * This takes the result of previewWorkspaceImport, so a preview must be produced before
     * anything is committed.
     */
    fun commitWorkspaceImport(
        preview: ImportPreviewResult,
        onResult: (ImportCommitResult, String) -> Unit
    ) {
        universalImportExportCoordinator.commitWorkspaceImport(preview, onResult)
    }

    fun exportWorkspaceData(
        formatType: String,
        onResult: (ByteArray, String) -> Unit
    ) {
        universalImportExportCoordinator.exportWorkspaceData(formatType, onResult)
    }

    fun refreshLocalIp() {
        universalImportExportCoordinator.refreshLocalIp()
    }

    fun startSharing(materialName: String, subject: String, isPastQuestion: Boolean) {
        universalImportExportCoordinator.startSharing(materialName, subject, isPastQuestion)
    }

    fun startSharingBundle(items: List<com.example.sync.BundleItem>) {
        universalImportExportCoordinator.startSharingBundle(items)
    }

    fun stopSharing() {
        universalImportExportCoordinator.stopSharing()
    }

    fun startScanning() {
        universalImportExportCoordinator.startScanning()
    }

    fun downloadAndImportQuiz(sender: DiscoveredSender) {
        universalImportExportCoordinator.downloadAndImportQuiz(sender)
    }



    /**
     * The lookup and the write run in viewModelScope, so they are cancelled if the ViewModel is
     * cleared. A name with no matching material changes nothing and reports nothing.
     */
    fun updateStudyMaterialText(materialName: String, text: String) {
        viewModelScope.launch {
            val material = repository.getMaterialByName(materialName)
            if (material != null) {
                repository.updateMaterial(material.copy(text = text))
            }
        }
    }

    // ----- Customer Support Actions -----
    fun openCustomerSupport() {
        showCustomerSupportDialog.value = true
    }

    fun dismissCustomerSupport() {
        showCustomerSupportDialog.value = false
    }

    // ----- Scientific Calculator Actions -----
    fun openScientificCalculator() {
        showScientificCalculator.value = true
    }

    fun dismissScientificCalculator() {
        showScientificCalculator.value = false
    }

    fun toggleScientificCalculator() {
        // Reads then writes the value, so two toggles racing from different threads can cancel
        // each other out.
        showScientificCalculator.value = !showScientificCalculator.value
    }

    // ----- AI Assistant Actions -----
    fun toggleAiSheet(show: Boolean? = null) {
        // Only an explicit request to open is refused on the class exam and OSCE session screens.
        // Closing, and a toggle with a null argument, still pass through to the coordinator.
        val isExam = _currentScreen.value is Screen.ClassExamRunner || _currentScreen.value is Screen.OsceSession
        if (show == true && isExam) return
        aiAssistantCoordinator.toggleAiSheet(show)
    }

    fun saveCustomApiKey(key: String) {
        aiAssistantCoordinator.saveCustomApiKey(key)
    }

    fun setForceOnDeviceMode(force: Boolean) {
        aiAssistantCoordinator.setForceOnDeviceMode(force)
    }

    fun getEffectiveApiKey(): String {
        return aiAssistantCoordinator.getEffectiveApiKey()
    }

    fun clearAiMessages() {
        aiAssistantCoordinator.clearAiMessages()
    }

    fun askAiQuestion(promptText: String) {
        aiAssistantCoordinator.askAiQuestion(promptText)
    }

    fun callGeminiMultimodalVisionApi(
        prompt: String,
        imageBytes: ByteArray,
        mimeType: String = "image/jpeg",
        apiKey: String
    ): String {
        return aiAssistantCoordinator.callGeminiMultimodalVisionApi(prompt, imageBytes, mimeType, apiKey)
    }

    fun generateQuestionsFromMultimodalImage(
        context: android.content.Context,
        imageBytes: ByteArray,
        mimeType: String = "image/jpeg",
        subject: String,
        onResult: (Boolean, String) -> Unit
    ) {
        aiAssistantCoordinator.generateQuestionsFromMultimodalImage(context, imageBytes, mimeType, subject, onResult)
    }

    // --- Study Context, Mnemonics & Question Images ---
    fun getActiveStudyContext(): ActiveStudyContext {
        // Reads the screen and question as they are at call time. Later changes are not reflected
        // in the returned context.
        return aiAssistantCoordinator.getActiveStudyContext(_currentScreen.value, currentQuestion.value)
    }

    suspend fun getQuestionMnemonic(materialName: String, questionId: Int): com.example.data.QuestionMnemonicEntity? {
        return aiAssistantCoordinator.getQuestionMnemonic(materialName, questionId)
    }

    suspend fun getQuestionImages(materialName: String, questionId: Int, isCore: Boolean): List<String> {
        return aiAssistantCoordinator.getQuestionImages(materialName, questionId, isCore)
    }

    fun addWorkspaceQuestionImage(materialName: String, questionId: Int, imageUrl: String, caption: String = "") {
        aiAssistantCoordinator.addWorkspaceQuestionImage(materialName, questionId, imageUrl, caption)
    }

    fun generateMnemonicAndDdx(
        question: QuizQuestion,
        isCore: Boolean,
        onResult: (String, String) -> Unit
    ) {
        aiAssistantCoordinator.generateMnemonicAndDdx(question, isCore, onResult)
    }

    fun openMnemonicInAiSheet(mnemonicText: String, questionStem: String) {
        // The user entry is added before the reply so the transcript reads as the question
        // followed by its answer.
        aiAssistantCoordinator.addAiMessage(
            com.example.ui.AiChatMessage(
                isUser = true,
                text = "Mnemonic Review: $questionStem"
            )
        )
        aiAssistantCoordinator.addAiMessage(
            com.example.ui.AiChatMessage(
                isUser = false,
                text = mnemonicText
            )
        )
        // This goes straight to the coordinator, not through toggleAiSheet, so the exam-screen
        // check above does not apply here.
        aiAssistantCoordinator.toggleAiSheet(true)
    }

}

/**
 * Every field defaults to null, so a context can carry only the parts that apply to the current
 * screen.
 */
data class ActiveStudyContext(
    val materialName: String? = null,
    val questionId: Int? = null,
    val stem: String? = null,
    val explanation: String? = null,
    val correctAnswerIndex: Int? = null,
    val correctAnswerText: String? = null
)

/**
 * Each construction draws a fresh random UUID and the current wall-clock time in milliseconds. Two
 * messages with identical text therefore stay distinct, while copy() keeps the original id and
 * timestamp.
 */
data class AiChatMessage(
    val id: String = java.util.UUID.randomUUID().toString(),
    val isUser: Boolean,
    val text: String,
    val timestamp: Long = System.currentTimeMillis()
)
