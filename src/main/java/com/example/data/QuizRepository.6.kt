package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class QuizRepository(private val quizDao: QuizDao) {

    suspend fun importReadingOnlyMaterial(
        materialName: String,
        subject: String,
        isPastQuestion: Boolean,
        quizFileName: String,
        studyText: String = ""
    ): String = withContext(Dispatchers.IO) {
        val normalizedSubject = normalizeSubjectName(subject)
        val existingMaterial = quizDao.getMaterialByName(materialName)
        // A material whose name already exists is left untouched and the name is still returned,
        // so repeating an import with the same name stores nothing new.
        if (existingMaterial == null) {
            val materialToSave = QuizMaterial(
                name = materialName,
                subject = normalizedSubject,
                isPastQuestion = isPastQuestion,
                questionsJson = "[]",
                coverageJson = "",
                studyText = studyText.ifEmpty { "Study Material: $materialName" },
                quizFileName = quizFileName,
                isReadingOnly = false
            )
            quizDao.insertMaterial(materialToSave)
        }
        materialName
    }

    private fun parseMaterialJsonDefensive(jsonStr: String, fallbackSubject: String): MaterialJson {
        val trimmed = jsonStr.trim()
        var name = "Imported Quiz ($fallbackSubject)"
        val coverage = mutableListOf<String>()
        var studyText: String? = null
        var skipped = ""
        val questions = mutableListOf<QuestionJson>()

        // Input that starts with neither "{" nor "[" yields no questions and the fallback name.
        // Malformed JSON after either bracket throws instead.
        if (trimmed.startsWith("{")) {
            val rootObj = JSONObject(trimmed)
            // Tries the snake_case key, then the camelCase key, then "title", and keeps the
            // fallback name only if all are blank.
            name = rootObj.optString("material_name", "")
                .ifBlank { rootObj.optString("materialName", "") }
                .ifBlank { rootObj.optString("title", "") }
                .ifBlank { name }

            // Coverage may be an array or a single string. Blank entries are dropped either way.
            val covArr = rootObj.opt("coverage_sections")
                ?: rootObj.opt("coverageSections")
            if (covArr is JSONArray) {
                for (i in 0 until covArr.length()) {
                    covArr.optString(i, "").trim().takeIf { it.isNotEmpty() }?.let { coverage.add(it) }
                }
            } else if (covArr is String && covArr.isNotBlank()) {
                coverage.add(covArr.trim())
            }

            val smVal = rootObj.opt("study_material")
                ?: rootObj.opt("studyMaterial")
                ?: rootObj.opt("studyText")
            // An explicit JSON null counts as absent. A nested object or array is kept as its JSON
            // text.
            if (smVal != null && smVal != JSONObject.NULL) {
                studyText = smVal.toString().trim()
            }

            skipped = rootObj.optString("skipped", "")

            val qArr = rootObj.optJSONArray("questions") ?: JSONArray()
            for (i in 0 until qArr.length()) {
                // Non-object entries are skipped but still use up an index, so a default id is
                // always the 1-based position in the array.
                val qObj = qArr.optJSONObject(i) ?: continue
                val id = qObj.optInt("id", i + 1)
                val type = qObj.optString("type", "recall").trim().lowercase()
                val source = qObj.optString("source_section", "")
                    .ifBlank { qObj.optString("sourceSection", "") }
                val qText = qObj.optString("question", "").trim()
                
                if (qText.isBlank()) continue

                val options = mutableListOf<String>()
                val optArr = qObj.optJSONArray("options")
                // A non-empty "options" array wins over the lettered fields, even if every entry
                // is blank.
                if (optArr != null && optArr.length() > 0) {
                    for (j in 0 until optArr.length()) {
                        optArr.optString(j, "").trim().takeIf { it.isNotEmpty() }?.let { options.add(it) }
                    }
                } else {
                    val optA = qObj.optString("optionA", "").ifBlank { qObj.optString("option_a", "") }.trim()
                    val optB = qObj.optString("optionB", "").ifBlank { qObj.optString("option_b", "") }.trim()
                    val optC = qObj.optString("optionC", "").ifBlank { qObj.optString("option_c", "") }.trim()
                    val optD = qObj.optString("optionD", "").ifBlank { qObj.optString("option_d", "") }.trim()
                    val optE = qObj.optString("optionE", "").ifBlank { qObj.optString("option_e", "") }.trim()
                    val optF = qObj.optString("optionF", "").ifBlank { qObj.optString("option_f", "") }.trim()
                    if (optA.isNotEmpty()) options.add(optA)
                    if (optB.isNotEmpty()) options.add(optB)
                    if (optC.isNotEmpty()) options.add(optC)
                    if (optD.isNotEmpty()) options.add(optD)
                    if (optE.isNotEmpty()) options.add(optE)
                    if (optF.isNotEmpty()) options.add(optF)
                }

                // Too few options: treat the question as true/false
                if (options.size < 2) {
                    options.clear()
                    options.add("True")
                    options.add("False")
                }

                // Defaults to "A" when neither key is set. Upper-casing turns "b" into "B".
                val correctOption = qObj.optString("correct_option", "")
                    .ifBlank { qObj.optString("correctOption", "A") }
                    .trim()
                    .uppercase()

                // A missing or null answer becomes "Option " plus the letter, for example "Option
                // B".
                val answer = qObj.opt("answer")?.let { if (it == JSONObject.NULL) "Option $correctOption" else it.toString().trim() } ?: "Option $correctOption"
                val explanation = qObj.opt("explanation")?.let { if (it == JSONObject.NULL) "" else it.toString().trim() } ?: ""

                questions.add(QuestionJson(id, type, source, qText, options, correctOption, answer, explanation))
            }
        } else if (trimmed.startsWith("[")) {
            val qArr = JSONArray(trimmed)
            for (i in 0 until qArr.length()) {
                val qObj = qArr.optJSONObject(i) ?: continue
                val id = qObj.optInt("id", i + 1)
                val type = qObj.optString("type", "recall").trim().lowercase()
                val qText = qObj.optString("question", "").trim()
                
                if (qText.isBlank()) continue

                val options = mutableListOf<String>()
                val optArr = qObj.optJSONArray("options")
                if (optArr != null && optArr.length() > 0) {
                    for (j in 0 until optArr.length()) {
                        optArr.optString(j, "").trim().takeIf { it.isNotEmpty() }?.let { options.add(it) }
                    }
                } else {
                    // This array form reads only the letters A to D. The object form also reads E
                    // and F.
                    val optA = qObj.optString("optionA", "").ifBlank { qObj.optString("option_a", "") }.trim()
                    val optB = qObj.optString("optionB", "").ifBlank { qObj.optString("option_b", "") }.trim()
                    val optC = qObj.optString("optionC", "").ifBlank { qObj.optString("option_c", "") }.trim()
                    val optD = qObj.optString("optionD", "").ifBlank { qObj.optString("option_d", "") }.trim()
                    if (optA.isNotEmpty()) options.add(optA)
                    if (optB.isNotEmpty()) options.add(optB)
                    if (optC.isNotEmpty()) options.add(optC)
                    if (optD.isNotEmpty()) options.add(optD)
                }

                // Too few options: treat the question as true/false
                if (options.size < 2) {
                    options.clear()
                    options.add("True")
                    options.add("False")
                }

                val correctOption = qObj.optString("correct_option", "")
                    .ifBlank { qObj.optString("correctOption", "A") }
                    .trim()
                    .uppercase()

                val answer = qObj.opt("answer")?.let { if (it == JSONObject.NULL) "Option $correctOption" else it.toString().trim() } ?: "Option $correctOption"
                val explanation = qObj.opt("explanation")?.let { if (it == JSONObject.NULL) "" else it.toString().trim() } ?: ""

                // Questions in this form never carry a source section.
                questions.add(QuestionJson(id, type, "", qText, options, correctOption, answer, explanation))
            }
        }

        return MaterialJson(name, coverage, emptyList(), skipped, studyText, questions)
    }
}
