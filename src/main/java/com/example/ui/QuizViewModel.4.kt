package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.example.data.LibrarySource
import com.example.data.QuizQuestion
import com.example.ui.coordinator.StreamIngestionProgress
import com.example.workspace.CoreWorkspaceAdapter
import com.example.workspace.PersonalWorkspaceAdapter
import com.example.workspace.model.RagScope
import com.example.workspace.model.UnifiedWorkspace
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class QuizViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This starts as NON_EXAM. It is typed as a read-only StateFlow here, and isCorePreviewMode
     * reads its current value on each call.
     */
    private val selectedLibrarySource: StateFlow<LibrarySource> = MutableStateFlow(LibrarySource.NON_EXAM)

    // Workspace State Management
    private val purchasedWorkspaceIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * This is exposed as a MutableStateFlow, so any holder can write it. It starts empty.
     */
    val paystackPublicKey = MutableStateFlow("")
    private val coreWorkspaceAdapter = CoreWorkspaceAdapter()
    private val personalWorkspaceAdapter = PersonalWorkspaceAdapter(historyManager, RagManager)
    /**
     * These dialog flows are exposed read-only, so the UI can observe them but must go through the
     * dismiss methods to change them.
     */
    val showWorkspaceRestrictedDialog: StateFlow<Boolean> = MutableStateFlow(false)
    /**
     * A null value here and on the next flow means no workspace is set for the dialog.
     */
    val showWorkspacePurchaseDialog: StateFlow<UnifiedWorkspace?> = MutableStateFlow<UnifiedWorkspace?>(null)
    val showSignInRequiredForPurchaseDialog: StateFlow<UnifiedWorkspace?> = MutableStateFlow<UnifiedWorkspace?>(null)
    /**
     * This stays null until ingestion progress is reported.
     */
    val streamIngestionProgress = MutableStateFlow<StreamIngestionProgress?>(null)

    // Creator payout settings
    val creatorSubaccountCode = MutableStateFlow("")
    val creatorBankName = MutableStateFlow("")
    val creatorAccountNumber = MutableStateFlow("")
    val creatorAccountName = MutableStateFlow("")
    val creatorDmcaAccepted = MutableStateFlow(false)

    fun verifyAndImportAdminLicense(rawLicense: String, onResult: (Boolean, String) -> Unit) {
        identitySecurityCoordinator.verifyAndImportAdminLicense(rawLicense, onResult)
    }

    fun revokePublisherAdminAccess() {
        identitySecurityCoordinator.revokePublisherAdminAccess()
    }

    fun savePaystackPublicKey(publicKey: String) {
        identitySecurityCoordinator.savePaystackPublicKey(publicKey)
    }

    fun signInWithGoogle(contextActivity: Context, onResult: (Boolean, String) -> Unit) {
        identitySecurityCoordinator.signInWithGoogle(contextActivity, onResult)
    }

    fun signOutGoogle() {
        // Purchased workspaces are reloaded from the sign-out completion callback, so the reload
        // sees the signed-out state.
        identitySecurityCoordinator.signOutGoogle { workspaceCoordinator.loadPurchasedWorkspaces() }
    }

    fun clearAllQuizDataAndFiles() {
        identitySecurityCoordinator.clearAllQuizDataAndFiles()
    }

    /**
     * The planType default is computed from whatever amountNgn the caller passes, because Kotlin
     * evaluates defaults left to right. Amounts of 14000.0 or more give "YEARLY" and anything
     * lower gives "MONTHLY". So the default 2030.46 gives "MONTHLY", and 15000.0 with no planType
     * gives "YEARLY".
     */
    fun completePaystackPayment(
        reference: String,
        amountNgn: Double = 2030.46,
        planType: String = if (amountNgn >= 14000.0) "YEARLY" else "MONTHLY",
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        identitySecurityCoordinator.completePaystackPayment(
            reference = reference,
            amountNgn = amountNgn,
            planType = planType,
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    fun completeWorkspacePaystackPayment(
        reference: String,
        workspaceId: String,
        amountNgn: Double,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        // The workspace is recorded as purchased only from the verified-success callback, so a
        // failed payment check never reaches purchaseWorkspace. The caller's onSuccess runs after
        // purchaseWorkspace calls back.
        identitySecurityCoordinator.completeWorkspacePayment(
            reference = reference,
            workspaceId = workspaceId,
            amountNgn = amountNgn,
            onVerifiedSuccess = {
                purchaseWorkspace(workspaceId) { onSuccess() }
            },
            onFailure = onFailure
        )
    }

    fun cancelSubscription(
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        identitySecurityCoordinator.cancelSubscription(onSuccess, onFailure)
    }

    fun switchManualToGoogleActivation(onComplete: () -> Unit = {}) {
        identitySecurityCoordinator.switchManualToGoogleActivation(onComplete)
    }

    /**
     * The feature defaults to a fixed label, and callers may also pass null.
     */
    fun openPaywall(feature: String? = "Curated MBBS Question Bank") {
        identitySecurityCoordinator.openPaywall(feature)
    }

    fun closePaywall() {
        identitySecurityCoordinator.closePaywall()
    }

    fun isCorePreviewMode(materialName: String): Boolean {
        return identitySecurityCoordinator.isCorePreviewMode(materialName, selectedLibrarySource.value)
    }

    fun getCoreWorkspaceAdapter(): CoreWorkspaceAdapter = coreWorkspaceAdapter

    fun getPersonalWorkspaceAdapter(): PersonalWorkspaceAdapter = personalWorkspaceAdapter

    fun setRagScope(scope: RagScope) {
        workspaceCoordinator.setRagScope(scope)
    }

    fun selectWorkspace(workspace: UnifiedWorkspace) {
        workspaceCoordinator.selectWorkspace(workspace)
    }

    fun openWorkspace(workspace: UnifiedWorkspace) {
        workspaceCoordinator.openWorkspace(workspace)
    }

    fun openWorkspaceById(workspaceId: String) {
        workspaceCoordinator.openWorkspaceById(workspaceId)
    }

    fun setLibrarySource(source: LibrarySource) {
        workspaceCoordinator.setLibrarySource(source)
    }

    fun showWorkspaceRestrictedNotice() {
        workspaceCoordinator.showWorkspaceRestrictedNotice()
    }

    fun dismissWorkspaceRestrictedDialog() {
        workspaceCoordinator.dismissWorkspaceRestrictedDialog()
    }

    fun dismissWorkspacePurchaseDialog() {
        workspaceCoordinator.dismissWorkspacePurchaseDialog()
    }

    fun dismissSignInRequiredForPurchaseDialog() {
        workspaceCoordinator.dismissSignInRequiredForPurchaseDialog()
    }

    fun initiateWorkspacePurchase(workspace: UnifiedWorkspace) {
        workspaceCoordinator.initiateWorkspacePurchase(workspace)
    }

    fun attemptPurchaseOrUnlockWorkspace(workspace: UnifiedWorkspace, keyOrCode: String): Boolean {
        return workspaceCoordinator.attemptPurchaseOrUnlockWorkspace(workspace, keyOrCode)
    }

    fun fetchMarketplaceCatalogFromBackend() {
        workspaceCoordinator.fetchMarketplaceCatalogFromBackend()
    }

    // The coordinator may not be assigned yet when this runs during construction.
    fun refreshAvailableWorkspaces(purchasedIds: Set<String> = purchasedWorkspaceIds.value) {
        // This counts the categories across all subjects whose id does not contain
        // "past_question", ignoring case. Subjects with categories [a, past_question_x] and [b]
        // give 2. A null catalog gives 0.
        workspaceCoordinator?.refreshAvailableWorkspaces(
            purchasedIds = purchasedIds,
            pastQuestionCoursesCount = cloudCatalog.value?.subjects?.sumOf { subject -> subject.categories.count { category -> !category.id.contains("past_question", ignoreCase = true) } } ?: 0
        )
    }

    fun isWorkspacePurchased(workspaceId: String): Boolean {
        return workspaceCoordinator.isWorkspacePurchased(workspaceId)
    }

    fun purchaseWorkspace(workspaceId: String, onComplete: (Boolean) -> Unit) {
        workspaceCoordinator.purchaseWorkspace(workspaceId, onComplete)
    }

    fun dismissIngestionProgress() {
        workspaceCoordinator.dismissIngestionProgress()
    }

    /**
     * With no customStream, null is passed through, and onComplete defaults to a no-op.
     */
    fun ingestPurchasedMeddeck(workspace: UnifiedWorkspace, customStream: java.io.InputStream? = null, onComplete: (Boolean) -> Unit = {}) {
        workspaceCoordinator.ingestPurchasedMeddeck(workspace, customStream, onComplete)
    }

    fun reportWorkspaceInaccuracy(workspaceId: String, reason: String, details: String, onComplete: (Boolean, String) -> Unit) {
        workspaceCoordinator.reportWorkspaceInaccuracy(workspaceId, reason, details, onComplete)
    }

    fun submitCreatorAppeal(workspaceId: String, citations: String, clinicalRationale: String, onComplete: (Boolean, String) -> Unit) {
        workspaceCoordinator.submitCreatorAppeal(workspaceId, citations, clinicalRationale, onComplete)
    }

    /**
     * This suspends. Both callbacks default to no-ops, so callers may rely on the suspension
     * alone.
     */
    suspend fun unlockAndImportWorkspaceDeck(
        workspaceId: String,
        isOfficial: Boolean = true,
        onProgress: (String) -> Unit = {},
        onComplete: (Boolean, String) -> Unit = { _, _ -> }
    ) {
        workspaceCoordinator.unlockAndImportWorkspaceDeck(workspaceId, isOfficial, onProgress, onComplete)
    }

    suspend fun fetchRemoteWorkspacePreview(workspaceId: String): List<QuizQuestion> {
        return workspaceCoordinator.fetchRemoteWorkspacePreview(workspaceId)
    }

    /**
     * Failures come back inside the Result instead of being thrown here.
     */
    suspend fun resolveNigerianBankAccount(bankCode: String, accountNumber: String): Result<String> {
        return workspaceCoordinator.resolveNigerianBankAccount(bankCode, accountNumber)
    }
}
