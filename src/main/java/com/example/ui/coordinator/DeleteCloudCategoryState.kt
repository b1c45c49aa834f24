/*
 * Uninstalls one cloud category of a subject. On the IO dispatcher it deletes the category's
 * folder and the PDF copies it left in the subject's study-materials folder, then removes the
 * subject's category data unless the package holds embeddings, and resets the installed version to
 * 0. Past-questions and embeddings packages also purge matching core embeddings. Afterwards the
 * category's entry is dropped from the download-state map; any exception that escapes is only
 * logged, and that entry then stays.
 */
package com.example.ui.coordinator

import android.util.Log
import com.example.data.QuizDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteCloudCategoryState(
    private val coordinator: CloudCatalogCoordinator,
    private val subjectId: String,
    private val categoryId: String,
    private val subjectName: String
) {
    suspend fun invoke() {
        val stateKey = "$subjectId:$categoryId"
        try {
            withContext(Dispatchers.IO) {
                val file = coordinator.application.filesDir.resolve("subjects").resolve(subjectId).resolve(categoryId)
                if (file.exists()) {
                    // The package's reading materials were also copied to the subject's PDF folder,
                    // which the start-up scan lists again
                    val pdfDir = coordinator.application.filesDir.resolve("study_materials_pdf").resolve(coordinator.getSubjectId(subjectName))
                    // Each .pdf or .txt in the package removes the .pdf with the same base name,
                    // so notes.txt deletes notes.pdf in the PDF folder.
                    file.listFiles()?.filter { it.extension == "pdf" || it.extension == "txt" }?.forEach { pdfDir.resolve("${it.nameWithoutExtension}.pdf").delete() }
                    file.deleteRecursively()
                }
                
                // Any id containing past_question counts, such as physics_past_question_set.
                val isPastQuestions = categoryId == "past_questions" || categoryId.contains("past_question")
                // An embeddings package installs no materials, so the subject's quizzes stay
                val isEmbeddings = categoryId.contains("embedding", ignoreCase = true)
                if (!isEmbeddings) coordinator.repository.deleteSubjectCategory(subjectName, isPastQuestions)
                // Version 0 marks the category as not installed, which makes
                // DownloadAllNewCategories fetch it again.
                coordinator.saveInstalledVersion(subjectId, categoryId, 0)
                
                if (isPastQuestions || isEmbeddings) {
                    // A failed purge is caught here so the state entry below is still removed.
                    try {
                        val ragDao = QuizDatabase.getDatabase(coordinator.application).ragDao()
                        val allCore = ragDao.getAllCoreEmbeddings()
                        val toDelete = allCore.filter {
                            val canon = coordinator.canonicalSubjectName(it.materialName)
                            val targetCanon = coordinator.canonicalSubjectName(subjectName)
                            // Matching is a case-insensitive substring test on canonical or raw
                            // names, so a broad name like Math also removes Mathematics II
                            // embeddings.
                            canon.contains(targetCanon, ignoreCase = true) || it.materialName.contains(subjectName, ignoreCase = true)
                        }
                        for (item in toDelete) {
                            ragDao.deleteCoreEmbedding(item.id)
                        }
                        coordinator.saveInstalledVersion(subjectId, "embeddings", 0)
                    } catch (e: Exception) {
                        Log.w("CloudCatalog", "Could not purge companion embeddings for $subjectId", e)
                    }
                }
            }
            // A new map is assigned rather than editing the current one in place.
            val currentMap = coordinator._quizDownloadStates.value.toMutableMap()
            currentMap.remove(stateKey)
            coordinator._quizDownloadStates.value = currentMap
        } catch (e: Exception) {
            Log.w("CloudCatalog", "Error deleting cloud category $stateKey", e)
        }
    }
}
