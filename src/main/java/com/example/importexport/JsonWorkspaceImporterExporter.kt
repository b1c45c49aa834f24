/*
 * Converts workspace materials, questions and flashcards to and from JSON bytes. previewImport
 * decodes the bytes and parses either a sectioned object or a bare array of questions. It counts
 * the entries it finds and skips, adds the materials that questions name but the file omits, and
 * applies a size cap before returning an ImportPreviewResult. exportWorkspaceData writes the
 * sectioned object form with the camelCase keys the importer reads first, so an exported file
 * re-imports through the object branch. No state is kept between calls.
 */
package com.example.importexport

import com.example.data.Flashcard
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonWorkspaceImporterExporter : WorkspaceImporter, WorkspaceExporter {

    companion object {
        /**
         * The cap applies to the sum of parsed questions, materials listed in the file and
         * flashcards; exceeding it returns an error with counts but no previews.
         */
        const val MAX_IMPORT_CAP = 2000
    }

    /**
     * The first character after trimming picks the parser: '{' is the sectioned object form, '['
     * is a plain question array, and anything else is rejected. Any exception thrown while parsing
     * is caught at the end and turned into an error result.
     */
    override fun previewImport(bytes: ByteArray, filename: String): ImportPreviewResult {
        return try {
            val jsonString = String(bytes, Charsets.UTF_8).trim()
            if (jsonString.isEmpty()) {
                return ImportPreviewResult(
                    totalFound = 0,
                    validCount = 0,
                    skippedCount = 0,
                    formatName = "JSON",
                    errorMessage = "Selected JSON file is empty."
                )
            }

            val parsedQuestions = mutableListOf<WorkspaceQuestion>()
            val parsedMaterials = mutableListOf<WorkspaceMaterial>()
            val parsedFlashcards = mutableListOf<Flashcard>()
            // totalFound counts every array element seen across all sections, and invalidCount
            // counts those skipped because they are not objects or lack required fields.
            var totalFound = 0
            var invalidCount = 0

            // Case 1: JSON Object with sections (materials, questions, flashcards)
            if (jsonString.startsWith("{")) {
                // Malformed JSON makes the constructor throw JSONException, which the outer catch
                // reports as a parse error.
                val rootObj = JSONObject(jsonString)
                
                // 1. Materials
                val materialsArray = rootObj.optJSONArray("materials") ?: JSONArray()
                // A missing "materials" key gives an empty array, so this loop does nothing.
                for (i in 0 until materialsArray.length()) {
                    totalFound++
                    val mObj = materialsArray.optJSONObject(i)
                    if (mObj == null) {
                        invalidCount++
                        continue
                    }
                    // The camelCase key is read first and the snake_case key is used only when the
                    // first is blank.
                    val name = mObj.optString("materialName", "").ifBlank { mObj.optString("material_name", "") }
                    // The default subject applies only when the key is absent.
                    val subject = mObj.optString("subject", "General Medicine")
                    
                    if (name.isNotBlank()) {
                        parsedMaterials += WorkspaceMaterial(
                            materialName = name,
                            subject = subject,
                            isPastQuestion = mObj.optBoolean("isPastQuestion", false),
                            studyText = mObj.optString("studyText", mObj.optString("study_material", ""))
                        )
                    } else {
                        invalidCount++
                    }
                }

                // 2. Questions
                val questionsArray = rootObj.optJSONArray("questions") ?: JSONArray()
                for (i in 0 until questionsArray.length()) {
                    totalFound++
                    val qObj = questionsArray.optJSONObject(i)
                    if (qObj == null) {
                        invalidCount++
                        continue
                    }

                    // The default name is used only when both name keys give nothing, through
                    // material_name being absent.
                    val materialName = qObj.optString("materialName", "").ifBlank { qObj.optString("material_name", "Imported Workspace Quiz") }
                    val questionText = qObj.optString("question", "")
                    val optionAVal = qObj.optString("optionA", "").ifBlank { qObj.optString("option_a", "") }
                    val optionBVal = qObj.optString("optionB", "").ifBlank { qObj.optString("option_b", "") }

                    // Fall back to an "options" array when the option fields are blank
                    val optionsArr = qObj.optJSONArray("options")
                    // optString(index) returns an empty string for an index past the end, so a
                    // short array gives blank options; the elvis only covers a missing "options"
                    // array.
                    val arrOptA = optionsArr?.optString(0) ?: ""
                    val arrOptB = optionsArr?.optString(1) ?: ""

                    // For example, with optionA "" and options ["X","Y"], finalOptA becomes "X".
                    val finalOptA = if (optionAVal.isNotBlank()) optionAVal else arrOptA
                    val finalOptB = if (optionBVal.isNotBlank()) optionBVal else arrOptB

                    // A question needs its text and two options; options C to F are optional.
                    if (questionText.isNotBlank() && finalOptA.isNotBlank() && finalOptB.isNotBlank()) {
                        // Without an "id" key the id is the 1-based position in the questions
                        // array. For C to F, a present key wins even when blank, so the array is
                        // read only for absent keys; blank E and F become null.
                        parsedQuestions += WorkspaceQuestion(
                            id = qObj.optInt("id", i + 1),
                            materialName = materialName,
                            type = qObj.optString("type", "recall"),
                            question = questionText,
                            optionA = finalOptA,
                            optionB = finalOptB,
                            optionC = qObj.optString("optionC", optionsArr?.optString(2) ?: ""),
                            optionD = qObj.optString("optionD", optionsArr?.optString(3) ?: ""),
                            optionE = qObj.optString("optionE", optionsArr?.optString(4) ?: "").takeIf { it.isNotBlank() },
                            optionF = qObj.optString("optionF", optionsArr?.optString(5) ?: "").takeIf { it.isNotBlank() },
                            correctOption = qObj.optString("correctOption", qObj.optString("correct_option", "A")),
                            answer = qObj.optString("answer", "Correct Choice"),
                            explanation = qObj.optString("explanation", "")
                        )
                    } else {
                        invalidCount++
                    }
                }

                // 3. Flashcards
                val flashcardsArray = rootObj.optJSONArray("flashcards") ?: JSONArray()
                for (i in 0 until flashcardsArray.length()) {
                    totalFound++
                    val fObj = flashcardsArray.optJSONObject(i)
                    if (fObj == null) {
                        invalidCount++
                        continue
                    }

                    // frontText is preferred, and front is read only when the frontText key is
                    // absent.
                    val front = fObj.optString("frontText", fObj.optString("front", ""))
                    val back = fObj.optString("backText", fObj.optString("back", ""))
                    
                    if (front.isNotBlank() && back.isNotBlank()) {
                        parsedFlashcards += Flashcard(
                            deckName = fObj.optString("deckName", "Imported Deck"),
                            frontText = front,
                            backText = back
                        )
                    } else {
                        invalidCount++
                    }
                }
            } else if (jsonString.startsWith("[")) {
                // Case 2: Standalone JSON Array of questions
                val parsed = JSONArray(jsonString)
                // In the array form only the question text is required. Blank A and B options
                // become "True" and "False", ids always come from position, snake_case keys and
                // options E and F are not read.
                for (i in 0 until parsed.length()) {
                    totalFound++
                    val qObj = parsed.optJSONObject(i)
                    if (qObj == null) {
                        invalidCount++
                        continue
                    }

                    val qText = qObj.optString("question", "")
                    val optAStr = qObj.optString("optionA", "")
                    val optBStr = qObj.optString("optionB", "")
                    if (qText.isNotBlank()) {
                        parsedQuestions += WorkspaceQuestion(
                            materialName = qObj.optString("materialName", "Imported JSON Quiz"),
                            id = i + 1,
                            type = qObj.optString("type", "recall"),
                            question = qText,
                            optionA = optAStr.ifBlank { "True" },
                            optionB = optBStr.ifBlank { "False" },
                            optionC = qObj.optString("optionC", ""),
                            optionD = qObj.optString("optionD", ""),
                            correctOption = qObj.optString("correctOption", "A"),
                            answer = qObj.optString("answer", "Answer"),
                            explanation = qObj.optString("explanation", "")
                        )
                    } else {
                        invalidCount++
                    }
                }
            } else {
                // This rejects text that is not empty but starts with neither '{' nor '['.
                return ImportPreviewResult(
                    totalFound = 0,
                    validCount = 0,
                    skippedCount = 0,
                    formatName = "JSON",
                    errorMessage = "Invalid JSON structure."
                )
            }

            // A question whose material the file does not list gets one, as each CSV row does,
            // so that it is listed in the library
            val foundMaterialCount = parsedMaterials.size
            // Names are compared exactly and deduplicated, so each missing name adds one material
            // with the default subject.
            parsedQuestions.map { it.materialName }.distinct().filter { n -> parsedMaterials.none { it.materialName == n } }
                .forEach { parsedMaterials += WorkspaceMaterial(materialName = it, subject = "General Medicine") }

            // foundMaterialCount is taken before the additions above, so added materials are not
            // counted. For example, 3 listed materials, 5 questions and 0 flashcards give 8, while
            // materialsPreview may hold 4.
            val total = parsedQuestions.size + foundMaterialCount + parsedFlashcards.size
            // When the cap is exceeded, the counts are still reported so the caller can show how
            // far over the file is.
            if (total > MAX_IMPORT_CAP) {
                return ImportPreviewResult(
                    totalFound = totalFound,
                    validCount = total,
                    skippedCount = invalidCount,
                    formatName = "JSON",
                    errorMessage = "Import contains $total items, exceeding the maximum limit of $MAX_IMPORT_CAP items per operation."
                )
            }

            ImportPreviewResult(
                totalFound = totalFound,
                validCount = total,
                skippedCount = invalidCount,
                formatName = "JSON",
                materialsPreview = parsedMaterials,
                questionsPreview = parsedQuestions,
                flashcardsPreview = parsedFlashcards
            )
        } catch (e: Exception) {
            // Parse failures and any other exception produce zero counts and the exception
            // message.
            ImportPreviewResult(
                totalFound = 0,
                validCount = 0,
                skippedCount = 0,
                formatName = "JSON",
                errorMessage = "JSON Parse Error: ${e.message}"
            )
        }
    }

    /**
     * This writes the object form read by previewImport. schemaVersion and exportedAt (wall-clock
     * milliseconds) are written, but previewImport never reads them.
     */
    @Throws(JSONException::class)
    override suspend fun exportWorkspaceData(
        materials: List<WorkspaceMaterial>,
        questions: List<WorkspaceQuestion>,
        flashcards: List<Flashcard>
    ): ByteArray {
        val root = JSONObject()
        root.put("schemaVersion", 1)
        root.put("exportedAt", System.currentTimeMillis())

        // Materials
        val matsArr = JSONArray()
        materials.forEach { m ->
            matsArr.put(JSONObject().apply {
                put("materialName", m.materialName)
                put("subject", m.subject)
                put("studyText", m.studyText)
                put("isPastQuestion", m.isPastQuestion)
            })
        }
        root.put("materials", matsArr)

        // Questions
        val qArr = JSONArray()
        questions.forEach { q ->
            qArr.put(JSONObject().apply {
                put("materialName", q.materialName)
                put("id", q.id)
                put("type", q.type)
                put("question", q.question)
                put("optionA", q.optionA)
                put("optionB", q.optionB)
                put("optionC", q.optionC)
                put("optionD", q.optionD)
                // A null option E or F is written as an empty string, and the importer's takeIf
                // turns it back into null.
                put("optionE", q.optionE ?: "")
                put("optionF", q.optionF ?: "")
                put("correctOption", q.correctOption)
                put("answer", q.answer)
                put("explanation", q.explanation)
            })
        }
        root.put("questions", qArr)

        // Flashcards
        val fArr = JSONArray()
        flashcards.forEach { f ->
            fArr.put(JSONObject().apply {
                put("deckName", f.deckName)
                put("frontText", f.frontText)
                put("backText", f.backText)
            })
        }
        root.put("flashcards", fArr)

        // The JSON is pretty-printed with a two-space indent and encoded as UTF-8, which matches
        // the decoding in previewImport.
        val jsonString = root.toString(2)
        return jsonString.toByteArray(Charsets.UTF_8)
    }
}
