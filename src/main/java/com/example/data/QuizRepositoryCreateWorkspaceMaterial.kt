/*
 * Builds a WorkspaceMaterial from trimmed inputs on the IO dispatcher and inserts it through
 * quizDao; the suspend call returns once the insert finishes.
 */
package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun QuizRepository.createWorkspaceMaterial(
    materialName: String, subject: String, isPastQuestion: Boolean, studyText: String,
    quizFileName: String?, sectionTags: List<String>, isFullCoverage: Boolean
): Unit = withContext(Dispatchers.IO) {
    val cleanSubject = subject.trim()
    // No tags are stored as "[]"; repeated tags are removed with first occurrence order kept, e.g.
    // ["a","b","a"] becomes ["a","b"].
    val tagsJson = if (sectionTags.isEmpty()) "[]" else JSONArray(sectionTags.distinct()).toString()
    // When quizFileName is null, the trimmed material name is used instead.
    val workspaceMaterial = WorkspaceMaterial(
        materialName = materialName.trim(),
        subject = cleanSubject,
        isPastQuestion = isPastQuestion,
        studyText = studyText.trim(),
        quizFileName = quizFileName ?: materialName.trim(),
        coverageSectionsJson = tagsJson,
        isFullCoverage = isFullCoverage,
        createdAt = System.currentTimeMillis(),
        lastModifiedAt = System.currentTimeMillis()
    )
    quizDao.insertWorkspaceMaterial(workspaceMaterial)
}
