/*
 * Manages the app's local study-material files. It finds where a subject's PDF lives on disk and
 * fetches missing ones, from Google Drive for workspace material and through a download job for
 * core material. It opens files in the in-app reader or in external viewers, and imports user
 * documents into the workspace. The UI reads state flows for download progress and errors, the
 * Drive document being fetched, and upload status. Opening, downloading and the isPdfDownloaded
 * check all resolve paths through getLocalPdfFile, and successful opens and uploads record the
 * file with the LRU manager. Other coordinators are reached through provider lambdas that are
 * called only when needed.
 */
package com.example.ui.coordinator

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.example.data.EncryptedFileCache
import com.example.data.LibrarySource
import com.example.data.LruStorageManager
import com.example.data.QuizRepository
import com.example.data.WorkspaceDocConverter
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import com.example.rag.PreAnsweredExamParser
import com.example.rag.RagPipelineEngine
import com.example.sync.GoogleDriveSyncManager
import com.example.sync.downloadWorkspacePdfFromDrive
import com.example.sync.uploadWorkspacePdfToDrive
import com.example.ui.Screen
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Master Document, File Library, Storage, and LRU Cache Coordinator.
 * Handles decrypted cache clearing, pdf download progress, LRU file cleanup,
 * file opening intents, and workspace document conversions.
 */
class StoragePdfCoordinator(
    private val application: Application,
    private val coroutineScope: CoroutineScope,
    internal val repository: QuizRepository,
    private val encryptedFileCache: EncryptedFileCache,
    private val googleDriveSyncManager: GoogleDriveSyncManager,
    private val getWorkspaceCoordinator: () -> WorkspaceCoordinator,
    private val getIdentityCoordinator: () -> IdentitySecurityCoordinator,
    private val getCloudCatalogCoordinator: () -> CloudCatalogCoordinator,
    internal val getRagEngine: () -> RagPipelineEngine,
    internal val getEffectiveApiKey: () -> String,
    private val scheduleDebouncedDriveSync: () -> Unit,
    private val navigateTo: (Screen) -> Unit
) {

    // ==========================================
    // PDF Caching & Downloads directly from Cloud
    // ==========================================
    val lruStorageManager = LruStorageManager(application, coroutineScope)
    /**
     * Cache statistics straight from the LRU manager, exposed so the UI can observe them without
     * holding the manager.
     */
    val lruCacheStats = lruStorageManager.cacheStats

    /**
     * Only passes the limit on; any eviction that follows is up to the LRU manager.
     */
    fun setLruMaxFiles(limit: Int) {
        lruStorageManager.setMaxCachedFiles(limit)
    }

    /**
     * Clears the cache on the IO dispatcher, then hands the optional callback and the freed byte
     * count to notifyLocalPdfCacheFreed on the main thread.
     */
    fun clearLocalPdfCache(onComplete: ((Long) -> Unit)? = null) {
        coroutineScope.launch(Dispatchers.IO) {
            val freedBytes = lruStorageManager.clearCache()
            withContext(Dispatchers.Main) {
                notifyLocalPdfCacheFreed(onComplete, freedBytes)
            }
        }
    }

    /**
     * Clears the CORE cache before the WORKSPACE cache. If the first clear throws, the second is
     * skipped and the failure notice is sent instead of the success notice.
     */
    fun clearDecryptedTempFiles(onComplete: ((Boolean) -> Unit)? = null) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                encryptedFileCache.clearCache(LibrarySource.CORE)
                encryptedFileCache.clearCache(LibrarySource.WORKSPACE)
                withContext(Dispatchers.Main) {
                    notifyDecryptedTempFilesCleared(onComplete)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    notifyDecryptedTempFilesFailed(onComplete)
                }
            }
        }
    }

    /**
     * Keyed by material name, with a progress fraction per key. A key is present only while its
     * download job runs, so presence alone shows a download in progress.
     */
    internal val _pdfDownloadProgress = MutableStateFlow<Map<String, Float>>(emptyMap())
    val pdfDownloadProgress: StateFlow<Map<String, Float>> = _pdfDownloadProgress.asStateFlow()

    /**
     * Last error message per material name. It is cleared when a new download of that material
     * starts.
     */
    internal val _pdfDownloadErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val pdfDownloadErrors: StateFlow<Map<String, String>> = _pdfDownloadErrors.asStateFlow()

    /**
     * Running download jobs by material name. It is the only guard against starting the same
     * material twice, and each job removes its own key when it finishes.
     */
    internal val ongoingPdfDownloads = java.util.concurrent.ConcurrentHashMap<String, Job>()

    /**
     * Resolves a PDF in a fixed order: exact and variant names in the subject's workspace folder,
     * then loosely matching files there, then the same two checks in the core folder, then a walk
     * of the whole workspace tree. If nothing matches, it returns a path that does not exist yet.
     */
    fun getLocalPdfFile(subjectName: String, quizFileName: String): File {
        val cloudCat = getCloudCatalogCoordinator()
        val safeSubject = cloudCat.getSubjectId(subjectName)
        val cleanFileName = quizFileName.removeSuffix(".pdf")

        // Example: for "Cell_Biology-Intro.pdf", cleanFileName is "Cell_Biology-Intro", slugFrag
        // is "cell_biology_intro" and spaceFrag is "Cell Biology-Intro".
        val slugFrag = cleanFileName
            .lowercase()
            .replace("[^a-z0-9_]".toRegex(), "_")
            .trim('_')
        val spaceFrag = cleanFileName.replace("_", " ")

        val workspaceDir = java.io.File(java.io.File(application.filesDir, "workspace_study_materials"), safeSubject)
        val subjectDir = java.io.File(java.io.File(application.filesDir, "study_materials_pdf"), safeSubject)

        // The last entry keeps any ".pdf" already in quizFileName, so the example above also tries
        // "Cell_Biology-Intro.pdf.pdf".
        val checkNames = listOf(
            "$cleanFileName.pdf",
            "$slugFrag.pdf",
            "$spaceFrag.pdf",
            "$quizFileName.pdf"
        )

        // 1. Check Workspace directory
        for (name in checkNames) {
            val f = java.io.File(workspaceDir, name)
            if (f.exists()) {
                return f
            }
        }

        // Check loose files in workspace dir
        if (workspaceDir.exists() && workspaceDir.isDirectory) {
            // Matches on the name without its extension and ignores case, so a file of any type
            // with a matching base name is returned here. listFiles() can return null, and then
            // this step is skipped.
            val loose = workspaceDir.listFiles()?.find { f ->
                val nameWithoutExt = f.nameWithoutExtension
                nameWithoutExt.equals(cleanFileName, ignoreCase = true) ||
                nameWithoutExt.equals(slugFrag, ignoreCase = true) ||
                nameWithoutExt.replace("_", " ").equals(spaceFrag, ignoreCase = true)
            }
            if (loose != null && loose.exists()) {
                return loose
            }
        }

        // 2. Check Core subjectDir
        for (name in checkNames) {
            val f = java.io.File(subjectDir, name)
            if (f.exists()) {
                return f
            }
        }

        // Loose in subjectDir
        if (subjectDir.exists() && subjectDir.isDirectory) {
            val loose = subjectDir.listFiles()?.find { f ->
                val nameWithoutExt = f.nameWithoutExtension
                nameWithoutExt.equals(cleanFileName, ignoreCase = true) ||
                nameWithoutExt.equals(slugFrag, ignoreCase = true) ||
                nameWithoutExt.replace("_", " ").equals(spaceFrag, ignoreCase = true)
            }
            if (loose != null && loose.exists()) {
                return loose
            }
        }

        // 3. Wide walk search inside workspace_study_materials
        val allWorkspaceBase = java.io.File(application.filesDir, "workspace_study_materials")
        if (allWorkspaceBase.exists()) {
            // This walk covers every subject folder and takes the first PDF in walk order. A file
            // with the same name that is filed under a different subject can therefore be
            // returned.
            val matchingFile = allWorkspaceBase.walkTopDown().find { f ->
                if (!f.isFile || !f.extension.equals("pdf", ignoreCase = true)) return@find false
                f.nameWithoutExtension.equals(cleanFileName, ignoreCase = true) ||
                f.nameWithoutExtension.equals(slugFrag, ignoreCase = true) ||
                f.nameWithoutExtension.replace("_", " ").equals(spaceFrag, ignoreCase = true)
            }
            if (matchingFile != null) return matchingFile
        }

        // Default returning expected non-existing path
        val currentSource = getWorkspaceCoordinator().selectedLibrarySource.value
        return if (currentSource == LibrarySource.WORKSPACE) {
            java.io.File(workspaceDir, "$slugFrag.pdf")
        } else {
            java.io.File(subjectDir, "$cleanFileName.pdf")
        }
    }

    /**
     * Also true when the walk in getLocalPdfFile finds a matching PDF under another workspace
     * subject.
     */
    fun isPdfDownloaded(subjectName: String, quizFileName: String): Boolean {
        return getLocalPdfFile(subjectName, quizFileName).exists()
    }

    /**
     * Resolves and generates the download/stream URL for PDF.
     */
    fun getPdfDownloadUrl(subjectName: String, quizFileName: String): String {
        val cloudCat = getCloudCatalogCoordinator()
        // The base is the catalog URL up to its last "/", so the catalog file's own name is
        // dropped. The result has the form base/subjectId/study_materials/quizFileName.pdf.
        val baseUrl = cloudCat.cloudCatalogUrl.value.substringBeforeLast("/").trimEnd(*charArrayOf())
        val safeSubject = cloudCat.getSubjectId(subjectName)
        return "$baseUrl/$safeSubject/study_materials/$quizFileName.pdf"
    }

    /**
     * Starts a PDF download job for the material unless one is already running.
     */
    fun downloadPdfMaterial(
        materialName: String,
        subjectName: String,
        quizFileName: String,
        urlOverride: String? = null,
        onSuccess: (File) -> Unit
    ) {
        // A second call while a job runs returns here, so that caller's onSuccess is never
        // invoked.
        if (ongoingPdfDownloads.containsKey(materialName)) {
            return // Download already in progress
        }

        // Stored before it starts: a job that ends at once (the local copy exists) has removed its key by then
        val job = coroutineScope.launch(start = CoroutineStart.LAZY) {
            // The 0.01 entry marks the download as started before any real progress is reported,
            // so a progress indicator can appear at once.
            _pdfDownloadProgress.value = _pdfDownloadProgress.value + (materialName to 0.01f)
            _pdfDownloadErrors.value = _pdfDownloadErrors.value - materialName

            try {
                // Checked again inside the job, because the file may have appeared between the
                // caller's own check and the start of the job.
                val localFile = getLocalPdfFile(subjectName, quizFileName)
                if (localFile.exists()) {
                    onSuccess(localFile)
                } else {
                    // Any exception thrown from here is stored in the error map under the material
                    // name. The finally block then clears progress and the job entry whatever the
                    // outcome.
                    runPdfMaterialDownload(urlOverride, subjectName, quizFileName, materialName, materialName, onSuccess)
                }
            } catch (e: Exception) {
                _pdfDownloadErrors.value = _pdfDownloadErrors.value + (materialName to (e.message ?: "Download failed"))
            } finally {
                _pdfDownloadProgress.value = _pdfDownloadProgress.value - materialName
                ongoingPdfDownloads.remove(materialName)
            }
        }
        ongoingPdfDownloads[materialName] = job
        job.start()
    }

    /**
     * Opens correctly matching PDF if downloaded, or downloads it before navigating.
     */
    fun openPdfMaterial(
        context: Context,
        materialName: String,
        subjectName: String,
        quizFileName: String,
        onShowToast: (String) -> Unit
    ) {
        // When the file exists, opening needs no network. The last-opened time in the database is
        // updated in the background, while the file timestamp and the LRU record are updated at
        // once, before navigating.
        val localFile = getLocalPdfFile(subjectName, quizFileName)
        if (localFile.exists()) {
            coroutineScope.launch {
                val mat = repository.getMaterialByName(materialName)
                if (mat != null) {
                    repository.updateMaterial(mat.copy(pdfLastOpened = System.currentTimeMillis()))
                }
            }
            localFile.setLastModified(System.currentTimeMillis())
            lruStorageManager.recordAccess(localFile)
            navigateTo(Screen.PdfReader(subjectName, quizFileName, materialName))
        } else {
            // Check connection for downloads
            val isConnected = isNetworkAvailable(context)
            if (!isConnected) {
                onShowToast("This material is not downloaded. Please connect to the internet to download and view it offline.")
                return
            }

            // The currently selected library decides where a missing file comes from, not the
            // folder the material was found in.
            val selectedSource = getWorkspaceCoordinator().selectedLibrarySource.value
            val isWorkspace = selectedSource == LibrarySource.WORKSPACE

            if (isWorkspace) {
                // Workspace documents are stored in the user's Google Drive.
                // Retrieve them from Google Drive on-demand.
                _retrievingDriveDocName.value = materialName
                onShowToast("Retrieving PDF from your Google Drive Vault...")
                coroutineScope.launch {
                    try {
                        val identityCoord = getIdentityCoordinator()
                        val token = identityCoord.authManager.getOrRefreshDriveToken()
                        if (token.isNullOrBlank()) {
                            onShowToast("Google Drive authorization needed. Please ensure you are signed in with Google.")
                            return@launch
                        }

                        // The file name is normalised to a single ".pdf". destFile is the fallback
                        // path from getLocalPdfFile, which for the workspace library is the
                        // subject folder plus the slug name.
                        val result = googleDriveSyncManager.downloadWorkspacePdfFromDrive(
                            oauthToken = token,
                            subjectName = subjectName,
                            fileName = quizFileName.removeSuffix(".pdf") + ".pdf",
                            destFile = localFile,
                            alternateFileName = materialName
                        )

                        if (result.isFailure) {
                            val err = result.exceptionOrNull()?.message
                            onShowToast("Could not retrieve file from Google Drive: $err")
                            return@launch
                        }

                        // Record-keeping happens only after a successful Drive download, so a
                        // failed fetch never updates the last-opened time.
                        lruStorageManager.recordAccess(localFile)
                        val mat = repository.getMaterialByName(materialName)
                        if (mat != null) {
                            repository.updateMaterial(mat.copy(pdfLastOpened = System.currentTimeMillis()))
                        }
                        navigateTo(Screen.PdfReader(subjectName, quizFileName, materialName))
                    } finally {
                        _retrievingDriveDocName.value = null
                    }
                }
            } else {
                // Core materials are downloaded if missing.
                val friendlyName = formatDisplayName(materialName)
                onShowToast("Downloading PDF study material for $friendlyName...")
                // Core material goes through the shared download job. Navigation happens only if
                // this call actually starts that job, because a running job makes it return
                // without using this callback.
                downloadPdfMaterial(
                    materialName = materialName,
                    subjectName = subjectName,
                    quizFileName = quizFileName,
                    urlOverride = null,
                    onSuccess = {
                        lruStorageManager.recordAccess(it)
                        navigateTo(Screen.PdfReader(subjectName, quizFileName, materialName))
                    }
                )
            }
        }
    }

    private val _retrievingDriveDocName = MutableStateFlow<String?>(null)
    val retrievingDriveDocName: StateFlow<String?> = _retrievingDriveDocName.asStateFlow()

    /**
     * Reports false when the system service is missing, and false when there is no active network
     * or it is not connected.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return if (connectivityManager != null) {
            val activeNetwork = connectivityManager.activeNetworkInfo
            activeNetwork != null && activeNetwork.isConnected
        } else false
    }

    /**
     * Launch high fidelity PDF reader/viewer intent.
     */
    fun launchPdfIntent(context: Context, file: File, onShowToast: (String) -> Unit) {
        try {
            // The authority must match a FileProvider declared for the package. getUriForFile
            // throws for files outside its configured paths, and that error ends up in the same
            // catch as a missing viewer.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/pdf")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Needed because the context may not be an Activity, such as an Application
                // context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("StoragePdfCoordinator", "Error launching PDF reader", e)
            onShowToast("No PDF reader application found on this device.")
        }
    }

    /**
     * Launch file viewer for non-PDF office/text files.
     */
    fun launchOfficeDocumentIntent(context: Context, file: File, mimeType: String?, onShowToast: (String) -> Unit) {
        try {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            val displayMime = mimeType ?: when (file.extension.lowercase()) {
                "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                "txt" -> "text/plain"
                else -> "*/*"
            }
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, displayMime)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val chooser = Intent.createChooser(viewIntent, "Open study document with...")
            // The flag goes on the chooser as well, because the chooser is the intent actually
            // started.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            Log.e("StoragePdfCoordinator", "Error opening office document", e)
            onShowToast("No compatible viewer found to open .${file.extension} on this device.")
        }
    }

    /**
     * Cleans up old local pdf materials to stay within size limitations.
     */
    fun performPdfCleanup() {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // Runs on IO; errors are only logged, so the caller gets no result.
                lruStorageManager.enforceLru()
            } catch (e: Exception) {
                Log.e("StoragePdfCoordinator", "Error cleaning up old PDF files", e)
            }
        }
    }

    /**
     * Scans local study materials files dir for manually seeded/copied physical PDF documents and injects them into the local database.
     */
    fun scanLocalPdfMaterialsIntoDatabase() {
        // Registers PDFs found directly inside each subject folder of the core directory as
        // reading-only materials, with the subject taken from the folder name. Only files ending
        // in lowercase ".pdf" are picked up.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val rootDir = java.io.File(application.filesDir, "study_materials_pdf")
                if (!rootDir.exists()) return@launch

                val subjectDirs = rootDir.listFiles()?.filter { it.isDirectory } ?: emptyList<java.io.File>()
                // A file that a material already names (an imported PDF) is not added a second time
                val known = repository.quizDao.getAllMaterials().mapTo(HashSet()) { it.quizFileName }
                for (subjDir in subjectDirs) {
                    val subjectId = subjDir.name
                    val pdfFiles = subjDir.listFiles()?.filter { it.isFile && it.name.endsWith(".pdf") } ?: emptyList<java.io.File>()
                    for (pdfFile in pdfFiles) {
                        val fileNameWithoutExtension = pdfFile.name.substringBeforeLast(".pdf")
                        if (fileNameWithoutExtension in known) continue
                        // Each underscore-separated word gets an uppercase first letter, and the
                        // rest is left as is. For example, "DNA_repair" becomes "DNA Repair".
                        val cleanMaterialName = fileNameWithoutExtension
                            .replace("_", " ")
                            .split(" ")
                            .joinToString(" ") { word ->
                                word.replaceFirstChar { char -> char.uppercase() }
                            }

                        repository.importReadingOnlyMaterial(
                            materialName = cleanMaterialName,
                            subject = subjectId,
                            isPastQuestion = false,
                            quizFileName = fileNameWithoutExtension,
                            studyText = "PDF Study Material: $cleanMaterialName"
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e("StoragePdfCoordinator", "Error scanning local PDFs", e)
            }
        }
    }

    /**
     * Holds the latest user-facing message of the upload flow and is overwritten at each step. It
     * is left set after the upload ends.
     */
    val uploadOperationStatus = MutableStateFlow<String?>(null)

    /**
     * True from the eligibility check until the upload coroutine's body finishes. Background
     * explanation work started by an upload does not keep it true.
     */
    val isUploadingDoc = MutableStateFlow(false)

    fun uploadWorkspaceDocument(
        context: Context,
        uri: Uri,
        subjectName: String,
        isPastQuestion: Boolean = false,
        customMaterialTitle: String? = null,
        isAnsweredExam: Boolean = false,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        coroutineScope.launch {
            // === Google Workspace Eligibility Protection ===
            val workspaceCoord = getWorkspaceCoordinator()
            // Checked before isUploadingDoc is set, so a refusal never shows the uploading state.
            if (!workspaceCoord.isGoogleWorkspaceEligible.value) {
                workspaceCoord.showWorkspaceRestrictedNotice()
                val errMsg = "Workspace features and document uploads require Google Sign-In activation."
                uploadOperationStatus.value = errMsg
                onError?.invoke(errMsg)
                return@launch
            }

            isUploadingDoc.value = true
            uploadOperationStatus.value = "Processing document..."
            try {
                // 1. Get file properties
                val (rawFileName, fileSizeBytes) = WorkspaceDocConverter.getFileNameAndSize(context, uri)
                // Uses integer division for the message. For example, 12,900,000 bytes shows as
                // "12 MB".
                if (fileSizeBytes > WorkspaceDocConverter.MAX_FILE_SIZE_BYTES) {
                    val errMsg = "File exceeds 10MB limit (${fileSizeBytes / (1024 * 1024)} MB)."
                    uploadOperationStatus.value = errMsg
                    onError?.invoke(errMsg)
                    return@launch
                }

                // 2. Clean subject and file name for slug
                val cloudCat = getCloudCatalogCoordinator()
                val safeSubject = cloudCat.getSubjectId(subjectName)
                // Example: "My Notes (v2).docx" becomes "my_notes__v2". A name made only of
                // symbols trims to empty and falls back to a timestamped slug.
                var baseSlug = rawFileName
                    .substringBeforeLast(".")
                    .lowercase(Locale.ROOT)
                    .replace("[^a-z0-9_]".toRegex(), "_")
                    .trim('_')
                if (baseSlug.isEmpty()) baseSlug = "study_material_${System.currentTimeMillis()}"

                // 3. Convert to PDF and extract text
                val convResult = WorkspaceDocConverter.processAndConvertToPdf(context, uri, safeSubject, baseSlug)
                if (!convResult.success || convResult.pdfFile == null) {
                    val errMsg = convResult.errorMessage ?: "Failed to process document."
                    uploadOperationStatus.value = errMsg
                    onError?.invoke(errMsg)
                    return@launch
                }

                val pdfFile = convResult.pdfFile
                uploadOperationStatus.value = "Saving to workspace..."

                // 4. Build a display title
                val friendlyTitle = customMaterialTitle?.trim()?.takeIf { it.isNotEmpty() } ?: rawFileName.substringBeforeLast(".")
                val beautifiedName = formatDisplayName(friendlyTitle).ifEmpty { "Study Document" }

                // Ensure custom subject if created directly
                workspaceCoord.ensureCustomSubjectExists(subjectName) { getCloudCatalogCoordinator().updateAllSubjects(workspaceCoord.customSubjects.value) }

                // Answered exams are always stored as past questions in both branches, whatever
                // isPastQuestion says.
                if (isAnsweredExam) {
                    uploadOperationStatus.value = "Parsing pre-keyed questions..."
                    val parsedResult = PreAnsweredExamParser.parse(convResult.extractedText, beautifiedName)
                    if (parsedResult.questions.isNotEmpty()) {
                        val mat = WorkspaceMaterial(
                            beautifiedName,
                            subject = subjectName,
                            isPastQuestion = true,
                            studyText = convResult.extractedText,
                            quizFileName = baseSlug,
                            createdAt = System.currentTimeMillis(),
                            pdfLastOpened = System.currentTimeMillis()
                        )
                        // The material row is inserted before its questions, and the questions are
                        // then indexed alongside it.
                        repository.insertWorkspaceMaterial(mat)
                        repository.insertWorkspaceQuestions(parsedResult.questions)
                        indexWorkspaceMaterialQuietly(beautifiedName, convResult, parsedResult)

                        // Background AI explanation pass over the parsed questions
                        launch(Dispatchers.IO) {
                            val apiKey = getEffectiveApiKey()
                            if (apiKey.isNotBlank()) {
                                try {
                                    val ragEngine = getRagEngine()
                                    // Questions are read back from the repository by material name
                                    // rather than taken from the parse result, so the updates
                                    // apply to the stored rows.
                                    val parsedQs = repository.getWorkspaceQuestionsForMaterial(beautifiedName)
                                    for (q in parsedQs) {
                                        val rag = ragEngine.retrieveContext(q.question, beautifiedName, subjectName, topK = 14)
                                        val aiExp = generateQuestionExplanation(ragEngine, q, apiKey, rag.formattedContext)
                                        // A null explanation leaves the question unchanged. Any
                                        // exception stops the pass for the questions that remain.
                                        if (aiExp != null) {
                                            repository.updateWorkspaceQuestion(
                                                q.copy(
                                                    explanation = aiExp
                                                )
                                            )
                                        }
                                        // Waits 2.5 seconds between questions, so ten questions
                                        // take at least 25 seconds.
                                        kotlinx.coroutines.delay(2500)
                                    }
                                } catch (e: Exception) {
                                    Log.e("StoragePdfCoordinator", "Background AI analysis fallback error", e)
                                }
                            }
                        }

                        uploadOperationStatus.value = "Parsed ${parsedResult.questions.size} answered questions locally!"
                    } else {
                        // Without parsed questions, the exam is still saved with its text as a
                        // past question.
                        repository.createWorkspaceMaterial(beautifiedName, subjectName, true, convResult.extractedText, baseSlug)
                        uploadOperationStatus.value = "Saved as past question. (No structured answers detected; AI pass can transcribe)."
                    }
                } else {
                    repository.createWorkspaceMaterial(beautifiedName, subjectName, isPastQuestion, convResult.extractedText, baseSlug)
                }

                // 5. Try to upload to Google Drive immediately if signed in
                var driveWarning: String? = null
                val firebaseUser = getIdentityCoordinator().userAuthState.value.user
                // Counts as signed in when a provider entry has the Firebase id "google.com", or
                // when the user has a non-blank email.
                val isGoogleSignedIn = firebaseUser?.let { user ->
                    user.providerData.any { it.providerId == "google.com" } || !user.email.isNullOrBlank()
                } ?: false

                if (isGoogleSignedIn) {
                    uploadOperationStatus.value = "Uploading to Google Drive Vault..."
                    try {
                        val token = getIdentityCoordinator().authManager.getOrRefreshDriveToken()
                        if (token.isNullOrBlank()) {
                            driveWarning = "Drive authorization needed"
                        } else {
                            // The Drive name is the slug plus ".pdf". This matches the name that
                            // openPdfMaterial later asks Drive for, since the material's
                            // quizFileName is that slug.
                            val driveResult = googleDriveSyncManager.uploadWorkspacePdfToDrive(
                                oauthToken = token,
                                pdfFile = pdfFile,
                                subjectName = subjectName,
                                destFileName = "$baseSlug.pdf"
                            )
                            if (driveResult.isFailure) {
                                driveWarning = driveResult.exceptionOrNull()?.message ?: "Drive upload failed"
                                Log.w("StoragePdfCoordinator", "Drive upload failure: $driveWarning")
                            }
                        }
                    } catch (e: Exception) {
                        // Drive failures are kept as a warning rather than thrown, so the locally
                        // saved material still counts as a successful upload.
                        driveWarning = e.message ?: "Drive upload exception"
                        Log.w("StoragePdfCoordinator", "Background Google Drive PDF sync error", e)
                    }
                }

                // 6. Schedule a debounced Drive sync
                scheduleDebouncedDriveSync()

                // 7. Record access to align with LRU cache
                lruStorageManager.recordAccess(pdfFile)

                if (driveWarning != null) {
                    uploadOperationStatus.value = "Saved locally. Google Drive notice: $driveWarning"
                } else {
                    uploadOperationStatus.value = "Uploaded and synced to Google Drive Vault!"
                }
                onSuccess?.invoke()
            } catch (e: Exception) {
                val msg = e.localizedMessage ?: "Failed to upload document"
                uploadOperationStatus.value = msg
                onError?.invoke(msg)
            } finally {
                isUploadingDoc.value = false
            }
        }
    }

    /**
     * Splits on spaces, hyphens and underscores, drops empty pieces and title-cases each word.
     * Only an exact ".pdf" or ".PDF" suffix is removed. For example, "intro_to-CHEM.pdf" becomes
     * "Intro To Chem".
     */
    private fun formatDisplayName(name: String): String {
        return name
            .removeSuffix(".pdf")
            .removeSuffix(".PDF")
            .replace("-", " ")
            .replace("_", " ")
            .split(" ")
            .filter { it.isNotBlank() }
            .joinToString(" ") { word ->
                word.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase() }
            }
    }

    /**
     * Asks Gemini, through the RAG engine, why the keyed option of a parsed question is right,
     * grounded in the retrieved study text; null when no explanation comes back.
     */
    private suspend fun generateQuestionExplanation(engine: RagPipelineEngine, q: WorkspaceQuestion, apiKey: String, context: String): String? {
        val prompt = "Explain in two or three sentences why option ${q.correctOption} is the correct answer to this exam question, " +
            "using the study text where it helps. Reply as JSON: {\"explanation\": \"...\"}\n\n" +
            "Question: ${q.question}\nA. ${q.optionA}\nB. ${q.optionB}\nC. ${q.optionC}\nD. ${q.optionD}\n\nStudy text:\n$context"
        // A blank or missing "explanation" value becomes null, which tells the caller to leave the
        // question unchanged.
        return engine.generateJson(prompt, apiKey, null) { }.optString("explanation").trim().ifBlank { null }
    }
}
