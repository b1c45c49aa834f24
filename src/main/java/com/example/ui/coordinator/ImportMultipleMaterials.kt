/*
 * Imports a batch of picked files for one subject, publishing progress and outcome through
 * _importState. Each URI whose name ends in .pdf is copied into local PDF storage and registered
 * as a reading-only material. Every other URI is read whole as text and passed to the repository
 * as material JSON. After the loop it reports the count, waits 1.5 seconds, then opens the
 * dashboard. An exception instead ends the batch with an error state.
 */
package com.example.ui.coordinator

import android.content.Context
import android.net.Uri
import com.example.ui.ImportResult
import com.example.ui.Screen
import java.io.FileOutputStream
import kotlinx.coroutines.delay

suspend fun UniversalImportExportCoordinator.importMultipleMaterials(uris: List<Uri>, context: Context, subject: String, isPastQuestion: Boolean) {
        if (uris.isEmpty()) return
        
        _importState.value = ImportResult.Loading
        var count = 0
        
        try {
            uris.forEachIndexed { index, uri ->
                val fileName = getFileName(context, uri) ?: "File ${index + 1}"
                _importState.value = ImportResult.BatchProgress(index + 1, uris.size, fileName)
                
                if (fileName.endsWith(".pdf", ignoreCase = true)) {
                    val materialName = fileName.substringBeforeLast(".")
                    // Lowercase, underscore-separated id used for the stored PDF file. Only path
                    // separators are dropped, so names differing in punctuation or script keep
                    // ids of their own
                    val fileId = materialName.lowercase().replace(" ", "_").replace(Regex("[/\\\\]"), "")
                    val localPdfFile = getLocalPdfFile(subject, fileId)
                    localPdfFile.parentFile?.mkdirs()
                    
                    val copied = context.contentResolver.openInputStream(uri)?.use { inputStream ->
                        FileOutputStream(localPdfFile).use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    } != null
                    // A null input stream skips this file without counting it.
                    if (!copied) return@forEachIndexed
                    
                    // Underscores become spaces for display, so "Unit_1.pdf" shows as "Unit 1"
                    // while its fileId stays "unit_1".
                    val displayName = fileName.substringBeforeLast(".").replace("_", " ").trim()
                    repository.importReadingOnlyMaterial(
                        materialName = displayName,
                        subject = subject,
                        isPastQuestion = isPastQuestion,
                        quizFileName = fileId,
                        studyText = "PDF Study Material: $displayName"
                    )
                    count++
                } else {
                    val inputStream = context.contentResolver.openInputStream(uri)
                    if (inputStream != null) {
                        val jsonStr = inputStream.use { stream -> stream.bufferedReader().readText() }
                        repository.importMaterialJson(jsonStr, subject, isPastQuestion)
                        count++
                    }
                }
            }
            
            _importState.value = ImportResult.BatchSuccess(count)
            delay(1500)
            navigateTo(Screen.Dashboard)
        } catch (e: Exception) {
            _importState.value = ImportResult.Error(e.localizedMessage ?: "Unknown batch parse error")
        }
    }
