/*
 * Downloads one cloud catalog category package for a subject, verifies and unzips it, then imports
 * its contents into the local quiz repository and vector store. download() retries the whole
 * fetch, verify, unzip and import sequence up to three times, reusing one zip in the app cache
 * that is deleted before each attempt. Embedding packages go straight to precomputed vector
 * ingestion, while other packages import quiz JSON, PDF or TXT reading files and any bundled
 * embedding JSON. Only after an attempt succeeds is the installed version saved, the companion
 * embeddings download requested and the state under key set to Success.
 */
package com.example.ui.coordinator

import android.util.Log
import com.example.data.CloudCategory
import com.example.data.CloudSubject
import com.example.data.QuizDatabase
import com.example.rag.semantic.BankVectorIngestor
import com.example.ui.DownloadState
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.cancellation.CancellationException

/**
 * The key names the entry in the coordinator's download state map that is marked Success, and
 * hasAccess and onActivateLicense are only handed on to the companion embeddings trigger.
 */
internal class CloudCatalogDownload(
    private val coordinator: CloudCatalogCoordinator,
    private val category: CloudCategory,
    private val subject: CloudSubject,
    private val hasAccess: Boolean,
    private val onActivateLicense: () -> Unit,
    private val key: String
) {

    suspend fun download() {
        // The name joins subject id, category id and version, so subject "bio", category "notes",
        // version 3 gives "bio_notes_3.zip".
        val tempFile = File(coordinator.application.cacheDir, "${subject.id}_${category.id}_${category.version}.zip")
        var success = false
        var lastErrorMessage = ""

        // Each exception except cancellation ends only the current attempt, and the loop stops at
        // the next iteration once success is true.
        for (attempt in 1..3) {
            if (success) break
            try {
                // A leftover zip from an earlier attempt is removed so the copy below starts from
                // an empty file.
                if (tempFile.exists()) tempFile.delete()

                val url = URL(category.url)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Connect and read each time out after 15 seconds, and the resulting exception
                // counts as a failed attempt.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                
                connection.inputStream.use { input ->
                    tempFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }

                // A blank checksum skips verification, and the compare ignores case, so "AB12"
                // matches "ab12".
                if (category.checksumSha256.isNotBlank()) {
                    val calculatedHash = coordinator.calculateSha256(tempFile)
                    if (calculatedHash.lowercase() != category.checksumSha256.lowercase()) {
                        throw IOException("SHA-256 checksum mismatch. Expected: '${category.checksumSha256}', Got: '$calculatedHash'")
                    }
                }

                val targetDir = coordinator.application.filesDir.resolve("subjects").resolve(subject.id).resolve(category.id)
                coordinator.unzip(tempFile, targetDir)

                // Both checks also match on a substring, but only the embeddings check ignores
                // case.
                val isPastQuestions = category.id == "past_questions" || category.id.contains("past_question")
                val isEmbeddings = category.id == "embeddings" || category.id.contains("embedding", ignoreCase = true)

                // Only top-level files are listed, so files inside subfolders of the extracted
                // package are not imported, and a missing directory yields an empty list.
                val extractedJsonFiles = targetDir.listFiles()?.filter { it.isFile && it.name.endsWith(".json") } ?: emptyList()
                val extractedPdfTxtFiles = targetDir.listFiles()?.filter { it.isFile && (it.name.endsWith(".pdf") || it.name.endsWith(".txt")) } ?: emptyList()

                // Embedding packages are ingested as a whole; other packages may still bundle embedding JSON files
                if (isEmbeddings) {
                    val ingestCount = coordinator.ingestPrecomputedEmbeddings(targetDir, subject.id, subject.name)
                    Log.i("CloudCatalog", "Successfully ingested $ingestCount precomputed vectors for ${subject.id} from category ${category.id}")
                } else {
                    // When any embedding JSON is present, the whole target directory is passed to
                    // ingestion, not just the matched files.
                    val embJsonFiles = extractedJsonFiles.filter { it.name.contains("embedding", ignoreCase = true) }
                    if (embJsonFiles.isNotEmpty()) {
                        val ingestCount = coordinator.ingestPrecomputedEmbeddings(targetDir, subject.id, subject.name)
                        Log.i("CloudCatalog", "Ingested $ingestCount bundled embeddings from category ${category.id}")
                    }
                    
                    // Import all quiz JSON files in this package
                    val quizJsonFiles = extractedJsonFiles.filter { !it.name.contains("embedding", ignoreCase = true) }
                    val importErrorList = mutableListOf<String>()
                    // A failing quiz file is logged and recorded, and the remaining files are
                    // still imported.
                    for (file in quizJsonFiles) {
                        try {
                            val jsonContent = file.readText()
                            val fileNameWithoutExt = file.name.substringBeforeLast(".json")
                            coordinator.repository.importMaterialJson(jsonContent, subject.name, isPastQuestions, fileNameWithoutExt)

                            // Also ingest the imported questions as vectors into the RAG store
                            val ragDao = QuizDatabase.getDatabase(coordinator.application).ragDao()
                            // The same JSON text just imported is also passed to
                            // BankVectorIngestor.
                            BankVectorIngestor.ingest(ragDao, jsonContent, 768)
                        } catch (e: Exception) {
                            Log.e("CloudCatalog", "Error importing quiz file ${file.name}", e)
                            importErrorList.add("${file.name}: ${e.localizedMessage}")
                        }
                    }
                    
                    // Import all reading materials (PDF/TXT) as reading-only entries
                    for (pdfTxtFile in extractedPdfTxtFiles) {
                        try {
                            val ext = pdfTxtFile.extension
                            // The extension is stripped, so "cell_biology.pdf" gives
                            // "cell_biology".
                            val fileNameWithoutExt = pdfTxtFile.name.substringBeforeLast(".$ext")
                            
                            // Copy the file to its local PDF location
                            val localPdfFile = coordinator.getLocalPdfFile(subject.name, fileNameWithoutExt)
                            localPdfFile.parentFile?.mkdirs()
                            // Overwriting lets a re-download replace an earlier local copy.
                            pdfTxtFile.copyTo(localPdfFile, overwrite = true)

                            // Underscores become spaces and each word is capitalised, so
                            // "cell_biology" becomes "Cell Biology".
                            val topicName = fileNameWithoutExt.replace("_", " ").split(" ").joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
                            // The extension compare is case-sensitive, so a ".TXT" file takes the
                            // PDF branch.
                            val readingTextContent = if (ext == "txt") {
                                pdfTxtFile.readText()
                            } else {
                                // For PDFs only a short text naming the material is stored
                                "PDF Study Material: $topicName"
                            }

                            coordinator.repository.importReadingOnlyMaterial(
                                materialName = topicName,
                                subject = subject.name,
                                isPastQuestion = isPastQuestions,
                                quizFileName = fileNameWithoutExt,
                                studyText = readingTextContent
                            )
                        } catch (e: Exception) {
                            // Reading-file failures are only logged and never count toward the
                            // all-failed check below.
                            Log.e("CloudCatalog", "Error importing PDF material ${pdfTxtFile.name}", e)
                        }
                    }

                    // The attempt fails only when every quiz file failed and there are no reading
                    // files, so 2 failures out of 3 still succeed, and a package with no quiz
                    // files never throws here.
                    if (importErrorList.isNotEmpty() && importErrorList.size == quizJsonFiles.size && extractedPdfTxtFiles.isEmpty()) {
                        throw IOException("All quizzes in package failed validation:\n${importErrorList.joinToString("\n")}")
                    }
                }

                // The version is saved only after all imports, because any earlier throw skips
                // this line.
                coordinator.saveInstalledVersion(subject.id, category.id, category.version)
                // The zip is deleted only on success, so after three failures the last one stays
                // in the cache.
                tempFile.delete()
                success = true
                
                // After a data package, let the coordinator fetch its companion embeddings package if needed
                if (!isEmbeddings) {
                    // The success flag is already set, so an exception from this call is only
                    // logged and the loop exits without another attempt.
                    coordinator.triggerCompanionEmbeddingsDownloadIfNeeded(subject, hasAccess, onActivateLicense)
                }

            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled coroutine stops instead of being
                // retried.
                if (e is CancellationException) throw e
                Log.w("CloudCatalog", "Download attempt $attempt failed for ${category.id}: ${e.message}")
                lastErrorMessage = e.localizedMessage ?: e.message ?: "Unknown error"
            }
        }

        if (!success) {
            // No state update happens on failure, and the error is left to the caller.
            throw IOException("Failed after 3 attempts. Last error: $lastErrorMessage")
        }

        // The current map is copied, updated for this key and assigned back as a whole.
        val map = coordinator._quizDownloadStates.value.toMutableMap()
        map[key] = DownloadState.Success
        coordinator._quizDownloadStates.value = map
    }
}
