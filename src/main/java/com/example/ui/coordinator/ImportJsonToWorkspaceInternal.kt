/*
 * Parses a JSON question document into workspace questions and saves them, with their material,
 * through the coordinator's quiz DAO. The document may be an object carrying a material name,
 * study text and a questions array, or a bare array of questions. run() works in order: parse the
 * input, build the material, insert the workspace rows, and copy them into the core quiz tables
 * when the workspace is official or "core_precious". It then writes two file backups and indexes
 * the questions into the RAG engine. Only those last three steps are wrapped in try blocks that
 * log failures; JSON parsing and database errors reach the caller.
 */
package com.example.ui.coordinator

import android.util.Log
import com.example.data.QuizMaterial
import com.example.data.QuizQuestion
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import com.example.workspace.model.UnifiedWorkspace
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ingests a JSON document of questions directly into a Workspace
 */
internal class ImportJsonToWorkspaceInternal(
    private val jsonString: String,
    private val fallbackMaterialName: String,
    private val targetWorkspace: UnifiedWorkspace,
    private val targetSubject: String,
    private val isPastQuestion: Boolean,
    private val coordinator: UniversalImportExportCoordinator
) {
    /**
     * Input that starts with neither "{" nor "[" yields no questions, but a material row is still
     * inserted under fallbackMaterialName.
     */
    suspend fun run() {
        val json = jsonString.trim()
        var parsedMaterialName = fallbackMaterialName
        var studyMaterialText = ""
        val questionsList = mutableListOf<WorkspaceQuestion>()

        var qArray: JSONArray? = null

        if (json.startsWith("{")) {
            val rootObj = JSONObject(json)
            // The name is taken from material_name, then materialName, then title, and the first
            // non-blank one wins; fallbackMaterialName is used when all three are blank or absent.
            parsedMaterialName = rootObj.optString("material_name", "").ifBlank {
                rootObj.optString("materialName", "").ifBlank {
                    rootObj.optString("title", "").ifBlank { fallbackMaterialName }
                }
            }
            
            val smOpt = rootObj.opt("study_material") ?: rootObj.opt("studyMaterial") ?: rootObj.opt("studyText")
            // A JSON null is excluded so it does not become the text "null"; a nested object or
            // array is stored as its JSON text.
            studyMaterialText = if (smOpt != null && smOpt != JSONObject.NULL) smOpt.toString().trim() else ""

            // A missing or non-array "questions" key becomes an empty array, so the loop below
            // simply does nothing.
            qArray = rootObj.optJSONArray("questions") ?: JSONArray()
        } else if (json.startsWith("[")) {
            qArray = JSONArray(json)
        }

        if (qArray != null) {
            for (i in 0 until qArray.length()) {
                // Entries that are not objects are skipped. Without an "id", the 1-based position
                // is used, so the third entry gets id 3. Skipped entries still use up their
                // position.
                val qObj = qArray.optJSONObject(i) ?: continue
                val qId = qObj.optInt("id", i + 1)
                val qType = qObj.optString("type", "recall").trim().lowercase()
                val qText = qObj.optString("question", "").trim()
                // A question with blank text is dropped entirely, even if it has options and an
                // answer.
                if (qText.isBlank()) continue

                val options = mutableListOf<String>()
                val optArray = qObj.optJSONArray("options")
                // An "options" array takes precedence over the lettered keys. Blank entries are
                // dropped, so later options move up a slot.
                if (optArray != null) {
                    for (o in 0 until optArray.length()) {
                        val optText = optArray.optString(o, "").trim()
                        if (optText.isNotBlank()) options.add(optText)
                    }
                } else {
                    // Without an array, each letter is read from optionA and then option_a,
                    // keeping letter order and dropping blanks.
                    val letters = listOf("A", "B", "C", "D", "E", "F")
                    for (l in letters) {
                        val oVal = qObj.optString("option$l", "").ifBlank {
                            qObj.optString("option_${l.lowercase()}", "")
                        }.trim()
                        if (oVal.isNotBlank()) options.add(oVal)
                    }
                }

                // The key correct_option is checked before correctOption, and "A" is the default.
                // The value is uppercased, so "c" is stored as "C".
                val correctOpt = qObj.optString("correct_option", "").ifBlank {
                    qObj.optString("correctOption", "A")
                }.trim().uppercase()
                
                var answerText = qObj.optString("answer", "").trim()
                if (answerText.isBlank()) {
                    // The letter maps to an index: "C" gives 2, so the answer becomes options[2].
                    // If that slot is missing, for example "E" with three options, the answer
                    // becomes "Option E". A non-letter such as "1" maps to index 0.
                    val index = if (correctOpt.isNotEmpty() && correctOpt[0] in 'A'..'F') {
                        correctOpt[0] - 'A'
                    } else 0
                    answerText = options.getOrNull(index) ?: "Option $correctOpt"
                }

                val explanationText = qObj.optString("explanation", "").trim()

                // Only the first five collected options are stored; a sixth option is dropped
                // because optionF is always null.
                questionsList.add(
                    WorkspaceQuestion(
                        materialName = parsedMaterialName,
                        id = qId,
                        workspaceId = targetWorkspace.id,
                        type = qType,
                        sourceSection = "",
                        question = qText,
                        optionA = options.getOrNull(0) ?: "",
                        optionB = options.getOrNull(1) ?: "",
                        optionC = options.getOrNull(2) ?: "",
                        optionD = options.getOrNull(3) ?: "",
                        optionE = options.getOrNull(4),
                        optionF = null,
                        correctOption = correctOpt,
                        answer = answerText,
                        explanation = explanationText
                    )
                )
            }
        }

        // The blank-subject default is also used in the backup folder path below.
        val cleanSubject = targetSubject.trim().ifBlank { "General Medicine" }
        // When no study text came with the document, a generated label naming the material and
        // subject is stored as its study text instead.
        val fallbackText = studyMaterialText.ifBlank { "Study Material: $parsedMaterialName ($cleanSubject)" }

        val wsMaterial = WorkspaceMaterial(
            materialName = parsedMaterialName,
            workspaceId = targetWorkspace.id,
            subject = cleanSubject,
            isPastQuestion = isPastQuestion,
            studyText = fallbackText,
            createdAt = System.currentTimeMillis(),
            lastModifiedAt = System.currentTimeMillis()
        )

        val quizDao = coordinator.database.quizDao()
        quizDao.insertWorkspaceMaterial(wsMaterial)
        if (questionsList.isNotEmpty()) {
            quizDao.insertWorkspaceQuestions(
                questionsList.map { it.copy(materialName = parsedMaterialName, workspaceId = targetWorkspace.id) }
            )
        }

        // Official workspaces and the "core_precious" id also get a QuizMaterial row and
        // QuizQuestion copies of every parsed question.
        if (targetWorkspace.isOfficial || targetWorkspace.id == "core_precious") {
            val qMaterial = QuizMaterial(
                materialName = parsedMaterialName,
                subject = cleanSubject,
                isPastQuestion = isPastQuestion,
                "[]",
                "",
                false,
                studyText = fallbackText
            )
            coordinator.database.quizDao().insertMaterial(qMaterial)
            
            if (questionsList.isNotEmpty()) {
                val coreQuestions = questionsList.map {
                    QuizQuestion(
                        materialName = parsedMaterialName,
                        id = it.id,
                        type = it.type,
                        sourceSection = it.sourceSection,
                        question = it.question,
                        optionA = it.optionA,
                        optionB = it.optionB,
                        optionC = it.optionC,
                        optionD = it.optionD,
                        optionE = it.optionE,
                        optionF = it.optionF,
                        correctOption = it.correctOption,
                        answer = it.answer,
                        explanation = it.explanation
                    )
                }
                // Existing questions for this material name are deleted first, so a re-import
                // replaces the question set instead of adding to it. This happens only when the
                // new list is non-empty.
                coordinator.database.quizDao().deleteQuestionsForMaterial(parsedMaterialName)
                coordinator.database.quizDao().insertQuestions(coreQuestions)
            }
        }

        // Write a hierarchical offline workspace archive file backup
        try {
            val subfolder = if (isPastQuestion) "past_questions" else "topic_quizzes"
            // Characters outside letters, digits, ".", "_" and "-" become "_", so the subject
            // "Heart & Lungs" becomes "Heart___Lungs".
            val safeSubFolder = cleanSubject.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            val safeWorkspaceId = targetWorkspace.id.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            val subjectDir = File(coordinator.application.filesDir, "workspaces/$safeWorkspaceId/$safeSubFolder/$subfolder")
            subjectDir.mkdirs()
            val jsonFileName = parsedMaterialName.replace(Regex("[^a-zA-Z0-9._-]"), "_") + ".json"
            val jsonFile = File(subjectDir, jsonFileName)
            // The untrimmed original input is written, overwriting any earlier file for the same
            // material name.
            jsonFile.writeText(jsonString, Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w("UniversalImport", "Workspace file tree unpacking warning: ${e.message}")
        }

        // Write a backup text copy locally
        try {
            val documentsDir = File(coordinator.application.filesDir, "workspace_docs")
            if (!documentsDir.exists()) documentsDir.mkdirs()
            val safeName = parsedMaterialName.replace(Regex("[^a-zA-Z0-9._-]"), "_") + ".txt"
            val backupFile = File(documentsDir, safeName)
            // This stores the study text when the document had one, and the raw JSON otherwise,
            // not the generated label.
            backupFile.writeText(studyMaterialText.ifBlank { jsonString }, Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w("UniversalImport", "Local doc backup warning: ${e.message}")
        }

        // Index the material and its questions into the RAG engine
        try {
            // Indexing is skipped when no questions were parsed, even if study text is present.
            if (questionsList.isNotEmpty()) {
                coordinator.getRagEngine().indexWorkspaceMaterial(
                    materialName = parsedMaterialName,
                    studyText = fallbackText,
                    questions = questionsList,
                    isPastQuestion = isPastQuestion
                )
            }
        } catch (e: Exception) {
            // Indexing errors are logged and do not fail the import
            Log.w("UniversalImport", "RAG indexing warning for $parsedMaterialName: ${e.message}", e)
        }
    }
}
