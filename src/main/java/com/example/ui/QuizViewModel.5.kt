package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.data.CloudCategory
import com.example.data.CloudSubject
import com.example.data.Flashcard
import com.example.data.LibrarySource
import com.example.data.StudyMaterialCatalog
import com.example.ui.coordinator.CloudCatalogCoordinator
import com.example.ui.coordinator.WorkspaceCoordinator
import com.example.workspace.model.UnifiedWorkspace
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class QuizViewModel(application: Application) : AndroidViewModel(application) {

    private val cloudCatalogCoordinator: CloudCatalogCoordinator
    private val workspaceCoordinator: WorkspaceCoordinator


    private val marketplaceCatalog: MutableStateFlow<List<UnifiedWorkspace>>

    private val selectedLibrarySource: StateFlow<LibrarySource>


    /**
     * Returns a Result instead of throwing, so callers must check for failure. This is the only
     * suspending call in this block; the other account and listing calls return immediately.
     */
    suspend fun createAndLinkPaystackSubaccount(
        bankName: String,
        bankCode: String,
        accountNumber: String,
        accountName: String
    ): Result<String> {
        return workspaceCoordinator.createAndLinkPaystackSubaccount(bankName, bankCode, accountNumber, accountName)
    }

    fun saveCreatorPaystackAccount(bankName: String, accountNumber: String, accountName: String, subaccountCode: String) {
        workspaceCoordinator.saveCreatorPaystackAccount(bankName, accountNumber, accountName, subaccountCode)
    }

    fun setCreatorDmcaAccepted(accepted: Boolean) {
        workspaceCoordinator.setCreatorDmcaAccepted(accepted)
    }



    fun publishWorkspaceListing(
        workspace: UnifiedWorkspace,
        onComplete: (Boolean, String) -> Unit
    ) {
        workspaceCoordinator.publishWorkspaceListing(workspace, onComplete)
    }

    fun unpublishWorkspaceListing(
        workspaceId: String,
        onComplete: (Boolean, String) -> Unit
    ) {
        workspaceCoordinator.unpublishWorkspaceListing(workspaceId, onComplete)
    }


    val customSubjects: StateFlow<List<String>>
    val isRemoteAdminEnabled: MutableStateFlow<Boolean>
    val coreSubjects: StateFlow<List<String>>
    val allSubjects: StateFlow<List<String>>


    fun ensureCustomSubjectExists(subjectName: String) {
        // updateAllSubjects reads customSubjects.value when it runs. It is passed as a callback
        // rather than called here so that allSubjects is rebuilt only after the coordinator has
        // changed the custom subject list.
        workspaceCoordinator.ensureCustomSubjectExists(subjectName) { updateAllSubjects() }
    }

    fun addCustomSubject(
        subjectName: String,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        workspaceCoordinator.addCustomSubject(subjectName, { updateAllSubjects() }, onSuccess, onError)
    }

    fun renameCustomSubject(
        oldName: String,
        newName: String,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        workspaceCoordinator.renameCustomSubject(oldName, newName, { updateAllSubjects() }, onSuccess, onError)
    }

    fun deleteCustomSubject(
        subjectName: String,
        onSuccess: (() -> Unit)? = null
    ) {
        workspaceCoordinator.deleteCustomSubject(subjectName, { updateAllSubjects() }, onSuccess)
    }

    fun getFlashcardsForSubjectFlow(subjectName: String): Flow<List<Flashcard>> {
        return workspaceCoordinator.getFlashcardsForSubjectFlow(subjectName)
    }

    suspend fun getAllFlashcards(): List<Flashcard> {
        return workspaceCoordinator.getAllFlashcards()
    }

    fun saveFlashcard(
        subjectName: String,
        frontText: String,
        backText: String,
        tagsJson: String = "[]",
        cardId: String? = null,
        onSuccess: (() -> Unit)? = null
    ) {
        workspaceCoordinator.saveFlashcard(subjectName, frontText, backText, tagsJson, cardId, onSuccess)
    }

    fun deleteFlashcard(cardId: String, subjectName: String, onSuccess: (() -> Unit)? = null) {
        workspaceCoordinator.deleteFlashcard(cardId, subjectName, onSuccess)
    }

    fun syncSubjectFlashcardsToDrive(
        subjectName: String,
        onComplete: (Boolean, String) -> Unit
    ) {
        workspaceCoordinator.syncSubjectFlashcardsToDrive(subjectName, onComplete)
    }

    fun toggleShowHiddenCoreItems() {
        workspaceCoordinator.toggleShowHiddenCoreItems()
    }

    fun hideCoreMaterial(materialName: String) {
        workspaceCoordinator.hideCoreMaterial(materialName)
    }

    fun unhideCoreMaterial(materialName: String) {
        workspaceCoordinator.unhideCoreMaterial(materialName)
    }

    fun unhideAllCoreMaterials() {
        workspaceCoordinator.unhideAllCoreMaterials()
    }

    fun createWorkspaceMaterial(
        materialName: String,
        subject: String,
        isPastQuestion: Boolean = false,
        studyText: String = "",
        isAnsweredExam: Boolean = false,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        workspaceCoordinator.createWorkspaceMaterial(
            materialName, subject, isPastQuestion, studyText, isAnsweredExam, onSuccess, onError
        )
    }

    fun addWorkspaceQuestion(
        materialName: String,
        questionText: String,
        optionA: String,
        optionB: String,
        optionC: String = "",
        optionD: String = "",
        optionE: String? = null,
        optionF: String? = null,
        correctOption: String = "A",
        answer: String = "",
        explanation: String = "",
        type: String = "recall",
        onSuccess: (() -> Unit)? = null
    ) {
        workspaceCoordinator.addWorkspaceQuestion(
            materialName, questionText, optionA, optionB, optionC, optionD,
            optionE, optionF, correctOption, answer, explanation, type, onSuccess
        )
    }

    fun deleteWorkspaceMaterial(materialName: String, onSuccess: (() -> Unit)? = null) {
        workspaceCoordinator.deleteWorkspaceMaterial(materialName, onSuccess)
    }

    fun deleteWorkspaceQuestion(materialName: String, questionId: Int, onSuccess: (() -> Unit)? = null) {
        workspaceCoordinator.deleteWorkspaceQuestion(materialName, questionId, onSuccess)
    }

    fun deleteWorkspace(workspaceId: String, onComplete: ((Boolean) -> Unit)? = null) {
        workspaceCoordinator.deleteWorkspace(workspaceId, onComplete)
    }


    /**
     * The core library is never deleted from here; with the CORE source selected the material is
     * only hidden, so it can be unhidden later. Every other source deletes the workspace material.
     */
    fun deleteMaterial(materialName: String) {
        if (selectedLibrarySource.value == LibrarySource.CORE) {
            hideCoreMaterial(materialName)
        } else {
            deleteWorkspaceMaterial(materialName)
        }
    }


    fun getInstalledVersion(subjectId: String, categoryId: String): Int {
        return cloudCatalogCoordinator.getInstalledVersion(subjectId, categoryId)
    }

    fun saveInstalledVersion(subjectId: String, categoryId: String, version: Int) {
        cloudCatalogCoordinator.saveInstalledVersion(subjectId, categoryId, version)
    }

    fun getDefaultSubjects(): List<String> {
        return cloudCatalogCoordinator.getDefaultSubjects()
    }

    fun getSubjects(): List<String> {
        // Only the WORKSPACE source lists custom subjects. Every other source, including any value
        // added to LibrarySource later, falls back to the core subjects.
        return if (selectedLibrarySource.value == LibrarySource.WORKSPACE) {
            customSubjects.value
        } else {
            coreSubjects.value
        }
    }

    fun updateAllSubjects() {
        // Passes the current snapshot of custom subjects, so the combined list is only as fresh as
        // customSubjects at the moment of the call.
        cloudCatalogCoordinator.updateAllSubjects(customSubjects.value)
    }

    fun syncCoreSubjectsFromSources(dbSubjects: List<String> = emptyList()) {
        cloudCatalogCoordinator.syncCoreSubjectsFromSources(dbSubjects, customSubjects.value)
    }

    fun loadCachedCloudCatalog() {
        cloudCatalogCoordinator.loadCachedCloudCatalog(customSubjects.value)
    }

    fun checkRemoteAdminStatus() {
        cloudCatalogCoordinator.checkRemoteAdminStatus()
    }

    fun fetchCloudCatalog() {
        // The current custom subjects are captured when the fetch starts.
        cloudCatalogCoordinator.fetchCloudCatalog(customSubjects.value) { totalDocs ->
            // Refresh the document count of the core workspace entry in the marketplace listing
            val currentMarketList = marketplaceCatalog.value.toMutableList()
            val coreIdx = currentMarketList.indexOfFirst { it.id == "core_precious" }
            // If the listing has no "core_precious" entry, the marketplace state is left
            // untouched.
            if (coreIdx >= 0) {
                // A count of zero or less keeps the previous documentCount, so an empty or failed
                // catalog fetch never blanks the listing. For example, with a stored 40 and
                // totalDocs 0 the entry keeps 40. Since StateFlow skips equal values, an unchanged
                // count emits nothing.
                currentMarketList[coreIdx] = currentMarketList[coreIdx].copy(
                    documentCount = if (totalDocs > 0) totalDocs else currentMarketList[coreIdx].documentCount
                )
                marketplaceCatalog.value = currentMarketList
            }
        }
    }

    fun updateCatalogUrl(url: String) {
        cloudCatalogCoordinator.updateCatalogUrl(url)
    }

    fun resetCatalogUrl() {
        cloudCatalogCoordinator.resetCatalogUrl()
    }

    val quizDownloadStates: StateFlow<Map<String, DownloadState>>

    val studyMaterialCatalogs: StateFlow<Map<String, StudyMaterialCatalog>>

    val studyMaterialCatalogLoading: StateFlow<Map<String, Boolean>>

    val studyMaterialCatalogErrors: StateFlow<Map<String, String>>

    fun fetchStudyMaterialsCatalog(subjectName: String) {
        // The coordinator is told whether the WORKSPACE source is selected at the time of the
        // call. A later change of source does not affect a fetch that is already running.
        cloudCatalogCoordinator.fetchStudyMaterialsCatalog(
            subjectName,
            selectedLibrarySource.value == LibrarySource.WORKSPACE
        )
    }

    fun downloadCloudCategory(subject: CloudSubject, category: CloudCategory) {
        // The entitlement is looked up by the same "core_precious" id that fetchCloudCatalog uses
        // for the marketplace entry. The completion callback is empty, so nothing here reacts when
        // the download finishes.
        cloudCatalogCoordinator.downloadCloudCategory(subject, category, isWorkspacePurchased("core_precious")) { }
    }

}
