package com.example.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.example.data.LruStorageManager
import com.example.data.QuizRepository
import com.example.ui.coordinator.CloudCatalogCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class QuizViewModel(application: Application) : androidx.lifecycle.AndroidViewModel(application) {
    internal val repository = QuizRepository(application)
    private val cloudCatalogCoordinator = CloudCatalogCoordinator(repository, application)

    /**
     * The coordinator gets this class's backup function as a callback, so it can start a Drive
     * backup without holding the ViewModel.
     */
    private val storagePdfCoordinator = com.example.ui.coordinator.StoragePdfCoordinator(application, repository, ::performGoogleDriveBackup)
    
    /**
     * These are the coordinator's own flows, not copies, so the UI sees whatever state the
     * coordinator publishes.
     */
    val lruStorageManager: LruStorageManager = storagePdfCoordinator.lruStorageManager
    val lruCacheStats: StateFlow<LruStorageManager.CacheStats> = storagePdfCoordinator.lruCacheStats
    val pdfDownloadProgress: StateFlow<Map<String, Float>> = storagePdfCoordinator.pdfDownloadProgress
    val pdfDownloadErrors: StateFlow<Map<String, String>> = storagePdfCoordinator.pdfDownloadErrors

    val uploadOperationStatus = MutableStateFlow("")
    val isUploadingDoc = MutableStateFlow(false)
    val retrievingDriveDocName: StateFlow<String?> = cloudCatalogCoordinator.retrievingDriveDocName


    fun downloadAllNewCategories(catalog: com.example.data.CloudCatalog) {
        // The purchase flag is read once, when the download starts, and the completion callback is
        // a no-op.
        cloudCatalogCoordinator.downloadAllNewCategories(catalog, isWorkspacePurchased("core_precious")) { }
    }

    fun deleteCloudCategory(subjectId: String, categoryId: String, subjectName: String) {
        cloudCatalogCoordinator.deleteCloudCategory(subjectId, categoryId, subjectName)
    }

    // Checks whether embeddings are installed for the given subject
    fun isEmbeddingsInstalled(subjectId: String): Boolean {
        return cloudCatalogCoordinator.isEmbeddingsInstalled(subjectId)
    }

    fun sanitizeErrorMessage(msg: String?): String? {
        return cloudCatalogCoordinator.sanitizeErrorMessage(msg)
    }

    // ==========================================
    // STORAGE & LRU MATERIAL MANAGER
    // ==========================================



    fun setLruMaxFiles(limit: Int) {
        storagePdfCoordinator.setLruMaxFiles(limit)
    }

    fun clearLocalPdfCache(onComplete: ((Long) -> Unit)? = null) {
        storagePdfCoordinator.clearLocalPdfCache(onComplete)
    }

    fun clearDecryptedTempFiles(onComplete: ((Boolean) -> Unit)? = null) {
        storagePdfCoordinator.clearDecryptedTempFiles(onComplete)
    }

    fun canonicalSubjectName(name: String): String? {
        return cloudCatalogCoordinator.canonicalSubjectName(name)
    }

    fun getSubjectId(subjectName: String): String? {
        return cloudCatalogCoordinator.getSubjectId(subjectName)
    }

    suspend fun getMaterialStudyText(materialName: String?): String? {
        // A workspace material wins whenever its studyText is non-null, even if empty. The plain
        // material lookup runs only when there is no workspace match or its text is null.
        val wsMater = repository.getWorkspaceMaterialByName(materialName)
        if (wsMater?.studyText != null) {
            return wsMater.studyText
        }
        val matMater = repository.getMaterialByName(materialName)
        return matMater?.studyText
    }

    fun getLocalPdfFile(subjectName: String, quizFileName: String): java.io.File? {
        return storagePdfCoordinator.getLocalPdfFile(subjectName, quizFileName)
    }

    fun isPdfDownloaded(subjectName: String, quizFileName: String): Boolean {
        return storagePdfCoordinator.isPdfDownloaded(subjectName, quizFileName)
    }

    fun getPdfDownloadUrl(subjectName: String, quizFileName: String): String? {
        return storagePdfCoordinator.getPdfDownloadUrl(subjectName, quizFileName)
    }

    fun downloadPdfMaterial(
        materialName: String,
        subjectName: String,
        quizFileName: String,
        urlOverride: String? = null,
        onSuccess: (java.io.File) -> Unit
    ) {
        storagePdfCoordinator.downloadPdfMaterial(materialName, subjectName, quizFileName, urlOverride, onSuccess)
    }

    fun openPdfMaterial(
        context: android.content.Context,
        materialName: String,
        subjectName: String,
        quizFileName: String,
        onShowToast: (String) -> Unit
    ) {
        storagePdfCoordinator.openPdfMaterial(context, materialName, subjectName, quizFileName, onShowToast)
    }

    fun launchPdfIntent(context: android.content.Context, file: java.io.File, onShowToast: (String) -> Unit = {}) {
        storagePdfCoordinator.launchPdfIntent(context, file, onShowToast)
    }

    fun performPdfCleanup() {
        storagePdfCoordinator.performPdfCleanup()
    }

    fun scanLocalPdfMaterialsIntoDatabase() {
        storagePdfCoordinator.scanLocalPdfMaterialsIntoDatabase()
    }

    fun uploadWorkspaceDocument(
        context: android.content.Context,
        uri: android.net.Uri,
        subjectName: String,
        isPastQuestion: Boolean = false,
        customMaterialTitle: String? = null,
        isAnsweredExam: Boolean = false,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        storagePdfCoordinator.uploadWorkspaceDocument(
            context, uri, subjectName, isPastQuestion, customMaterialTitle, isAnsweredExam, onSuccess, onError
        )
    }

    // ==========================================
    // ANDROID SHARE-TO-APP (SHARE SHEET) SUPPORT
    // ==========================================
    private val _pendingIncomingSharedFile = MutableStateFlow<IncomingSharedFile?>(null)
    /**
     * Read-only view, so only this class can set or clear the pending shared file.
     */
    val pendingIncomingSharedFile: StateFlow<IncomingSharedFile?> = _pendingIncomingSharedFile



    fun handleIncomingSharedFile(context: android.content.Context, uri: android.net.Uri, mimeType: String?) {
        val details = com.example.data.WorkspaceDocConverter.getFileNameAndSize(context, uri)
        val name = details.first
        val size = details.second
        // A file with an unsupported extension never becomes pending. The user gets a toast and
        // the previous pending value stays unchanged.
        if (!com.example.data.WorkspaceDocConverter.isValidDocumentExtension(name)) {
            android.widget.Toast.makeText(context, "Cannot import $name: Only .pdf, .pptx, .docx, and .txt files are supported.", android.widget.Toast.LENGTH_LONG).show()
            return
        }
        _pendingIncomingSharedFile.value = IncomingSharedFile(uri, name, mimeType, size)
    }

    fun clearPendingSharedFile() {
        _pendingIncomingSharedFile.value = null
    }

    // ==========================================
    // BATCH MATERIAL INGESTION
    // ==========================================
    val batchIngestionManager = com.example.batch.BatchMaterialIngestionManager(
        application = application,
        repository = repository,
        onDataChanged = { scheduleDebouncedDriveSync() }
    )

    val batchProgress = batchIngestionManager.batchProgress

    fun scanFolderForMaterials(treeUri: android.net.Uri, onComplete: (List<com.example.batch.BatchItemDescriptor>) -> Unit) {
        // Runs in viewModelScope, so if the ViewModel is cleared first, the scan is cancelled and
        // onComplete is never called.
        viewModelScope.launch {
            val descriptors = batchIngestionManager.scanFolderTree(treeUri)
            onComplete(descriptors)
        }
    }

    fun startBatchIngestion(
        items: List<com.example.batch.BatchItemDescriptor>,
        subjectName: String,
        isPastQuestion: Boolean,
        onFinished: (Int) -> Unit
    ) {
        viewModelScope.launch {
            // The key is resolved once, before the batch starts, so every item in the batch uses
            // the same key.
            val key = getEffectiveApiKey()
            val successCount = batchIngestionManager.executeBatchIngestion(
                items = items,
                subjectName = subjectName,
                isPastQuestion = isPastQuestion,
                apiKey = key
            )
            // successCount comes from the ingestion manager, so it may be lower than items.size
            // when some items fail.
            onFinished(successCount)
        }
    }

    fun openOfficeDocument(
        context: android.content.Context,
        file: java.io.File,
        mimeType: String? = null,
        onShowToast: (String) -> Unit
    ) {
        storagePdfCoordinator.launchOfficeDocumentIntent(context, file, mimeType, onShowToast)
    }

    fun confirmImportSharedFile(
        context: android.content.Context,
        subjectName: String,
        isPastQuestion: Boolean,
        customTitle: String? = null,
        isAnsweredExam: Boolean = false,
        onComplete: (Boolean, String) -> Unit
    ) {
        // With nothing pending, the caller gets a failure message and no upload is attempted.
        val pending = _pendingIncomingSharedFile.value ?: run {
            onComplete(false, "No pending file to import.")
            return
        }
        // The default title drops only the last extension, so "notes.v2.pdf" becomes "notes.v2"
        // and a name without a dot stays whole. The pending file is cleared only on success, so
        // after an error it remains available for another attempt.
        uploadWorkspaceDocument(
            context = context,
            uri = pending.uri,
            subjectName = subjectName,
            isPastQuestion = isPastQuestion,
            customMaterialTitle = customTitle ?: pending.displayName.substringBeforeLast("."),
            isAnsweredExam = isAnsweredExam,
            onSuccess = {
                _pendingIncomingSharedFile.value = null
                onComplete(true, "File successfully imported to $subjectName!")
            },
            onError = { err ->
                onComplete(false, err)
            }
        )
    }

}
