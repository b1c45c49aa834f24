/*
 * Keeps the app's view of a remote study catalog: it reads the catalog JSON from a configurable
 * URL, or from a copy cached in shared preferences, and publishes the catalog and the subject
 * lists built from it through StateFlows. Category downloads, deletions and study-material fetches
 * are handed to separate classes that are given this coordinator. Installed package versions live
 * in a second preferences file under "subjectId:categoryId" keys, and the download-state map uses
 * the same key format. A successful fetch replaces the cached JSON, the admin flag and the subject
 * lists, then starts embeddings downloads for subjects that already have some other category
 * installed. The preview loader tries a random catalog zip, then stored core questions, then
 * built-in samples, and the class also provides zip extraction, SHA-256 hashing and JSON parsing
 * helpers.
 */
package com.example.ui.coordinator

import android.app.Application
import android.content.Context
import com.example.data.CloudCatalog
import com.example.data.CloudCategory
import com.example.data.CloudSubject
import com.example.data.QuizQuestion
import com.example.data.QuizRepository
import com.example.data.StudyMaterialCatalog
import com.example.ui.CloudSyncStatus
import com.example.ui.DownloadState
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Handles fetching the cloud catalog, tracking subjects and downloads of catalog categories,
 * embeddings packages and workspace preview questions.
 */
class CloudCatalogCoordinator(
    internal val application: Application,
    private val coroutineScope: CoroutineScope,
    internal val repository: QuizRepository,
    internal val getLocalPdfFile: (subjectId: String, categoryId: String) -> File
) {
    /**
     * Holds the keys "catalog_url", "cached_cloud_catalog_json", "remote_admin_enabled" and
     * "cloud_sync_activated" used below.
     */
    private val cloudPrefs = application.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE)
    /**
     * Maps "subjectId:categoryId" to the installed package version; a missing key reads as 0,
     * which the code treats as not installed.
     */
    private val versionPrefs = application.getSharedPreferences("installed_quiz_versions", Context.MODE_PRIVATE)

    private val defaultCatalogUrl = "https://catalog.example/catalog.json"

    /**
     * The saved URL wins over the default; the elvis only covers getString returning null.
     */
    internal val _cloudCatalogUrl = MutableStateFlow(cloudPrefs.getString("catalog_url", defaultCatalogUrl) ?: defaultCatalogUrl)
    val cloudCatalogUrl: StateFlow<String> = _cloudCatalogUrl.asStateFlow()

    /**
     * The Kotlin reflection factory lets Moshi build adapters for Kotlin classes such as
     * CloudCatalog without generated adapters.
     */
    internal val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /**
     * Stays null until loadCachedCloudCatalog, fetchCloudCatalog or the preview loader sets it, so
     * catalog-based lookups fall back to hard-coded rules until then.
     */
    private val _cloudCatalog = MutableStateFlow<CloudCatalog?>(null)
    val cloudCatalog: StateFlow<CloudCatalog?> = _cloudCatalog.asStateFlow()

    private val _cloudSyncStatus = MutableStateFlow<CloudSyncStatus>(CloudSyncStatus.Idle)
    val cloudSyncStatus: StateFlow<CloudSyncStatus> = _cloudSyncStatus.asStateFlow()

    /**
     * Starts from the persisted value; both checkRemoteAdminStatus and fetchCloudCatalog write the
     * preference and this flow together so they stay equal.
     */
    val isRemoteAdminEnabled = MutableStateFlow(cloudPrefs.getBoolean("remote_admin_enabled", false))

    val defaultSubjects = emptyList<String>()

    /**
     * Subjects from the catalog and the database, normalized and without duplicates; rebuilt only
     * by syncCoreSubjectsFromSources.
     */
    private val _coreSubjects = MutableStateFlow<List<String>>(emptyList())
    val coreSubjects: StateFlow<List<String>> = _coreSubjects.asStateFlow()

    /**
     * Core subjects followed by custom ones; recomputed by updateAllSubjects whenever core
     * subjects change.
     */
    private val _allSubjects = MutableStateFlow<List<String>>(emptyList())
    val allSubjects: StateFlow<List<String>> = _allSubjects.asStateFlow()

    /**
     * Keyed "subjectId:categoryId", the same key format as the installed-version preferences.
     */
    internal val _quizDownloadStates = MutableStateFlow<Map<String, DownloadState>>(emptyMap())
    val quizDownloadStates: StateFlow<Map<String, DownloadState>> = _quizDownloadStates.asStateFlow()

    /**
     * These three maps are keyed by the subject ID that getSubjectId returns, not by display name.
     */
    internal val _studyMaterialCatalogs = MutableStateFlow<Map<String, StudyMaterialCatalog>>(emptyMap())
    val studyMaterialCatalogs: StateFlow<Map<String, StudyMaterialCatalog>> = _studyMaterialCatalogs.asStateFlow()

    internal val _studyMaterialCatalogLoading = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val studyMaterialCatalogLoading: StateFlow<Map<String, Boolean>> = _studyMaterialCatalogLoading.asStateFlow()

    internal val _studyMaterialCatalogErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val studyMaterialCatalogErrors: StateFlow<Map<String, String>> = _studyMaterialCatalogErrors.asStateFlow()

    /**
     * Example: subject "surgery" and category "mcq" read the key "surgery:mcq"; 0 means nothing is
     * installed.
     */
    fun getInstalledVersion(subjectId: String, categoryId: String): Int {
        return versionPrefs.getInt("$subjectId:$categoryId", 0)
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences see the new value at
     * once, so a getInstalledVersion right after returns it.
     */
    fun saveInstalledVersion(subjectId: String, categoryId: String, version: Int) {
        versionPrefs.edit().putInt("$subjectId:$categoryId", version).apply()
    }

    /**
     * Persists first and then updates the flow, so a restart restores the same URL observers last
     * saw.
     */
    fun updateCatalogUrl(url: String) {
        cloudPrefs.edit().putString("catalog_url", url).apply()
        _cloudCatalogUrl.value = url
    }

    fun resetCatalogUrl() {
        updateCatalogUrl(defaultCatalogUrl)
    }

    /**
     * Maps spelling variants of a few subjects to one display name, ignoring case and surrounding
     * spaces. Example: " obgyn " trims to "obgyn" and matches "OBGYN", giving "Obstetrics &
     * Gynaecology". Any other name comes back trimmed but otherwise unchanged.
     */
    fun canonicalSubjectName(name: String): String {
        val trimmed = name.trim()
        return when {
            trimmed.equals("Obstetrics & Gynaecology", ignoreCase = true) ||
            trimmed.equals("Obstetrics and Gynaecology", ignoreCase = true) ||
            trimmed.equals("Obstetrics & Gynecology", ignoreCase = true) ||
            trimmed.equals("Obstetrics and Gynecology", ignoreCase = true) ||
            trimmed.equals("OBGYN", ignoreCase = true) ||
            trimmed.equals("OB/GYN", ignoreCase = true) -> "Obstetrics & Gynaecology"
            
            trimmed.equals("Internal Medicine", ignoreCase = true) ||
            trimmed.equals("General Medicine", ignoreCase = true) -> "Internal Medicine"
            
            trimmed.equals("Community Medicine", ignoreCase = true) ||
            trimmed.equals("Public Health", ignoreCase = true) -> "Community Medicine"
            
            trimmed.equals("Surgery", ignoreCase = true) ||
            trimmed.equals("General Surgery", ignoreCase = true) -> "Surgery"
            
            trimmed.equals("Pediatrics", ignoreCase = true) ||
            trimmed.equals("Paediatrics", ignoreCase = true) -> "Pediatrics"
            
            else -> trimmed
        }
    }

    fun getSubjectId(subjectName: String): String {
        val trimmed = subjectName.trim()
        // The catalog snapshot is read once, so a concurrent replacement cannot change it between
        // the lookup and its use.
        val catalog = _cloudCatalog.value
        
        // Dynamically query the currently loaded JSON cloud catalog sources
        val fromCatalog = catalog?.subjects?.find { subj ->
            subj.name.equals(trimmed, ignoreCase = true) || subj.id.equals(trimmed, ignoreCase = true)
        }?.id
        // A match whose id is blank does not count; the hard-coded rules below apply instead.
        if (!fromCatalog.isNullOrBlank()) {
            return fromCatalog
        }
        
        // Fallback when no catalog is loaded or it has no matching subject; the known names map to
        // fixed IDs.
        return when {
            trimmed.equals("Pediatrics", ignoreCase = true) -> "pediatrics"
            trimmed.equals("Obstetrics & Gynaecology", ignoreCase = true) ||
            trimmed.equals("Obstetrics and Gynaecology", ignoreCase = true) ||
            trimmed.equals("Obstetrics & Gynecology", ignoreCase = true) ||
            trimmed.equals("Obstetrics and Gynecology", ignoreCase = true) ||
            trimmed.equals("OBGYN", ignoreCase = true) ||
            trimmed.equals("OB/GYN", ignoreCase = true) -> "obstetrics_gynaecology"
            
            trimmed.equals("Community Medicine", ignoreCase = true) ||
            trimmed.equals("Public Health", ignoreCase = true) -> "community_medicine"
        
            trimmed.equals("Internal Medicine", ignoreCase = true) ||
            trimmed.equals("General Medicine", ignoreCase = true) -> "internal_medicine"
            
            trimmed.equals("Surgery", ignoreCase = true) ||
            trimmed.equals("General Surgery", ignoreCase = true) -> "surgery"
            
            else -> trimmed.lowercase()
                .replace(" ", "_")
                .replace("&", "and")
                // Letters of any alphabet stay, so a name such as "Хирургия" keeps a folder of its own
                .replace("[^\\p{L}\\p{N}_]".toRegex(), "")
        }
    }

    /**
     * LinkedHashSet keeps first-seen order and drops repeats. Example: core ["A","B"] and custom
     * ["B","C"] give ["A","B","C"].
     */
    fun updateAllSubjects(customSubjects: List<String>) {
        val combined = LinkedHashSet<String>()
        combined.addAll(_coreSubjects.value)
        combined.addAll(customSubjects)
        _allSubjects.value = combined.toList()
    }

    /**
     * Catalog subjects come first, sorted by their raw names, then database subjects; every name
     * passes through the repository's normalizeSubjectName and empty results are dropped, so a
     * database name that normalizes to a catalog name appears once.
     */
    fun syncCoreSubjectsFromSources(dbSubjects: List<String> = emptyList(), customSubjects: List<String> = emptyList()) {
        val catalog = _cloudCatalog.value
        val fromCatalog = catalog?.subjects?.sortedBy { it.name }?.map { repository.normalizeSubjectName(it.name) }?.filter { it.isNotEmpty() } ?: emptyList()
        
        val combined = LinkedHashSet<String>()
        combined.addAll(fromCatalog)
        combined.addAll(dbSubjects.map { repository.normalizeSubjectName(it.trim()) }.filter { it.isNotEmpty() })
        _coreSubjects.value = combined.toList()
        
        // All subjects depend on the core list, so they are rebuilt after it on every call.
        updateAllSubjects(customSubjects)
    }

    /**
     * Restores the last successfully fetched catalog without network access. Whether the cache is
     * missing, unparseable or valid, the subject lists are still rebuilt, so the database and
     * custom subjects are published even with no catalog.
     */
    fun loadCachedCloudCatalog(customSubjects: List<String> = emptyList()) {
        try {
            val cachedJson = cloudPrefs.getString("cached_cloud_catalog_json", null)
            if (!cachedJson.isNullOrBlank()) {
                val adapter = moshi.adapter(CloudCatalog::class.java)
                val catalog = adapter.fromJson(cachedJson)
                if (catalog != null) {
                    _cloudCatalog.value = catalog
                    syncCoreSubjectsFromSources(customSubjects = customSubjects)
                    // Only an Idle status is replaced, so a Loading or Error state set by a fetch
                    // already running is not overwritten by the older cached catalog.
                    if (_cloudSyncStatus.value is CloudSyncStatus.Idle) {
                        _cloudSyncStatus.value = CloudSyncStatus.Success(catalog = catalog)
                    }
                    return
                }
            }
            syncCoreSubjectsFromSources(customSubjects = customSubjects)
        } catch (e: Exception) {
            android.util.Log.w("CloudCatalog", "Error reading cached catalog", e)
            syncCoreSubjectsFromSources(customSubjects = customSubjects)
        }
    }

    /**
     * Downloads the full catalog only to read adminEnabled; the catalog itself, the cache and the
     * subject lists are not touched.
     */
    fun checkRemoteAdminStatus() {
        coroutineScope.launch {
            try {
                val urlString = _cloudCatalogUrl.value.trim()
                if (urlString.isEmpty()) return@launch
                val jsonString = withContext(Dispatchers.IO) { CloudCatalogJsonFetch(urlString).fetch() }
                val adapter = moshi.adapter(CloudCatalog::class.java)
                val catalog = adapter.fromJson(jsonString)
                
                if (catalog != null) {
                    // A missing or null adminEnabled counts as false, so the flag is switched off
                    // rather than left unchanged.
                    val isEnabled = catalog.adminEnabled == true
                    cloudPrefs.edit().putBoolean("remote_admin_enabled", isEnabled).apply()
                    isRemoteAdminEnabled.value = isEnabled
                }
            } catch (e: Exception) {
                // Admin status stays unchanged when the background check fails
            }
        }
    }

    /**
     * Runs in the coordinator's scope: status goes to Loading, the JSON is fetched on the IO
     * dispatcher, then catalog, cache, admin flag, subject lists and status are updated in that
     * order. Any exception, including a parse failure, ends in an Error status with a message
     * passed through sanitizeErrorMessage.
     */
    fun fetchCloudCatalog(customSubjects: List<String> = emptyList(), onMarketplaceCoreDocsUpdated: ((Int) -> Unit)? = null) {
        coroutineScope.launch {
            _cloudSyncStatus.value = CloudSyncStatus.Loading
            try {
                val urlString = _cloudCatalogUrl.value.trim()
                if (urlString.isEmpty()) {
                    _cloudSyncStatus.value = CloudSyncStatus.Error("Repository URL cannot be empty.")
                    return@launch
                }

                // The blocking network read runs off the caller's dispatcher; the state updates
                // after it run back on the scope's dispatcher.
                val jsonString = withContext(Dispatchers.IO) {
                    CloudCatalogJsonFetch(urlString).fetch()
                }

                val adapter = moshi.adapter(CloudCatalog::class.java)
                val catalog = adapter.fromJson(jsonString)
                if (catalog != null) {
                    // Cache this successful network response locally
                    cloudPrefs.edit().putString("cached_cloud_catalog_json", jsonString).apply()
                    
                    _cloudCatalog.value = catalog
                    // Counts categories across all subjects. Example: subjects with 3 and 4
                    // categories give 7; the callback is skipped when the total is 0.
                    catalog.subjects?.sumOf { it.categories.size }?.let { docsCount ->
                        if (docsCount > 0) {
                            onMarketplaceCoreDocsUpdated?.invoke(docsCount)
                        }
                    }

                    val isEnabled = catalog.adminEnabled == true
                    cloudPrefs.edit().putBoolean("remote_admin_enabled", isEnabled).apply()
                    isRemoteAdminEnabled.value = isEnabled

                    // Must run after the catalog flow is set, because it reads the subjects from
                    // that flow.
                    syncCoreSubjectsFromSources(customSubjects = customSubjects)
                    
                    _cloudSyncStatus.value = CloudSyncStatus.Success(catalog)
                    
                    // This stored activation flag is passed on as the access flag for the
                    // embeddings downloads started below.
                    val isUnlocked = cloudPrefs.getBoolean("cloud_sync_activated", false)
                    // Check for missing embeddings of subjects that already have downloaded categories
                    catalog.subjects.forEach { subject ->
                        // Trigger if any past questions category is already installed locally
                        val hasInstalledPastQuestions = subject.categories.any { cat ->
                            !cat.id.contains("embedding", ignoreCase = true) && getInstalledVersion(subject.id, cat.id) > 0
                        }
                        // Example: a subject with category "mcq" at installed version 2 qualifies;
                        // one where only an "embeddings" category has a stored version does not.
                        if (hasInstalledPastQuestions) {
                            triggerCompanionEmbeddingsDownloadIfNeeded(subject, isUnlocked) { }
                        }
                    }
                } else {
                    // Sends a null parse result down the same error path as a network failure.
                    throw IllegalArgumentException("Failed to parse catalog JSON.")
                }
            } catch (e: Exception) {
                _cloudSyncStatus.value = CloudSyncStatus.Error(sanitizeErrorMessage(e.localizedMessage))
            }
        }
    }

    /**
     * Workspace subjects have no remote study-material catalog, so nothing is fetched for them.
     */
    fun fetchStudyMaterialsCatalog(subjectName: String, isWorkspace: Boolean) {
        if (isWorkspace) return
        val subjectId = getSubjectId(subjectName)
        // A subject already marked as loading is not fetched a second time.
        if (_studyMaterialCatalogLoading.value[subjectId] == true) return
        
        coroutineScope.launch {
            _studyMaterialCatalogLoading.value = _studyMaterialCatalogLoading.value + (subjectId to true)
            // A previous error for this subject is cleared so the UI does not show it during the
            // new attempt.
            _studyMaterialCatalogErrors.value = _studyMaterialCatalogErrors.value - subjectId
            
            withContext(Dispatchers.IO) {
                StudyMaterialsCatalogFetch(this@CloudCatalogCoordinator, subjectId).run()
            }
        }
    }

    /**
     * Streams the file in 8192-byte blocks so large packages are never held in memory whole. Each
     * byte becomes two lowercase hex digits, giving a 64-character string.
     */
    internal fun calculateSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { inputStream ->
            val buffer = ByteArray(8192)
            var read = inputStream.read(buffer)
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = inputStream.read(buffer)
            }
        }
        val bytes = digest.digest()
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * The archive is extracted into a staging directory first, and any existing target directory is
     * replaced only once extraction succeeds, so files from a previously installed version never
     * survive next to the new ones. The canonical root is resolved once so every entry is
     * compared against the same real path.
     */
    internal fun unzip(zipFile: File, targetDir: File) {
        // The staging directory sits next to the target, for example "embeddings.staging" beside
        // "embeddings".
        val stagingDir = File(targetDir.absoluteFile.parentFile, targetDir.name + ".staging")
        // Clears leftovers from an earlier extraction that stopped halfway.
        stagingDir.deleteRecursively()
        stagingDir.mkdirs()
        val targetRoot = stagingDir.canonicalFile.toPath()
        java.util.zip.ZipInputStream(zipFile.inputStream().buffered()).use { zipIn ->
            var entry: java.util.zip.ZipEntry? = zipIn.nextEntry
            // A body that is no zip (an HTML error page, say) has no entries: not installed
            if (entry == null) throw java.io.IOException("The package is not a zip file")
            while (entry != null) {
                // Entry names are resolved against the staging directory, which is the root the
                // path check below compares with.
                val outFile = stagingDir.resolve(entry.name)
                // Entries that would land outside the target directory are skipped
                if (!outFile.canonicalFile.toPath().startsWith(targetRoot)) {
                    zipIn.closeEntry()
                    entry = zipIn.nextEntry
                    continue
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    // Creates parent folders for files whose directory entries are missing or come
                    // later in the archive.
                    outFile.parentFile?.mkdirs()
                    outFile.outputStream().buffered().use { out ->
                        zipIn.copyTo(out)
                    }
                }
                zipIn.closeEntry()
                entry = zipIn.nextEntry
            }
        }
        // The old target is removed only after every entry was written, so the rename has no
        // existing directory in its way.
        targetDir.deleteRecursively()
        // If renameTo returns false, the staged tree is copied over and the staging copy removed,
        // so the files still end up in the target.
        if (!stagingDir.renameTo(targetDir)) {
            stagingDir.copyRecursively(targetDir, overwrite = true)
            stagingDir.deleteRecursively()
        }
    }

    /**
     * Without access the request only records an error under the "subjectId:categoryId" key and
     * nothing is launched; with access the callback runs first and the download runs in the
     * coordinator scope.
     */
    fun downloadCloudCategory(
        subject: CloudSubject,
        category: CloudCategory,
        hasAccess: Boolean,
        onActivateLicense: () -> Unit
    ) {
        if (!hasAccess) {
            val key = "${subject.id}:${category.id}"
            val currentMap = _quizDownloadStates.value.toMutableMap()
            currentMap[key] = DownloadState.Error("Activation required to download study materials.")
            _quizDownloadStates.value = currentMap
            return
        }
        onActivateLicense()
        coroutineScope.launch {
            DownloadCloudCategory(
                subject = subject,
                category = category,
                coordinator = this@CloudCatalogCoordinator,
                hasAccess = hasAccess,
                onActivateLicense = onActivateLicense
            ).invoke()
        }
    }

    /**
     * Unlike the single-category path, a missing access flag is reported through the shared sync
     * status instead of a per-category entry.
     */
    fun downloadAllNewCategories(
        catalog: com.example.data.CloudCatalog,
        hasAccess: Boolean,
        onActivateLicense: () -> Unit
    ) {
        if (!hasAccess) {
            _cloudSyncStatus.value = CloudSyncStatus.Error("Error: Account activation required to download study materials.")
            return
        }
        onActivateLicense()
        coroutineScope.launch {
            DownloadAllNewCategories(
                catalog = catalog,
                coordinator = this@CloudCatalogCoordinator,
                hasAccess = hasAccess,
                onActivateLicense = onActivateLicense
            ).invoke()
        }
    }

    /**
     * The deletion runs in the coordinator's scope, so this call returns before any file or state
     * is changed.
     */
    fun deleteCloudCategory(subjectId: String, categoryId: String, subjectName: String) {
        coroutineScope.launch {
            DeleteCloudCategoryState(
                coordinator = this@CloudCatalogCoordinator,
                subjectId = subjectId,
                categoryId = categoryId,
                subjectName = subjectName
            ).invoke()
        }
    }

    /**
     * Picks the first published category whose id contains "embedding" in any case; the exact
     * "embeddings" test is covered by that check.
     */
    internal fun triggerCompanionEmbeddingsDownloadIfNeeded(
        subject: com.example.data.CloudSubject,
        hasAccess: Boolean,
        onActivateLicense: () -> Unit
    ) {
        val companionEmbCat = subject.categories.find { it.published && (it.id == "embeddings" || it.id.contains("embedding", ignoreCase = true)) }
        if (companionEmbCat != null) {
            val installedEmbVersion = getInstalledVersion(subject.id, companionEmbCat.id)
            // Example: catalog version 3 with installed 2 downloads; installed 0 always downloads,
            // even when the catalog version is also 0.
            if (companionEmbCat.version > installedEmbVersion || installedEmbVersion == 0) {
                coroutineScope.launch {
                    downloadCompanionEmbeddingsSilently(
                        subject = subject,
                        companionEmbCat = companionEmbCat,
                        hasAccess = hasAccess,
                        onActivateLicense = onActivateLicense
                    )
                }
            }
        }
    }

    /**
     * Checks whether the embeddings package for the given subject ID is installed at the catalog's current version.
     */
    fun isEmbeddingsInstalled(subjectId: String): Boolean {
        // Returns false whenever no catalog is loaded, since the version to compare against comes
        // from it.
        val catalog = _cloudCatalog.value
        val subject = catalog?.subjects?.find { it.id == subjectId }
        if (subject != null) {
            // This lookup does not check the published flag, unlike
            // triggerCompanionEmbeddingsDownloadIfNeeded.
            val embCat = subject.categories.find { it.id == "embeddings" || it.id.contains("embedding", ignoreCase = true) }
            if (embCat != null) {
                val installedVer = getInstalledVersion(subjectId, embCat.id)
                // Example: catalog version 2 with installed 2 or 3 gives true; a catalog version
                // of 0 always gives false, even if something is installed.
                return installedVer >= embCat.version && embCat.version > 0
            }
        }
        return false
    }

    /**
     * Parses precomputed embeddings from an extracted directory on the IO dispatcher.
     */
    suspend fun ingestPrecomputedEmbeddings(targetDir: File, subjectId: String, subjectName: String): Int {
        return withContext(Dispatchers.IO) {
            // Returns whatever count ingestEmbeddingsFromDir reports.
            ingestEmbeddingsFromDir(targetDir, subjectId, subjectName)
        }
    }

    /**
     * Builds one CoreEmbeddingEntity from a JSON object, accepting snake_case and camelCase
     * spellings of each field; returns null when the object has no usable vector, so callers can
     * skip it.
     */
    internal fun parseEmbeddingJsonItem(
        v: org.json.JSONObject,
        subjectId: String,
        subjectName: String,
        index: Int,
        defaultMatName: String = "$subjectName Past Questions",
        matList: List<com.example.data.QuizMaterial> = emptyList()
    ): com.example.rag.CoreEmbeddingEntity? {
        // Tries "question_id", then "questionId", then "id", and finally the item's position in
        // its array.
        val qId = v.optInt("question_id", v.optInt("questionId", v.optInt("id", index)))
        val incomingMatName = v.optString("material_name", v.optString("materialName", defaultMatName)).let { if (it.isBlank()) defaultMatName else it }
        // A case-insensitive match against known materials reuses their exact spelling, so the
        // same material is not stored under two spellings.
        val matName = matList.find { it.materialName.equals(incomingMatName, ignoreCase = true) }?.materialName ?: incomingMatName

        // Tries four text keys and otherwise uses a label built from the question ID, such as
        // "Question 7".
        val questionText = v.optString("question", v.optString("question_text", v.optString("chunk_text", v.optString("text", "Question $qId"))))

        // Handle multiple possible embedding JSON array property names or types
        val rawVect = when {
            // Array vectors are formatted by embeddingVectorText; the two string fields are stored
            // exactly as given.
            v.has("embedding") -> embeddingVectorText(v.opt("embedding"))
            v.has("vector") -> embeddingVectorText(v.opt("vector"))
            v.has("embedding_values") -> v.optString("embedding_values")
            v.has("embeddingValues") -> v.optString("embeddingValues")
            else -> ""
        }

        if (rawVect.isBlank()) return null

        // An incoming id is kept only if it already starts with "core_q_"; other ids are ignored
        // for the key.
        val explicitId = v.optString("id", "").takeIf { it.startsWith("core_q_") }
        // Example: material "Surgery Past Questions" with question 12 gives "core_q_Surgery Past
        // Questions_12".
        val globalKey = explicitId ?: "core_q_${matName}_$qId"
        // Without a supplied hash, the SHA-256 of the question text is used, so identical text
        // yields the same hash.
        val contentHash = v.optString("content_hash", v.optString("contentHash", "")).let { 
            if (it.isBlank()) calculateSha256String(questionText) else it 
        }
        // Defaults to 0 when neither chunk key is present.
        val chunkIndex = v.optInt("chunk_index", v.optInt("chunkIndex", 0))

        // The stored chunk text is cut to its first 1500 characters.
        return com.example.rag.CoreEmbeddingEntity(
            id = globalKey,
            materialName = matName,
            questionId = qId,
            chunkIndex = chunkIndex,
            chunkText = questionText.take(1500),
            contentHash = contentHash,
            embeddingValues = rawVect
        )
    }

    /**
     * A JSON array becomes comma-separated numbers with five decimals in the US locale, so the
     * decimal separator is always a dot. Example: [0.1, 0.25] gives "0.10000,0.25000"; an element
     * that is not a number is written as 0.00000. Any other value is stored as its trimmed string
     * form.
     */
    private fun embeddingVectorText(value: Any?): String {
        return when (value) {
            is org.json.JSONArray -> {
                return (0 until value.length()).joinToString(",") { i ->
                    String.format(java.util.Locale.US, "%.5f", value.optDouble(i, 0.0))
                }
            }
            else -> value.toString().trim()
        }
    }

    /**
     * Kotlin's toByteArray encodes as UTF-8, so the hash does not depend on the device's default
     * charset.
     */
    internal fun calculateSha256String(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(input.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Result of the preview loader: the subject and topic to show and the questions picked.
     */
    data class CloudflarePreviewResult(
        val subjectName: String,
        val topicName: String,
        val questions: List<QuizQuestion>
    )

    /**
     * Picks a random catalog ZIP, reads a random JSON file inside it and returns up to five
     * of its questions as a preview.
     */
    suspend fun fetchPreciousWorkspacePreviewQuestions(): CloudflarePreviewResult = withContext(Dispatchers.IO) {
        /**
         * Uses the loaded catalog if there is one; otherwise the catalog is fetched once here and,
         * when it parses, stored in the shared flow as well.
         */
        var catalog: com.example.data.CloudCatalog? = _cloudCatalog.value
        if (catalog == null) {
            try {
                val url = java.net.URL(_cloudCatalogUrl.value)
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.setRequestProperty("User-Agent", "PreciousApp/1.0 (Android)")
                conn.connectTimeout = 7000
                conn.readTimeout = 7000
                // A non-2xx response leaves the catalog null, so there are no zip candidates and
                // the fallbacks below are used.
                if (conn.responseCode in 200..299) {
                    val jsonString = conn.inputStream.bufferedReader().use { it.readText() }
                    catalog = moshi
                        .adapter(com.example.data.CloudCatalog::class.java)
                        .fromJson(jsonString)
                    if (catalog != null) {
                        _cloudCatalog.value = catalog
                    }
                }
            } catch (e: Exception) {
                android.util.Log.w("CloudCatalog", "Could not fetch catalog for preview: ${e.message}")
            }
        }

        // Gather categories that have a download URL.
        // Using JSON-based extraction: we download the ZIP and look for a .json file inside
        val candidateList = mutableListOf<Triple<String, String, String>>() // (subjectName, topicName, zipUrl)
        /**
         * Only categories with a non-blank URL become candidates.
         */
        catalog?.subjects?.forEach { subject ->
            subject.categories.forEach { category ->
                if (category.url.isNotBlank()) {
                    candidateList.add(Triple(subject.name, category.name, category.url))
                }
            }
        }

        // Try the candidates in random order until one has a readable .json inside
        val shuffledCandidates = candidateList.shuffled()
        for ((subName, topName, zipUrl) in shuffledCandidates) {
            try {
                val url = java.net.URL(zipUrl)
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.setRequestProperty("User-Agent", "PreciousApp/1.0 (Android)")
                conn.connectTimeout = 7000
                conn.readTimeout = 7000
                // A failing candidate is skipped at once and the next one is tried.
                if (conn.responseCode !in 200..299) continue

                // The whole archive is read into memory before any entry is inspected.
                val zipBytes = conn.inputStream.use { it.readBytes() }
                // Collect ALL .json entries from the ZIP
                val jsonEntries = mutableMapOf<String, ByteArray>()
                java.util.zip.ZipInputStream(zipBytes.inputStream()).use { zis ->
                    var entry = zis.nextEntry
                    while (entry != null) {
                        // Entries are indexed by name, so a later entry with the same name
                        // replaces an earlier one.
                        if (!entry.isDirectory && entry.name.endsWith(".json")) {
                            jsonEntries[entry.name] = zis.readBytes()
                        }
                        zis.closeEntry()
                        entry = zis.nextEntry
                    }
                }
                if (jsonEntries.isEmpty()) continue

                // Pick a random JSON and try to parse quiz questions from it
                val chosenJsonEntry = jsonEntries.entries.random()
                val jsonStr = String(chosenJsonEntry.value, Charsets.UTF_8)
                val (parsedTopicName, questions) = parseQuizQuestionsFromJson(jsonStr, subName, topName)
                if (questions.isNotEmpty()) {
                    // At most five questions are returned, in random order.
                    return@withContext CloudflarePreviewResult(subName, parsedTopicName, questions.shuffled().take(5))
                }
            } catch (e: Exception) {
                android.util.Log.w("CloudCatalog", "Skip candidate zip $zipUrl for preview: ${e.message}")
                // continue to next candidate
            }
        }

        // Fall back to the core library questions, then to the built-in sample questions
        try {
            val allCore = repository.getAllCoreQuestions()
            if (allCore.isNotEmpty()) {
                val randomQ = allCore.random()
                val sameTopicPool = allCore.filter { it.materialName == randomQ.materialName }
                // Example: if the random question's material has only 3 questions, the pool
                // becomes all core questions so five can still be shown.
                val finalPool = if (sameTopicPool.size >= 5) sameTopicPool else allCore
                return@withContext CloudflarePreviewResult(randomQ.sourceSection.ifBlank { "Precious Core Library" }, randomQ.materialName, finalPool.shuffled().take(5))
            }
        } catch (e: Exception) { android.util.Log.w("CloudCatalog", "Error fetching Room fallback questions: ${e.message}") }

        /**
         * Reached only when the catalog has no usable zip and there are no core questions, or
         * loading them fails.
         */
        return@withContext CloudflarePreviewResult(
            subjectName = "General Surgery & Critical Care",
            topicName = "AAU High-Yield Board SBA Sample",
            questions = getDefaultPreciousSampleQuestions()
        )
    }

    /** Parses quiz questions from a JSON string with a "material_name" and a "questions" array. */
    private fun parseQuizQuestionsFromJson(
        jsonString: String,
        fallbackSubject: String,
        fallbackTopic: String
    ): Pair<String, List<com.example.data.QuizQuestion>> {
        // Any parse error yields the fallback topic and an empty list, which the caller treats as
        // "try the next archive".
        return try {
            val root = org.json.JSONObject(jsonString)
            val topicName = root.optString("material_name", fallbackTopic).ifBlank { fallbackTopic }
            // A missing "questions" array is not an error; it returns no questions under the
            // parsed topic.
            val qArray = root.optJSONArray("questions") ?: return Pair(topicName, emptyList())
            val questions = mutableListOf<com.example.data.QuizQuestion>()
            for (i in 0 until qArray.length()) {
                // Array items that are not objects are skipped, and item IDs default to their
                // position counted from 1.
                val qObj = qArray.optJSONObject(i) ?: continue
                val id = qObj.optInt("id", i + 1)
                val qType = qObj.optString("type", "recall")
                val sourceSec = qObj.optString("source_section", fallbackSubject).ifBlank { fallbackSubject }
                val text = qObj.optString("question", "").trim()
                // Questions with blank text are dropped entirely.
                if (text.isBlank()) continue
                val optList = mutableListOf<String>()
                qObj.optJSONArray("options")?.let { optionsArr ->
                    for (j in 0 until optionsArr.length()) {
                        optList.add(optionsArr.optString(j).trim())
                    }
                }
                // Defaults to "A" and is upper-cased, so "b" becomes "B".
                val correctLetter = qObj.optString("correct_option", "A").trim().uppercase()
                var ans = qObj.optString("answer", "").trim()
                val expl = qObj.optString("explanation", "").trim()
                questions.add(
                    com.example.data.QuizQuestion(
                        materialName = topicName,
                        id = id,
                        type = qType,
                        sourceSection = sourceSec,
                        question = text,
                        optionA = optList.getOrNull(0) ?: "",
                        optionB = optList.getOrNull(1) ?: "",
                        optionC = optList.getOrNull(2) ?: "",
                        optionD = optList.getOrNull(3) ?: "",
                        optionE = optList.getOrNull(4),
                        optionF = optList.getOrNull(5),
                        correctOption = correctLetter,
                        answer = ans.ifBlank { "Option $correctLetter" },
                        explanation = expl.ifBlank { "Clinical Board Examination Rationale." }
                    )
                )
            }
            // Options A to D fall back to empty strings and E and F to null, so at most six
            // options are used. A blank answer becomes a label such as "Option B".
            Pair(topicName, questions)
        } catch (e: Exception) {
            android.util.Log.w("CloudCatalog", "Error parsing preview JSON: ${e.message}")
            Pair(fallbackTopic, emptyList())
        }
    }

    /**
     * Five fixed questions used as the last preview fallback; none come from the network or the
     * database.
     */
    fun getDefaultPreciousSampleQuestions(): List<com.example.data.QuizQuestion> {
        return listOf(
            com.example.data.QuizQuestion(
                materialName = "Precious Official Workspace",
                id = 1,
                type = "vignette",
                sourceSection = "General Surgery",
                question = "A 45-year-old male presents with severe right upper quadrant pain radiating to the inferior angle of the right scapula, fever of 38.5°C, and positive Murphy's sign. Ultrasound confirms gallbladder wall thickening > 4mm with pericholecystic fluid. What is the definitive management?",
                optionA = "Intravenous antibiotics and emergent open cholecystectomy",
                optionB = "Early laparoscopic cholecystectomy within 72 hours of admission",
                optionC = "Endoscopic retrograde cholangiopancreatography (ERCP) alone",
                optionD = "Percutaneous cholecystostomy as primary elective therapy",
                correctOption = "B",
                answer = "Early laparoscopic cholecystectomy within 72 hours of admission",
                explanation = "Early laparoscopic cholecystectomy (within 72 hours of symptom onset) is the gold-standard treatment for acute cholecystitis, reducing total hospital stay and complication rates compared to interval delayed surgery."
            ),
            com.example.data.QuizQuestion(
                materialName = "Precious Official Workspace",
                id = 2,
                type = "vignette",
                sourceSection = "Pediatrics",
                question = "In neonatal resuscitation, after completing 30 seconds of effective positive pressure ventilation (PPV) with chest movement, the neonate's heart rate remains 50 beats per minute. What is the immediate next step?",
                optionA = "Initiate chest compressions coordinated with PPV at a 3:1 ratio",
                optionB = "Administer intravenous epinephrine immediately before chest compressions",
                optionC = "Increase oxygen concentration to 100% and continue PPV alone for another minute",
                optionD = "Administer normal saline volume expander 10 mL/kg",
                correctOption = "A",
                answer = "Initiate chest compressions coordinated with PPV at a 3:1 ratio",
                explanation = "According to Neonatal Resuscitation Program (NRP) algorithms, if the heart rate remains < 60 bpm despite 30 seconds of effective PPV that moves the chest, chest compressions coordinated with PPV at a 3:1 ratio must be initiated immediately."
            ),
            com.example.data.QuizQuestion(
                materialName = "Precious Official Workspace",
                id = 3,
                type = "recall",
                sourceSection = "Obstetrics & Gynecology",
                question = "A 28-year-old primigravida at 36 weeks gestation presents with blood pressure of 165/110 mmHg, 3+ proteinuria, severe throbbing frontal headache, and hyperreflexia with ankle clonus. What is the drug of choice for seizure prophylaxis?",
                optionA = "Intravenous Diazepam 10mg bolus",
                optionB = "Magnesium Sulfate (Pritchard or Zuspan regimen)",
                optionC = "Intravenous Phenytoin loading dose",
                optionD = "Oral Labetalol monotherapy",
                correctOption = "B",
                answer = "Magnesium Sulfate (Pritchard or Zuspan regimen)",
                explanation = "Magnesium sulfate is the anticonvulsant of choice for prevention and treatment of eclamptic seizures (Zuspan: 4g IV loading + 1g/hr infusion; Pritchard: 4g IV + 10g IM loading). It acts centrally and peripherally to prevent eclampsia."
            ),
            com.example.data.QuizQuestion(
                materialName = "Precious Official Workspace",
                id = 4,
                type = "vignette",
                sourceSection = "Internal Medicine",
                question = "A 62-year-old diabetic male develops acute onset retrosternal crushing chest pain. 12-lead ECG demonstrates ST-segment elevation in leads V1 through V4 with reciprocal ST depression in leads II, III, and aVF. Which coronary artery is occluded?",
                optionA = "Left Anterior Descending (LAD) artery",
                optionB = "Right Coronary Artery (RCA)",
                optionC = "Left Circumflex (LCx) artery",
                optionD = "Left Main Coronary Trunk (LMCA)",
                correctOption = "A",
                answer = "Left Anterior Descending (LAD) artery",
                explanation = "ST-segment elevations in V1-V4 represent an anterior/anteroseptal myocardial infarction, which corresponds to occlusion of the Left Anterior Descending (LAD) coronary artery."
            ),
            com.example.data.QuizQuestion(
                materialName = "Precious Official Workspace",
                id = 5,
                type = "recall",
                sourceSection = "Pharmacology",
                question = "Which of the following anti-arrhythmic agents is classified as a Vaughan-Williams Class III potassium channel blocker that prolongs cardiac action potential duration and effective refractory period?",
                optionA = "Lidocaine",
                optionB = "Amiodarone",
                optionC = "Verapamil",
                optionD = "Flecainide",
                correctOption = "B",
                answer = "Amiodarone",
                explanation = "Amiodarone and Sotalol are Class III antiarrhythmics that primarily block cardiac potassium rectifier currents, thereby prolonging action potential duration and the QT interval."
            )
        )
    }

    /**
     * Turns a raw error into text for the user. Null or blank gives a connection hint; a message
     * containing any listed fragment gives the generic retry text; anything else is returned
     * unchanged.
     */
    fun sanitizeErrorMessage(msg: String?): String {
        if (msg.isNullOrBlank()) {
            return "Unable to connect to Cloud Server. Please check your network connection."
        }
        val lower = msg.lowercase()
        // Matching is on the lower-cased message. Example: "Unable to resolve host ..." contains
        // "resolve host" and becomes the generic text; because "exception" is in the list, any
        // message naming an exception does too.
        if (lower.contains("failed after 3 attempts") ||
            lower.contains("r2.dev") ||
            lower.contains("http://") ||
            lower.contains("https://") ||
            lower.contains("cloudflare") ||
            lower.contains("worker") ||
            lower.contains("aistudio") ||
            lower.contains("run.app") ||
            lower.contains(".px") ||
            lower.contains("resolve host") ||
            lower.contains("unknownhost") ||
            lower.contains("connectexception") ||
            lower.contains("sockettimeout") ||
            lower.contains("ioexception") ||
            lower.contains("sslhandshake") ||
            lower.contains("filenotfound") ||
            lower.contains("com.example") ||
            lower.contains("com.aistudio") ||
            lower.contains("exception")) {
            return "Download failed after multiple attempts. Please check your internet connection and try again."
        }
        return msg
    }
}
