/*
 * Routes every workspace import and export path (preview and commit of CSV, Anki or JSON files,
 * full exports, .meddeck packages, encrypted vault snapshots, folder and multi-file batches, and
 * peer-to-peer Wi-Fi sharing) to the repository, database and engines passed in at construction.
 * Each public action starts a coroutine on the shared scope and reports back in one of three ways:
 * a callback, the importState flow, or the string flows syncProgress and meddeckOperationStatus.
 * Commits and exports first check the identity coordinator's three paid flags and open the paywall
 * when all are false. Batch imports walk their inputs in order and publish per-file progress
 * before a final count. They then pause briefly so the result can be seen, and finally navigate to
 * the dashboard.
 */
package com.example.ui.coordinator

import android.app.Application
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import com.example.data.EncryptedFileCache
import com.example.data.QuizDatabase
import com.example.data.QuizRepository
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import com.example.importexport.AnkiApkgImporter
import com.example.importexport.CsvWorkspaceImporterExporter
import com.example.importexport.ImportCommitResult
import com.example.importexport.ImportPreviewResult
import com.example.importexport.JsonWorkspaceImporterExporter
import com.example.importexport.WorkspaceExporter
import com.example.importexport.WorkspaceImporter
import com.example.meddeck.MeddeckEngine
import com.example.meddeck.MeddeckImportResult
import com.example.meddeck.MeddeckPaywallException
import com.example.rag.RagPipelineEngine
import com.example.sync.BundleItem
import com.example.sync.DiscoveredSender
import com.example.sync.WirelessSyncManager
import com.example.sync.discoverSenders
import com.example.sync.downloadMeddeckPackage
import com.example.sync.downloadQuiz
import com.example.ui.ImportResult
import com.example.ui.Screen
import com.example.workspace.model.UnifiedWorkspace
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import com.example.ui.coordinator.importMultipleMaterials as importMultipleMaterialsInBatch
import kotlin.jvm.internal.Ref

/**
 * Collaborators that may change over the app's life are passed as lambdas (identity, RAG engine,
 * PDF path resolver, drive sync, navigation, subject registration), so each call reads the current
 * instance instead of one captured at construction.
 */
class UniversalImportExportCoordinator(
    internal val application: Application,
    private val coroutineScope: CoroutineScope,
    internal val repository: QuizRepository,
    internal val database: QuizDatabase,
    private val encryptedFileCache: EncryptedFileCache,
    val wirelessSyncManager: WirelessSyncManager,
    private val getIdentityCoordinator: () -> IdentitySecurityCoordinator,
    internal val getRagEngine: () -> RagPipelineEngine,
    internal val getLocalPdfFile: (subject: String, assetPath: String) -> File,
    private val scheduleDebouncedDriveSync: () -> Unit,
    internal val navigateTo: (Screen) -> Unit,
    private val ensureCustomSubjectExists: (String) -> Unit
) {
    /**
     * One engine instance serves .meddeck export, import and the P2P server provider. It is built
     * eagerly from the same repository and cache as the rest of this class.
     */
    public val meddeckEngine = MeddeckEngine(application, repository, database.ragDao(), encryptedFileCache)
    /**
     * Holds a user-facing line about the latest .meddeck operation. It is only ever assigned by
     * importWorkspaceMeddeck and downloadAndImportP2pMeddeck, and nothing here resets it to null.
     */
    public val meddeckOperationStatus = MutableStateFlow<String?>(null)

    /**
     * Internal visibility lets other code in the module publish Loading, BatchProgress,
     * BatchSuccess or Error here. A null value means no import is in progress or being shown.
     */
    internal val _importState = MutableStateFlow<ImportResult?>(null)
    /**
     * Read-only view for the UI. Writers go through _importState and reset it with
     * clearImportState.
     */
    val importState: StateFlow<ImportResult?> = _importState.asStateFlow()

    // ==================== Wireless Share/Sync State ====================
    public val localIp = MutableStateFlow<String?>(null)
    /**
     * True from the moment a share server is started until stopSharing. It is set optimistically
     * without waiting for the server to accept a connection.
     */
    public val isSharing = MutableStateFlow(false)
    public val sharingMaterialName = MutableStateFlow<String?>(null)
    /**
     * Replaced wholesale by each scan: cleared at scan start and then set to the discovered list,
     * so an old result never mixes with a new one.
     */
    public val discoveredSenders = MutableStateFlow<List<DiscoveredSender>>(emptyList())
    public val isScanning = MutableStateFlow(false)
    /**
     * Shared by sharing, scanning, P2P download and admin imports. Whichever operation ran last
     * owns the text, and null hides the status.
     */
    public val syncProgress = MutableStateFlow<String?>(null) // To show sync status to user

    // ==================== Workspace Import/Export Endpoints ====================
    public fun previewWorkspaceImport(
        bytes: ByteArray,
        filename: String,
        formatType: String
    ): ImportPreviewResult {
        // The format string is matched case-insensitively. Any value other than CSV, ANKI or APKG,
        // including an empty or unknown one, falls through to the JSON importer.
        val importer: WorkspaceImporter = when (formatType.uppercase()) {
            "CSV" -> CsvWorkspaceImporterExporter()
            "ANKI", "APKG" -> AnkiApkgImporter(application)
            else -> JsonWorkspaceImporterExporter()
        }
        // Runs synchronously on the caller's thread and writes nothing. Only commitWorkspaceImport
        // persists what this returns.
        return importer.previewImport(bytes, filename)
    }

    /**
     * Persists a preview produced by previewWorkspaceImport. Exactly one onResult call is made:
     * counts and a null error on success, or null and a message on paywall or failure.
     */
    public fun commitWorkspaceImport(
        preview: ImportPreviewResult,
        onResult: (ImportCommitResult?, String?) -> Unit
    ) {
        coroutineScope.launch {
            val identity = getIdentityCoordinator()
            // Any one of the three flags is enough. The same three-way check is repeated in every
            // gated method of this class.
            val isPaidUser = identity.isCloudSyncActivated.value ||
                    identity.userAuthState.value.isPaidInCloud ||
                    identity.userAuthState.value.isActivatedInCloud

            // Returning here before the try means nothing is written for unpaid users. The paywall
            // is opened as well as the error callback being sent.
            if (!isPaidUser) {
                identity.openPaywall("Universal Import Pipeline")
                onResult(null, "Active MBBS License required to commit workspace imports.")
                return@launch
            }
            try {
                // The reported counts are the preview sizes taken before insertion, not the number
                // of rows that actually landed. For example, a preview with 3 materials, 40
                // questions and 0 flashcards reports 3, 40 and 0.
                val materialsCount = preview.materialsPreview.size
                val questionsCount = preview.questionsPreview.size
                val flashcardsCount = preview.flashcardsPreview.size

                val ragEngine = getRagEngine()

                // 1. Insert StudyMaterials and WorkspaceQuestions sequentially
                for (mat in preview.materialsPreview) {
                    // Each material is created before the questions loop, so questions can refer
                    // to a material name that already exists. An exception partway leaves earlier
                    // rows in place and goes to the catch.
                    repository.createWorkspaceMaterial(
                        mat.materialName,
                        mat.subject,
                        mat.isPastQuestion,
                        mat.studyText
                    )
                    // Registers the subject right after its material, so a new subject named in
                    // the import appears alongside its content.
                    ensureCustomSubjectExists(mat.subject)
                }
                for (q in preview.questionsPreview) {
                    repository.addWorkspaceQuestion(q)
                }
                // Skipping an empty list avoids a bulk insert call with no rows.
                if (preview.flashcardsPreview.isNotEmpty()) {
                    database.quizDao().insertFlashcards(preview.flashcardsPreview)
                }

                // The task receives this mutable counter. Its element is read only after
                // withContext returns, so the task's work on the IO dispatcher is finished by
                // then.
                val embeddingsSuccessCount = Ref.IntRef()

                // 2. Local embedding calculation for RAG grounding
                withContext(Dispatchers.IO) {
                    // Embedding runs on the IO dispatcher and is awaited before the sync is
                    // scheduled and the result is reported.
                    CommitWorkspaceImportTask(preview, embeddingsSuccessCount, ragEngine).run()
                }

                // Trigger debounced sync
                scheduleDebouncedDriveSync()

                // Only the embeddings number comes from the task. The other three are the preview
                // sizes captured before insertion.
                onResult(
                    ImportCommitResult(
                        materialsCount,
                        questionsCount,
                        flashcardsCount,
                        embeddingsSuccessCount.element
                    ),
                    null
                )
            } catch (e: Exception) {
                // Any failure, whether in inserts, flashcards or embedding, collapses into one
                // message. Rows written before the failure are not rolled back here.
                onResult(null, "Import failed: ${e.message}")
            }
        }
    }

    /**
     * Gated like the commit. It gathers every workspace material, question and flashcard and
     * serialises them in one pass.
     */
    public fun exportWorkspaceData(
        formatType: String,
        onResult: (ByteArray?, String?) -> Unit
    ) {
        coroutineScope.launch {
            val identity = getIdentityCoordinator()
            val isPaidUser = identity.isCloudSyncActivated.value ||
                    identity.userAuthState.value.isPaidInCloud ||
                    identity.userAuthState.value.isActivatedInCloud

            if (!isPaidUser) {
                identity.openPaywall("Universal Export Pipeline")
                onResult(null, "Active MBBS License required to export workspace data.")
                return@launch
            }
            try {
                val allMaterials = repository.getAllWorkspaceMaterials()
                val allQuestions = repository.getAllWorkspaceQuestions()
                val allFlashcards = database.quizDao().getAllFlashcards()

                // Only CSV selects the CSV exporter. Every other value, including ANKI, produces
                // JSON, because there is no Anki exporter branch.
                val exporter: WorkspaceExporter = when (formatType.uppercase()) {
                    "CSV" -> CsvWorkspaceImporterExporter()
                    else -> JsonWorkspaceImporterExporter()
                }

                val bytes = exporter.exportWorkspaceData(
                    allMaterials,
                    allQuestions,
                    allFlashcards
                )
                // The callback receives the whole export in memory. Writing it anywhere is left to
                // the caller.
                onResult(bytes, null)
            } catch (e: Exception) {
                onResult(null, "Export failed: ${e.message}")
            }
        }
    }

    /** Exports selected workspace materials and their quizzes as a .meddeck file */
    public fun exportWorkspaceMeddeck(
        materialNames: List<String>,
        onResult: (ByteArray?, String?) -> Unit
    ) {
        coroutineScope.launch {
            // There is no paywall gate here: the paid status is passed to the engine, which
            // decides what an unpaid export may contain or whether to throw.
            val isPaidUser = getIdentityCoordinator().run { isCloudSyncActivated.value || userAuthState.value.isPaidInCloud || userAuthState.value.isActivatedInCloud }
            try {
                // Any engine exception becomes the callback error, with a generic message when the
                // exception has none.
                val bytes = meddeckEngine.exportMeddeckPackage(materialNames, isPaidUser)
                onResult(bytes, null)
            } catch (e: Exception) {
                onResult(null, e.message ?: "Failed to export .meddeck package")
            }
        }
    }

    /** Imports a .meddeck package into the local workspace */
    public fun importWorkspaceMeddeck(
        meddeckBytes: ByteArray,
        onResult: (MeddeckImportResult?, String?) -> Unit
    ) {
        // Unlike the workspace commit, the import is always attempted. The paid status goes to the
        // engine, and a MeddeckPaywallException is the signal to open the paywall.
        coroutineScope.launch {
            val identity = getIdentityCoordinator()
            val isPaidUser = identity.isCloudSyncActivated.value ||
                    identity.userAuthState.value.isPaidInCloud ||
                    identity.userAuthState.value.isActivatedInCloud
            try {
                // On success, the status text, the drive sync and the callback all follow the
                // engine's result in that order.
                val result = meddeckEngine.importMeddeckPackage(meddeckBytes, isPaidUser)
                meddeckOperationStatus.value = "Successfully imported ${result.importedMaterialsCount} materials and ${result.importedQuestionsCount} questions from ${result.originSender}!"
                scheduleDebouncedDriveSync()
                onResult(result, null)
            } catch (e: MeddeckPaywallException) {
                identity.openPaywall("P2P MedDeck Package Importer")
                onResult(null, e.message)
            } catch (e: Exception) {
                onResult(null, e.message ?: "Failed to import .meddeck package")
            }
        }
    }

    /** Hosts a peer-to-peer wireless server to share selected materials in .meddeck format */
    public fun startMeddeckP2pServer(selectedMaterialNames: List<String>) {
        // Every material is announced with the fixed subject label and isPastQuestion false,
        // whatever its real subject.
        val items = selectedMaterialNames.map { BundleItem(it, "Workspace Material", false) }
        // The lambda builds the package on demand with the paid status read at that moment. An
        // export failure yields null instead of propagating into the server.
        wirelessSyncManager.startMeddeckServer(items) {
            val isPaidUser = getIdentityCoordinator().run { isCloudSyncActivated.value || userAuthState.value.isPaidInCloud || userAuthState.value.isActivatedInCloud }
            try {
                meddeckEngine.exportMeddeckPackage(selectedMaterialNames, isPaidUser)
            } catch (e: Exception) {
                null
            }
        }
        // This runs on the caller's thread without a coroutine, so the sharing flags are set as
        // soon as the server call returns.
        isSharing.value = true
        // A single item shows its own name. Several items show a count, for example three
        // selections give "Bundle: 3 Quizzes".
        sharingMaterialName.value = if (items.size == 1) items[0].materialName else "Bundle: ${items.size} Quizzes"
    }

    /** Downloads & auto-imports a .meddeck package from a nearby peer IP */
    public fun downloadAndImportP2pMeddeck(
        senderIp: String,
        onResult: (MeddeckImportResult?, String?) -> Unit
    ) {
        // Downloads and then delegates to importWorkspaceMeddeck, which launches its own
        // coroutine, so the onResult passed in is called from that second coroutine.
        coroutineScope.launch {
            meddeckOperationStatus.value = "Downloading .meddeck package from $senderIp..."
            // A null or zero-length response is treated the same: no import is attempted and the
            // callback gets the download error.
            val bytes = downloadMeddeckPackage(senderIp)
            if (bytes != null && bytes.isNotEmpty()) {
                // The success path replaces the "Downloading" status with the import summary. The
                // paywall path keeps the download text.
                importWorkspaceMeddeck(bytes, onResult)
            } else {
                onResult(null, "Failed to download .meddeck package from peer $senderIp")
            }
        }
    }

    /**
     * Writes a snapshot of all workspace materials and questions as AES-encrypted JSON to the
     * given document URI. Flashcards are not included. The result is reported on the Main
     * dispatcher.
     */
    public fun exportEncryptedWorkspaceVault(
        context: Context,
        uri: Uri,
        onResult: (success: Boolean, errorMsg: String?) -> Unit
    ) {
        // The whole export, including the database reads, runs on the IO dispatcher.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val allMaterials = repository.getAllWorkspaceMaterials()
                val allQuestions = repository.getAllWorkspaceQuestions()

                val jsonObject = JSONObject()
                // The version and timestamp are written, but importEncryptedWorkspaceVault reads
                // only the materials and questions arrays.
                jsonObject.put("version", 1)
                jsonObject.put("timestamp", System.currentTimeMillis())

                val materialsArray = JSONArray()
                for (mat in allMaterials) {
                    val obj = JSONObject()
                    obj.put("materialName", mat.materialName)
                    obj.put("subject", mat.subject)
                    obj.put("isPastQuestion", mat.isPastQuestion)
                    obj.put("studyText", mat.studyText)
                    materialsArray.put(obj)
                }
                jsonObject.put("materials", materialsArray)

                val qArray = JSONArray()
                for (q in allQuestions) {
                    val obj = JSONObject()
                    obj.put("materialName", q.materialName)
                    obj.put("id", q.id)
                    obj.put("type", q.type)
                    obj.put("question", q.question)
                    obj.put("optionA", q.optionA)
                    obj.put("optionB", q.optionB)
                    obj.put("optionC", q.optionC)
                    obj.put("optionD", q.optionD)
                    // A null optionE is stored as an empty string, so after a vault round trip it
                    // comes back as "" rather than null.
                    obj.put("optionE", q.optionE ?: "")
                    // With org.json, put with a null value removes the key, so a null optionF is
                    // simply absent. On import, optString then returns its null fallback.
                    obj.put("optionF", q.optionF)
                    obj.put("correctOption", q.correctOption)
                    obj.put("answer", q.answer)
                    obj.put("explanation", q.explanation)
                    qArray.put(obj)
                }
                jsonObject.put("questions", qArray)

                // The snapshot is serialised as one compact UTF-8 string before encryption.
                val plainBytes = jsonObject.toString().toByteArray(Charsets.UTF_8)

                val fixedIv = "1234567890123456"
                val fixedKeyStr = "REPLACE_WITH_32_BYTE_VAULT_KEY__"

                // Export and import must use the same transformation, key string and IV string.
                // Any change on one side alone makes doFinal fail on decryption with a padding or
                // key error.
                val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding")
                // The first 32 characters, encoded as UTF-8, form the key. AES accepts only 16, 24
                // or 32-byte keys, so a key string of another byte length makes init throw.
                val keySpec = javax.crypto.spec.SecretKeySpec(fixedKeyStr.substring(0, 32).toByteArray(Charsets.UTF_8), "AES")
                val ivSpec = javax.crypto.spec.IvParameterSpec(fixedIv.toByteArray(Charsets.UTF_8))
                cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec, ivSpec)
                val encryptedBytes = cipher.doFinal(plainBytes)

                // The output stream is closed by use after the write and flush.
                context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                    outputStream.write(encryptedBytes)
                    outputStream.flush()
                }

                // The callback is wrapped in a report object and invoked on Main, so UI code can
                // update directly.
                withContext(Dispatchers.Main) {
                    ExportVaultSuccessReport(onResult, allMaterials, allQuestions).report()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    ExportVaultFailureReport(onResult, e).report()
                }
            }
        }
    }

    /**
     * Reverses exportEncryptedWorkspaceVault: read bytes, decrypt with the same fixed parameters,
     * parse the JSON, then insert materials followed by questions through the repository.
     */
    public fun importEncryptedWorkspaceVault(
        context: Context,
        uri: Uri,
        onResult: (success: Boolean, errorMsg: String?) -> Unit
    ) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val inputStream = context.contentResolver.openInputStream(uri)
                // The whole file is read into memory before decryption, because doFinal needs the
                // complete ciphertext.
                val encryptedBytes = inputStream?.use { it.readBytes() } ?: return@launch

                val fixedIv = "1234567890123456"
                val fixedKeyStr = "REPLACE_WITH_32_BYTE_VAULT_KEY__"

                val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding")
                val keySpec = javax.crypto.spec.SecretKeySpec(fixedKeyStr.substring(0, 32).toByteArray(Charsets.UTF_8), "AES")
                val ivSpec = javax.crypto.spec.IvParameterSpec(fixedIv.toByteArray(Charsets.UTF_8))
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec, ivSpec)
                // Wrong bytes or a different key fail here with a padding error, before anything
                // is inserted.
                val decryptedBytes = cipher.doFinal(encryptedBytes)
                val jsonString = String(decryptedBytes, Charsets.UTF_8)

                val snapshotObj = JSONObject(jsonString)
                // A missing array becomes empty, so a snapshot with no questions key still imports
                // its materials.
                val materialsArray = snapshotObj.optJSONArray("materials") ?: JSONArray()
                val questionsArray = snapshotObj.optJSONArray("questions") ?: JSONArray()

                var materialsImported = 0
                var questionsImported = 0

                for (i in 0 until materialsArray.length()) {
                    val mObj = materialsArray.getJSONObject(i)
                    // Only materialName is mandatory. The subject defaults to "General",
                    // isPastQuestion to true, and studyText to a marker string when absent.
                    val mat = WorkspaceMaterial(
                        materialName = mObj.getString("materialName"),
                        subject = mObj.optString("subject", "General"),
                        isPastQuestion = mObj.optBoolean("isPastQuestion", true),
                        studyText = mObj.optString("studyText", "[SECURELY_RESTORED_FROM_ENCRYPTED_VAULT]")
                    )
                    repository.createWorkspaceMaterial(
                        mat.materialName,
                        mat.subject,
                        mat.isPastQuestion,
                        mat.studyText
                    )
                    materialsImported++
                }

                for (i in 0 until questionsArray.length()) {
                    val qObj = questionsArray.getJSONObject(i)
                    // The getString and getInt fields are mandatory. One question missing any of
                    // them throws, and questions inserted before it stay in the repository.
                    val q = WorkspaceQuestion(
                        materialName = qObj.getString("materialName"),
                        id = qObj.getInt("id"),
                        type = qObj.optString("type", "mcq"),
                        question = qObj.getString("question"),
                        optionA = qObj.getString("optionA"),
                        optionB = qObj.getString("optionB"),
                        optionC = qObj.getString("optionC"),
                        optionD = qObj.getString("optionD"),
                        optionE = qObj.optString("optionE", null),
                        optionF = qObj.optString("optionF", null),
                        correctOption = qObj.optString("correctOption", "A"),
                        answer = qObj.getString("answer"),
                        explanation = qObj.getString("explanation")
                    )
                    repository.addWorkspaceQuestion(q)
                    questionsImported++
                }

                withContext(Dispatchers.Main) {
                    // The report is built from the parsed arrays, not from the counters kept in
                    // the loops.
                    ImportVaultSuccessReport(onResult, materialsArray, questionsArray).report()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    ImportVaultFailureReport(onResult, e).report()
                }
            }
        }
    }

    /**
     * Imports one JSON material and drives importState through Loading to Success or Error. Only
     * success navigates to the dashboard.
     */
    public fun importMaterial(jsonString: String, subject: String, isPastQuestion: Boolean) {
        coroutineScope.launch {
            // Loading is published before parsing so the UI can show progress straight away.
            _importState.value = ImportResult.Loading
            try {
                val name = repository.importMaterialJson(jsonString, subject, isPastQuestion)
                _importState.value = ImportResult.Success(name)
                // Navigation happens only after Success is set, so the dashboard opens with the
                // result already published.
                navigateTo(Screen.Dashboard)
            } catch (e: Exception) {
                _importState.value = ImportResult.Error(e.localizedMessage ?: "Unknown parse error")
            }
        }
    }

    /**
     * Hands the whole batch to the module-level importMultipleMaterials function under its import
     * alias, inside one coroutine on the shared scope.
     */
    public fun importMultipleMaterials(
        uris: List<Uri>,
        context: Context,
        subject: String,
        isPastQuestion: Boolean
    ) {
        // The extension in ImportMultipleMaterials.kt does the work, with per-file progress.
        coroutineScope.launch { importMultipleMaterialsInBatch(uris, context, subject, isPastQuestion) }
    }

    /**
     * Imports the direct children of a picked document tree. JSON files go through
     * importMaterialJson, and PDFs are copied locally and registered as reading-only material.
     * importState tracks per-file progress.
     */
    public fun importFolder(
        treeUri: Uri,
        context: Context,
        subject: String,
        isPastQuestion: Boolean
    ) {
        coroutineScope.launch {
            _importState.value = ImportResult.Loading
            try {
                val urisToImport = mutableListOf<Pair<Uri, String>>()
                // Only the tree root's direct children are listed, so files in subfolders are not
                // imported.
                val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                    treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri)
                )
                val projection = arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE
                )
                // A null cursor leaves the list empty, which leads to the "No JSON or PDF files"
                // error below.
                context.contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
                    val docIdIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                    val nameIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                    val mimeIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
                    while (cursor.moveToNext()) {
                        val docId = cursor.getString(docIdIdx)
                        val name = cursor.getString(nameIdx)
                        val mimeType = cursor.getString(mimeIdx) ?: ""
                        // A child is accepted by either its MIME type or its extension. Anything
                        // else, such as .txt or an image, is skipped silently.
                        val isJson = mimeType == "application/json" || name.endsWith(".json", ignoreCase = true)
                        val isPdf = mimeType == "application/pdf" || name.endsWith(".pdf", ignoreCase = true)
                        if (isJson || isPdf) {
                            val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
                            urisToImport.add(Pair(docUri, name))
                        }
                    }
                }

                // Returning with an Error keeps the user on the current screen, since navigation
                // happens only after the loop.
                if (urisToImport.isEmpty()) {
                    _importState.value = ImportResult.Error("No JSON or PDF files found in the selected folder.")
                    return@launch
                }

                var successCount = 0
                val total = urisToImport.size
                // Progress is 1-based: the first of 4 files shows 1 of 4 before its work starts.
                for (i in 0 until total) {
                    val (docUri, fileName) = urisToImport[i]
                    _importState.value = ImportResult.BatchProgress(i + 1, total, fileName)

                    // Routing here uses only the extension. For a PDF, baseName lowercases the
                    // name, turns spaces into underscores and drops anything outside a–z, 0–9 and
                    // underscore, so "Cardio Notes (v2).pdf" becomes "cardio_notes_v2".
                    if (fileName.endsWith(".pdf", ignoreCase = true)) {
                        // Extract literal file name and sanitize to safe nested filename
                        val baseName = fileName
                            .substringBeforeLast(".")
                            .lowercase()
                            .replace(" ", "_")
                            .replace(Regex("[^a-z0-9_]"), "")
                        // Copy PDF from folder URI to local study path
                        val localPdf = getLocalPdfFile(subject, baseName)
                        // Creates any missing parent directories so the output stream can open the
                        // target path.
                        localPdf.parentFile?.mkdirs()
                        // copyTo returns the byte count. The expression is null only when the
                        // input stream could not be opened, so an empty but openable PDF still
                        // counts as copied.
                        val copied = context.contentResolver.openInputStream(docUri)?.use { input ->
                            localPdf.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        } != null
                        // An unopenable file is skipped without counting it and without
                        // registering a material, so no entry points at a missing file.
                        if (!copied) continue
                        // Generate readable name: replace all '_' with spaces, trim whitespace
                        val readableName = fileName.substringBeforeLast(".").replace("_", " ").trim()
                        // The display name keeps the original casing and punctuation: "Cardio
                        // Notes (v2).pdf" gives "Cardio Notes (v2)", while the file on disk uses
                        // "cardio_notes_v2".
                        val summary = "PDF Study Material: $readableName"
                        // The material records baseName, which must match the name passed to
                        // getLocalPdfFile for the reader to find the copied file.
                        repository.importReadingOnlyMaterial(readableName, subject, isPastQuestion, baseName, summary)
                        successCount++
                    } else {
                        // A null stream skips the file. A parse error from importMaterialJson
                        // throws to the outer catch and stops the remaining files.
                        val jsonString = context.contentResolver.openInputStream(docUri)?.use { stream ->
                            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                                reader.readText()
                            }
                        }
                        jsonString?.let {
                            repository.importMaterialJson(it, subject, isPastQuestion)
                            successCount++
                        }
                    }
                }

                // The success count excludes skipped files: 5 files with one unopenable PDF report
                // 4.
                _importState.value = ImportResult.BatchSuccess(successCount)
                // The pause keeps BatchSuccess visible before the screen changes.
                kotlinx.coroutines.delay(1500)
                navigateTo(Screen.Dashboard)
            } catch (e: Exception) {
                _importState.value = ImportResult.Error(e.localizedMessage ?: "Folder import failed")
            }
        }
    }

    /**
     * Reads the provider's display name and falls back to the URI's last path segment when there
     * is no such column, no row, or the query throws.
     */
    internal fun getFileName(context: Context, uri: Uri): String? {
        var result: String? = null
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex != -1 && cursor.moveToFirst()) {
                    result = cursor.getString(nameIndex)
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
        // For a document URI, the last path segment can be an opaque document id rather than a
        // readable file name.
        return result ?: uri.lastPathSegment
    }

    /**
     * Imports picked JSON files into a chosen workspace and subject through
     * importJsonToWorkspaceInternal. Each file has its own try, so one bad file is counted as
     * failed and the rest continue.
     */
    public fun importAdminBatchJson(
        uris: List<Uri>,
        context: Context,
        targetWorkspace: UnifiedWorkspace,
        targetSubject: String,
        isPastQuestion: Boolean
    ) {
        coroutineScope.launch {
            try {
                _importState.value = ImportResult.Loading

                // The deck label appears only in progress text. The flag itself is passed through
                // to the import.
                val deckTypeName = if (isPastQuestion) "Past Questions" else "Topic Quizzes"
                syncProgress.value = "Starting Admin Import to '${targetWorkspace.title}' ($targetSubject • $deckTypeName) (0/${uris.size})..."

                var importedCount = 0
                var failedCount = 0

                // The index is used for the 1-based progress text and for the fallback name
                // "quiz_N.json" when no name can be resolved.
                for ((index, uri) in uris.withIndex()) {
                    val fileName = getFileName(context, uri) ?: "quiz_${index + 1}.json"
                    _importState.value = ImportResult.BatchProgress(index + 1, uris.size, fileName)
                    syncProgress.value = "Unpacking & Ingesting $fileName (${index + 1}/${uris.size})..."

                    // This per-file try/catch is what lets the loop continue past a corrupt file.
                    // failedCount reports how many were lost.
                    try {
                        val jsonString = context.contentResolver.openInputStream(uri)?.use { inputStream ->
                            BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
                                reader.readText()
                            }
                        }
                        // A null or blank file counts as neither imported nor failed.
                        if (!jsonString.isNullOrBlank()) {
                            // The file name becomes the fallback material name:
                            // "cardio_quiz_1.json" gives "cardio quiz 1".
                            val quizName = fileName.substringBeforeLast(".").replace("_", " ").trim()
                            importJsonToWorkspaceInternal(
                                jsonString = jsonString,
                                fallbackMaterialName = quizName,
                                targetWorkspace = targetWorkspace,
                                targetSubject = targetSubject,
                                isPastQuestion = isPastQuestion
                            )
                            importedCount++
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        failedCount++
                    }
                }

                // The failure suffix is added only when at least one file threw, for example "...
                // 2 file(s) failed to import."
                syncProgress.value = "Admin Ingestion Complete: $importedCount quizzes unpacked into '${targetWorkspace.title}' → $targetSubject ($deckTypeName)!" +
                        if (failedCount > 0) " $failedCount file(s) failed to import." else ""
                _importState.value = ImportResult.BatchSuccess(importedCount)

                // Auto-sync debounced
                scheduleDebouncedDriveSync()

                // Navigation waits 1.2 seconds so the completion text is seen. syncProgress is
                // cleared only after navigating.
                kotlinx.coroutines.delay(1200)
                navigateTo(Screen.Dashboard)
                syncProgress.value = null
            } catch (e: Exception) {
                val err = e.localizedMessage ?: "Admin batch import failed"
                _importState.value = ImportResult.Error(err)
                syncProgress.value = "Import Failed: $err"
            }
        }
    }

    /**
     * Folder variant of importAdminBatchJson. It lists only JSON children of the tree root, and
     * unlike the batch method there is no per-file catch, so any file that throws ends the whole
     * run through the outer catch.
     */
    public fun importAdminFolderJson(
        treeUri: Uri,
        context: Context,
        targetWorkspace: UnifiedWorkspace,
        targetSubject: String,
        isPastQuestion: Boolean
    ) {
        coroutineScope.launch {
            try {
                _importState.value = ImportResult.Loading
                syncProgress.value = "Scanning folder for valid quiz JSON files..."

                val urisToImport = mutableListOf<Pair<Uri, String>>()
                val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                    treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri)
                )

                val projection = arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE
                )

                // This lists the direct children only, the same as importFolder. PDFs and other
                // types are ignored.
                context.contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
                    val idIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                    val nameIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                    val mimeIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)

                    while (cursor.moveToNext()) {
                        val docId = cursor.getString(idIdx)
                        // The placeholder name is used only when the provider gives none. It still
                        // ends in .json, so it passes the extension check below.
                        val fName = cursor.getString(nameIdx) ?: "quiz.json"
                        val mime = cursor.getString(mimeIdx) ?: ""

                        // MIME type or extension, either one qualifies the child.
                        val isJson = mime == "application/json" || fName.endsWith(".json", ignoreCase = true)
                        if (isJson) {
                            val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
                            urisToImport.add(Pair(docUri, fName))
                        }
                    }
                }

                // The same message goes to both state flows so both the import UI and the sync
                // status line show it.
                if (urisToImport.isEmpty()) {
                    val err = "No valid JSON files found in the selected folder."
                    _importState.value = ImportResult.Error(err)
                    syncProgress.value = err
                    return@launch
                }

                var importedCount = 0
                val total = urisToImport.size
                val deckTypeName = if (isPastQuestion) "Past Questions" else "Topic Quizzes"

                // Files are processed in provider order. Earlier files stay imported if a later
                // one throws.
                for (i in 0 until total) {
                    val (docUri, fileName) = urisToImport[i]
                    _importState.value = ImportResult.BatchProgress(i + 1, total, fileName)
                    syncProgress.value = "Unpacking & Ingesting $fileName (${i + 1}/${total})..."

                    // A null stream or blank content is skipped without counting it as imported.
                    val jsonString = context.contentResolver.openInputStream(docUri)?.use { stream ->
                        BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                            reader.readText()
                        }
                    }
                    if (!jsonString.isNullOrBlank()) {
                        val quizName = fileName.substringBeforeLast(".").replace("_", " ").trim()
                        importJsonToWorkspaceInternal(
                            jsonString = jsonString,
                            fallbackMaterialName = quizName,
                            targetWorkspace = targetWorkspace,
                            targetSubject = targetSubject,
                            isPastQuestion = isPastQuestion
                        )
                        importedCount++
                    }
                }

                // Unlike the batch method, there is no failure count, because a failing file
                // aborts the loop instead of being counted.
                syncProgress.value = "Admin Folder Ingestion Complete: $importedCount quizzes unpacked into '${targetWorkspace.title}' → $targetSubject ($deckTypeName)!"
                _importState.value = ImportResult.BatchSuccess(importedCount)

                // Auto-sync debounced
                scheduleDebouncedDriveSync()

                // The same 1.2-second pause as the batch path before navigating and clearing the
                // status.
                kotlinx.coroutines.delay(1200)
                navigateTo(Screen.Dashboard)
                syncProgress.value = null
            } catch (e: Exception) {
                val err = e.localizedMessage ?: "Folder JSON import failed"
                _importState.value = ImportResult.Error(err)
                syncProgress.value = "Error: $err"
            }
        }
    }

    /**
     * Shared by both admin paths. It moves the parse and write onto the IO dispatcher and suspends
     * the caller until it finishes, so batch counts and progress stay in step with real
     * completion.
     */
    private suspend fun importJsonToWorkspaceInternal(
        jsonString: String,
        fallbackMaterialName: String,
        targetWorkspace: UnifiedWorkspace,
        targetSubject: String,
        isPastQuestion: Boolean
    ) = withContext(Dispatchers.IO) {
        // The coordinator itself is passed in so the worker can reach its repository, database and
        // callbacks.
        ImportJsonToWorkspaceInternal(jsonString, fallbackMaterialName, targetWorkspace, targetSubject, isPastQuestion, this@UniversalImportExportCoordinator).run()
    }

    /**
     * Returns importState to its idle null state. Until this is called, a finished Success or
     * Error stays published.
     */
    public fun clearImportState() {
        _importState.value = null
    }

    // ==================== Wireless Share/Sync Actions ====================
    public fun refreshLocalIp() {
        // A null value means no usable local address was found. Sharing and scanning both stop
        // early on null.
        localIp.value = WirelessSyncManager.getLocalIpAddress(application)
    }

    public fun startSharing(materialName: String, subject: String, isPastQuestion: Boolean) {
        startSharingBundle(listOf(BundleItem(materialName, subject, isPastQuestion)))
    }

    /**
     * Starts a local server that hands out material JSON. One item is served as that material's
     * raw export, and several are wrapped in a bundle object that downloadAndImportQuiz recognises
     * by its "type" key.
     */
    public fun startSharingBundle(items: List<BundleItem>) {
        coroutineScope.launch {
            try {
                // The IP is refreshed first because the network may have changed since the last
                // check. Without an address, peers could not reach the server.
                refreshLocalIp()
                val ip = localIp.value
                if (ip == null) {
                    syncProgress.value = "Error: Cannot get local IP. Make sure you are connected to a Wi-Fi network or mobile Hotspot."
                    return@launch
                }
                syncProgress.value = "Starting local share server..."
                // The provider lambda builds the payload when the server asks for it, so the
                // content reflects the repository at that time.
                wirelessSyncManager.startBundleServer(items) { bItems ->
                    try {
                        withContext(Dispatchers.IO) {
                            // A single item is served unwrapped, which is why the receiver's
                            // non-bundle branch imports the payload directly with the sender's
                            // subject.
                            if (bItems.size == 1) {
                                repository.exportMaterialJson(bItems[0].materialName)
                            } else {
                                // Each entry carries its own subject and flag along with the
                                // material's JSON as a nested string. For example, two items
                                // produce {"type":"bundle","materials":[{…,"payload":"…"},{…}]}.
                                val bundleObj = JSONObject()
                                bundleObj.put("type", "bundle")
                                val materialsArray = JSONArray()
                                for (item in bItems) {
                                    val payload = repository.exportMaterialJson(item.materialName)
                                    val itemObj = JSONObject()
                                    itemObj.put("materialName", item.materialName)
                                    itemObj.put("subject", item.subject)
                                    itemObj.put("isPastQuestion", item.isPastQuestion)
                                    itemObj.put("payload", payload)
                                    materialsArray.put(itemObj)
                                }
                                bundleObj.put("materials", materialsArray)
                                bundleObj.toString()
                            }
                        }
                    } catch (e: Exception) {
                        // An export error yields null so the server can answer without the
                        // exception reaching it.
                        null
                    }
                }
                // These flags are set only after startBundleServer returns without throwing. A
                // throw goes to the catch and leaves them unchanged.
                isSharing.value = true
                sharingMaterialName.value = if (items.size == 1) items[0].materialName else "Bundle: ${items.size} Quizzes"
                syncProgress.value = "Sharing active. Ask your friends to connect on the same network."
            } catch (e: Exception) {
                syncProgress.value = "Error starting server: ${e.localizedMessage}"
            }
        }
    }

    /**
     * Stops the server and resets all three sharing fields together, so the UI returns to the idle
     * state in one step.
     */
    public fun stopSharing() {
        wirelessSyncManager.stopServer()
        isSharing.value = false
        sharingMaterialName.value = null
        syncProgress.value = null
    }

    /**
     * Scans the local subnet for senders and publishes the list. isScanning guards against
     * starting a second scan while one is running.
     */
    public fun startScanning() {
        coroutineScope.launch {
            // The check and the set both run inside the launched coroutine, so a second call made
            // while a scan runs returns here.
            if (isScanning.value) return@launch
            isScanning.value = true
            discoveredSenders.value = emptyList()
            syncProgress.value = "Scanning local network for active quiz senders..."

            // Refresh Local IP so we know subnet
            refreshLocalIp()
            val ip = localIp.value
            if (ip == null) {
                // The early return comes before the try, so isScanning has to be reset by hand
                // here rather than by the finally.
                syncProgress.value = "Error: Please connect to a Wi-Fi network or mobile Hotspot to scan."
                isScanning.value = false
                return@launch
            }

            try {
                // The subnet is derived inside discoverSenders from this device's IP. An empty
                // list is a normal result, not an error.
                val found = discoverSenders(ip)
                discoveredSenders.value = found
                if (found.isEmpty()) {
                    syncProgress.value = "No active senders found. Ensure the sender has clicked 'Share Wirelessly' and is on the same network."
                } else {
                    syncProgress.value = "Found ${found.size} active sender(s)!"
                }
            } catch (e: Exception) {
                syncProgress.value = "Scan error: ${e.localizedMessage}"
            } finally {
                // The finally guarantees the flag clears after a found, empty or failed scan.
                isScanning.value = false
            }
        }
    }

    /**
     * Downloads a sender's payload and imports it as either a bundle of materials or a single
     * material. Every outcome is shown in syncProgress, and only a completed import path navigates
     * to the dashboard.
     */
    public fun downloadAndImportQuiz(sender: DiscoveredSender) {
        coroutineScope.launch {
            try {
                syncProgress.value = "Connecting to ${sender.deviceName}..."
                val payload = downloadQuiz(sender.ip)
                // A null payload stops here with an error and no navigation.
                if (payload == null) {
                    syncProgress.value = "Error: Failed to fetch quiz data from sender."
                    return@launch
                }
                
                syncProgress.value = "Downloading complete. Importing..."
                // Parse bundle or single item
                val payloadTrimmed = payload.trim()
                // A payload counts as a bundle only if it starts with "{" and its type is
                // "bundle". Anything else, including a JSON object without that type, goes to the
                // single-material branch.
                if (payloadTrimmed.startsWith("{") && org.json.JSONObject(payloadTrimmed).optString("type") == "bundle") {
                    val bundleJson = org.json.JSONObject(payloadTrimmed)
                    val materialsList = bundleJson.optJSONArray("materials")
                    // A bundle with a missing or empty materials array shows an error, but still
                    // waits and navigates below.
                    if (materialsList != null && materialsList.length() > 0) {
                        val count = materialsList.length()
                        for (i in 0 until count) {
                            val matObj = materialsList.getJSONObject(i)
                            val mName = matObj.getString("materialName")
                            val mSubject = matObj.getString("subject")
                            val mIsPast = matObj.getBoolean("isPastQuestion")
                            val mPayload = matObj.getString("payload")
                            syncProgress.value = "Importing $mName (${i + 1}/$count)..."
                            // Each bundle entry is imported under its own subject and flag. An
                            // exception here stops the remaining entries, and those already
                            // imported stay.
                            repository.importMaterialJson(mPayload, mSubject, mIsPast)
                        }
                        syncProgress.value = "Successfully imported $count quizzes!"
                    } else {
                        syncProgress.value = "Error: Empty quiz bundle."
                    }
                    delay(1500)
                } else {
                    // The single-material path uses the subject and flag the sender advertised
                    // during discovery, and imports the untrimmed payload.
                    repository.importMaterialJson(payload, sender.subject, sender.isPastQuestion)
                    syncProgress.value = "Successfully imported ${sender.quizName}!"
                    delay(1500)
                }

                // This is reached after the 1.5-second pause in either branch. The status is
                // cleared after navigation.
                navigateTo(Screen.Dashboard)
                syncProgress.value = null
            } catch (e: Exception) {
                syncProgress.value = "Import failed: ${e.localizedMessage}"
            }
        }
    }

}
