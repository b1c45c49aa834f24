package com.example.ui.coordinator

import android.app.Application
import android.util.Log
import com.example.data.QuizRepository
import com.example.data.WorkspaceMaterial
import com.example.rag.PreAnsweredExamParser
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WorkspaceCoordinator(
    private val application: Application,
    private val coroutineScope: CoroutineScope,
    private val repository: QuizRepository,
    private val isGoogleWorkspaceEligible: StateFlow<Boolean>,
    private val scheduleDebouncedDriveSync: () -> Unit
) {

    private val _showWorkspaceRestrictedDialog = MutableStateFlow(false)

    fun createWorkspaceMaterial(
        materialName: String,
        subject: String,
        isPastQuestion: Boolean,
        studyText: String,
        isAnsweredExam: Boolean,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // Eligibility is checked before any input validation, so an ineligible user sees the
        // restricted dialog even with an empty name.
        val eligible = isGoogleWorkspaceEligible.value
        if (!eligible) {
            _showWorkspaceRestrictedDialog.value = true
            onError?.invoke("Workspace features require Google Sign-In activation.")
            return
        }
        val trimmedName = materialName.trim()
        // A blank or whitespace-only subject falls back to "General".
        val trimmedSubj = subject.trim().takeIf { it.isNotEmpty() } ?: "General"

        if (trimmedName.isEmpty()) {
            onError?.invoke("Material name cannot be empty.")
            return
        }

        // Parsing runs on the calling thread before any coroutine starts, so an unparseable exam
        // is rejected without touching the repository.
        if (isAnsweredExam) {
            val parseResult = PreAnsweredExamParser.parse(studyText, trimmedName)
            if (parseResult.questions.isEmpty()) {
                // Only the first three validation errors are shown, each on its own bullet line.
                val errorMsg = if (parseResult.validationErrors.isNotEmpty()) {
                    "\nIssues detected:\n• " + parseResult.validationErrors.take(3).joinToString("\n• ")
                } else ""
                onError?.invoke(
                    "No valid answered questions detected in the text.$errorMsg\n\nPlease ensure your exam follows the standard format:\n" +
                    "1. Question stem\nA. Option A\nB. Option B\nC. Option C\nD. Option D\nCorrect Answer: A\nExplanation: (Optional notes)"
                )
                return
            }

            coroutineScope.launch {
                try {
                    ensureCustomSubjectExists(trimmedSubj)
                    // Answered exams are always stored as past questions with isAnswered set,
                    // whatever isPastQuestion was passed, and start at version 1, revision 1.
                    val material = WorkspaceMaterial(
                        name = trimmedName,
                        subject = trimmedSubj,
                        isPastQuestion = true,
                        studyText = studyText.trim(),
                        isAnswered = true,
                        version = 1,
                        revision = 1,
                        dateAdded = System.currentTimeMillis(),
                        lastModified = System.currentTimeMillis()
                    )
                    // The material row is inserted before its parsed questions.
                    repository.insertWorkspaceMaterial(material)
                    repository.insertWorkspaceQuestions(parseResult.questions)

                    // Save text to local internal folder
                    try {
                        val internalDir = application.filesDir.resolve("workspace_docs").apply {
                            if (!exists()) mkdirs()
                        }
                        // Every character outside letters, digits, dot, underscore and hyphen
                        // becomes "_", so "Bio 101/Final" is written as "Bio_101_Final.txt". Names
                        // that differ only in replaced characters map to the same file, and the
                        // later write replaces it.
                        val safeName = trimmedName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                        val docFile = File(internalDir, "$safeName.txt")
                        docFile.writeText(studyText.trim())
                    } catch (e: Exception) {
                        Log.w("WorkspaceCoordinator", "Local document file creation warning: ${e.message}")
                    }

                    // Store the document in the background
                    launch(Dispatchers.IO) {
                        saveWorkspaceMaterialDocument(trimmedName, studyText, parseResult)
                    }

                    scheduleDebouncedDriveSync()
                    // Callbacks are delivered on the main thread.
                    withContext(Dispatchers.Main) {
                        onSuccess?.invoke()
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        onError?.invoke(e.message ?: "Unknown error")
                    }
                }
            }
            // Returning here keeps answered exams out of the generic creation path below.
            return
        }

        coroutineScope.launch {
            try {
                ensureCustomSubjectExists(trimmedSubj)
                repository.createWorkspaceMaterial(
                    name = trimmedName,
                    subject = trimmedSubj,
                    isPastQuestion = isPastQuestion,
                    studyText = studyText.trim()
                )

                // Save text to local internal folder
                try {
                    val internalDir = application.filesDir.resolve("workspace_docs").apply {
                        if (!exists()) mkdirs()
                    }
                    val safeName = trimmedName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                    val docFile = File(internalDir, "$safeName.txt")
                    docFile.writeText(studyText.trim())
                } catch (e: Exception) {
                    Log.w("WorkspaceCoordinator", "Local document file creation warning: ${e.message}")
                }

                scheduleDebouncedDriveSync()
                withContext(Dispatchers.Main) {
                    onSuccess?.invoke()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onError?.invoke(e.message ?: "Unknown error")
                }
            }
        }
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
        val eligible = isGoogleWorkspaceEligible.value
        // Unlike createWorkspaceMaterial, an ineligible call returns without any callback.
        if (!eligible) {
            _showWorkspaceRestrictedDialog.value = true
            return
        }
        coroutineScope.launch {
            saveWorkspaceQuestion(
                materialName,
                type,
                questionText,
                optionA,
                optionB,
                optionC,
                optionD,
                optionE,
                optionF,
                correctOption,
                answer,
                explanation,
                this@WorkspaceCoordinator,
                onSuccess
            )
        }
    }

}
