package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Buffer

/**
 * Imports quiz material from JSON into quizDao, replacing the stored questions of a material with
 * the same name while carrying over progress for questions that are unchanged.
 */
class QuizRepository(
    private val quizDao: QuizDao,
    private val moshi: Moshi,
    private val materialAdapter: JsonAdapter<MaterialJson>
) {
    /**
     * Parses JSON properly (handling leading/trailing whitespaces, BOMs) with strict field validation.
     * Returns the material_name on success, or throws an Exception with precise descriptive feedback.
     */
    suspend fun importMaterialJson(
        jsonString: String,
        subject: String,
        isPastQuestion: Boolean,
        quizFileName: String?
    ): String = withContext(Dispatchers.IO) {
        val normalizedSubject = normalizeSubjectName(subject)
        
        // 1. Trim and strip UTF-8 Byte Order Mark (BOM) if present
        var cleanStr = jsonString.trim()
        // trim() leaves U+FEFF in place, so the mark is stripped after trimming and the rest is
        // trimmed again. Input made only of whitespace and a mark ends up empty.
        if (cleanStr.startsWith("\uFEFF")) {
            cleanStr = cleanStr.substring(1).trim()
        }

        if (cleanStr.isEmpty()) {
            throw IllegalArgumentException("Input is empty.")
        }

        // 2. Try lenient Moshi parsing first, and fall back to the defensive parser if it fails
        val parsedJson = try {
            val buffer = Buffer().writeUtf8(cleanStr)
            val jsonReader = JsonReader.of(buffer)
            jsonReader.isLenient = true
            // A null result is thrown inside the try so that it also reaches the defensive
            // fallback parser.
            materialAdapter.fromJson(jsonReader) ?: throw IllegalArgumentException("JSON parsed to null.")
        } catch (e: Exception) {
            try {
                parseMaterialJsonDefensive(cleanStr, normalizedSubject)
            } catch (fallbackEx: Exception) {
                // The Moshi error is reported first; the fallback's message is used only when
                // Moshi's is null.
                throw IllegalArgumentException("Invalid JSON syntax: ${e.localizedMessage ?: fallbackEx.localizedMessage}")
            }
        }

        // 3. Strict Schema Validation
        val materialName = parsedJson.materialName.trim()
        if (materialName.isEmpty()) {
            throw IllegalArgumentException("Validation Error: 'material_name' is empty or missing.")
        }

        // An empty questions list passes validation, and the material is saved with no questions.
        parsedJson.questions.forEachIndexed { index, q ->
            val qNum = index + 1
            // Ensure question text is not blank
            if (q.question.trim().isEmpty()) {
                throw IllegalArgumentException("Validation Error: Question #$qNum has empty 'question' text.")
            }

            // Verify options count limits (2 to 6)
            if (q.options.size < 2 || q.options.size > 6) {
                // Only the first 20 characters of the question are shown, to keep the message
                // short.
                throw IllegalArgumentException("Validation Error: Question #$qNum ('${q.question.take(20)}...') must have between 2 and 6 options. Found ${q.options.size}.")
            }

            // Ensure any options provided are non-blank
            q.options.forEachIndexed { oIdx, opt ->
                if (opt.trim().isEmpty()) {
                    // Options are capped at six above, so the label is always one of A to F.
                    val optLabel = ('A' + oIdx).toString()
                    throw IllegalArgumentException("Validation Error: Question #$qNum has an empty option ($optLabel).")
                }
            }

            // Verify correct_option fits the question type and the number of options
            val correctOpt = q.correctOption.trim().uppercase()
            val qType = q.type.trim().lowercase()
            
            // For 'multiple_tf', correct_option holds one T or F per option. For example, four
            // options need a value like "TFTF". Lowercase input is accepted because it was
            // uppercased.
            if (qType == "multiple_tf") {
                // Must be a string of T/F equal in length to provided option array
                val isTFString = correctOpt.length == q.options.size && correctOpt.all { it == 'T' || it == 'F' }
                if (!isTFString) {
                    throw IllegalArgumentException("Validation Error: Question #$qNum is 'multiple_tf' but 'correct_option' '$correctOpt' is invalid. Must be a string of T/F characters of length ${q.options.size} (e.g. 'TFTF').")
                }
            } else {
                // Check if it's an indexed option character (A, B, C, D, E, F) representing valid options
                val validOptions = (0 until q.options.size).map { ('A' + it).toString() }
                // For any other type, correct_option must be one letter within the option count.
                // For example, three options allow only A, B or C.
                if (!validOptions.contains(correctOpt)) {
                    throw IllegalArgumentException("Validation Error: Question #$qNum has invalid 'correct_option' '$correctOpt'. Must be one of ${validOptions.joinToString(", ")}.")
                }
            }

            // Ensure answer is not blank
            if (q.answer.trim().isEmpty()) {
                throw IllegalArgumentException("Validation Error: Question #$qNum has empty 'answer' text.")
            }
        }

        // 4. Build the entities, keeping progress for questions whose id and content are unchanged
        val existingMaterial = quizDao.getMaterialByName(materialName)
        val existingQuestions = quizDao.getQuestionsForMaterial(materialName)
        // associateBy keeps the last row when stored ids repeat.
        val existingQuestionsMap = existingQuestions.associateBy { it.id }

        // Preserve the priority flag if the material already exists
        val preservedPriority = existingMaterial?.isPriority ?: false

        // 5. Material entity, keeping existing stats and study data where the import has none
        val materialEntity = QuizMaterial(
            materialName = materialName,
            subject = normalizedSubject,
            isPastQuestion = isPastQuestion,
            coverageSectionsJson = try {
                // If serialization throws, an empty JSON array is stored instead.
                val type = Types.newParameterizedType(List::class.java, String::class.java)
                val adapter = moshi.adapter<List<String>>(type)
                adapter.toJson(parsedJson.coverageSections)
            } catch (e: Exception) {
                "[]"
            },
            skippedSections = parsedJson.skipped.trim(),
            isPriority = preservedPriority,
            lastPassAccuracy = existingMaterial?.lastPassAccuracy,
            lastStudiedDate = existingMaterial?.lastStudiedDate,
            totalAttempts = existingMaterial?.totalAttempts ?: 0,
            correctAttempts = existingMaterial?.correctAttempts ?: 0,
            studyText = (parsedJson.studyMaterial?.trim() ?: existingMaterial?.studyText ?: ""),
            quizFileName = quizFileName ?: existingMaterial?.quizFileName,
            pdfLastOpened = existingMaterial?.pdfLastOpened
        )

        // Values are trimmed and the case is normalized the same way as in the stored rows, so the
        // comparisons below match unchanged questions.
        val questionEntities = parsedJson.questions.map { qJson ->
            val correctOpt = qJson.correctOption.trim().uppercase()
            val qOpts = qJson.options.map { it.trim() }
            
            // Merge progress if the id matches and the question is unchanged, otherwise default clean unseen state.
            val existingQ = existingQuestionsMap[qJson.id]
            // Progress is kept only when the id and every stored field match. Any edit to the
            // text, type, options or correct option resets the question to "unseen" with no
            // selection and zero counts. Options E and F are compared against null because they
            // are stored as null when absent.
            val studyStatus = if (existingQ != null && 
                                  existingQ.question == qJson.question.trim() && 
                                  existingQ.type == qJson.type.trim().lowercase() &&
                                  existingQ.optionA == (qOpts.getOrNull(0) ?: "") &&
                                  existingQ.optionB == (qOpts.getOrNull(1) ?: "") &&
                                  existingQ.optionC == (qOpts.getOrNull(2) ?: "") &&
                                  existingQ.optionD == (qOpts.getOrNull(3) ?: "") &&
                                  existingQ.optionE == (qOpts.getOrNull(4) ?: null) &&
                                  existingQ.optionF == (qOpts.getOrNull(5) ?: null) &&
                                  existingQ.correctOption == correctOpt
            ) {
                existingQ.studyStatus
            } else {
                "unseen"
            }

            // Preserve tapped manual choices
            val lastSelected = if (existingQ != null && 
                                  existingQ.question == qJson.question.trim() && 
                                  existingQ.type == qJson.type.trim().lowercase() &&
                                  existingQ.optionA == (qOpts.getOrNull(0) ?: "") &&
                                  existingQ.optionB == (qOpts.getOrNull(1) ?: "") &&
                                  existingQ.optionC == (qOpts.getOrNull(2) ?: "") &&
                                  existingQ.optionD == (qOpts.getOrNull(3) ?: "") &&
                                  existingQ.optionE == (qOpts.getOrNull(4) ?: null) &&
                                  existingQ.optionF == (qOpts.getOrNull(5) ?: null) &&
                                  existingQ.correctOption == correctOpt
            ) {
                existingQ.lastSelectedOption
            } else {
                null
            }

            // Preserve stat counts
            val preservedAttempted = if (existingQ != null && 
                                        existingQ.question == qJson.question.trim() && 
                                        existingQ.type == qJson.type.trim().lowercase() &&
                                        existingQ.optionA == (qOpts.getOrNull(0) ?: "") &&
                                        existingQ.optionB == (qOpts.getOrNull(1) ?: "") &&
                                        existingQ.optionC == (qOpts.getOrNull(2) ?: "") &&
                                        existingQ.optionD == (qOpts.getOrNull(3) ?: "") &&
                                        existingQ.optionE == (qOpts.getOrNull(4) ?: null) &&
                                        existingQ.optionF == (qOpts.getOrNull(5) ?: null) &&
                                        existingQ.correctOption == correctOpt
            ) {
                existingQ.timesAttempted
            } else {
                0
            }

            // The match condition is repeated for each preserved field. All four copies must stay
            // the same, or a question could keep some stats and lose others.
            val preservedCorrect = if (existingQ != null && 
                                      existingQ.question == qJson.question.trim() && 
                                      existingQ.type == qJson.type.trim().lowercase() &&
                                      existingQ.optionA == (qOpts.getOrNull(0) ?: "") &&
                                      existingQ.optionB == (qOpts.getOrNull(1) ?: "") &&
                                      existingQ.optionC == (qOpts.getOrNull(2) ?: "") &&
                                      existingQ.optionD == (qOpts.getOrNull(3) ?: "") &&
                                      existingQ.optionE == (qOpts.getOrNull(4) ?: null) &&
                                      existingQ.optionF == (qOpts.getOrNull(5) ?: null) &&
                                      existingQ.correctOption == correctOpt
            ) {
                existingQ.timesCorrect
            } else {
                0
            }

            // optionA to optionD default to "" when missing, while E and F stay null. With two
            // options, C and D are stored as "".
            QuizQuestion(
                materialName = materialName,
                id = qJson.id,
                type = qJson.type.trim().lowercase(),
                sourceSection = qJson.sourceSection.trim(),
                question = qJson.question.trim(),
                optionA = qOpts.getOrNull(0) ?: "",
                optionB = qOpts.getOrNull(1) ?: "",
                optionC = qOpts.getOrNull(2) ?: "",
                optionD = qOpts.getOrNull(3) ?: "",
                optionE = qOpts.getOrNull(4),
                optionF = qOpts.getOrNull(5),
                correctOption = correctOpt,
                answer = qJson.answer.trim(),
                explanation = qJson.explanation.trim(),
                studyStatus = studyStatus,
                lastSelectedOption = lastSelected,
                timesAttempted = preservedAttempted,
                timesCorrect = preservedCorrect
            )
        }

        // Write validated rows cleanly
        quizDao.deleteQuestionsForMaterial(materialName)
        // Runs after the old rows for this material are deleted. The progress carried over was
        // read before that delete, so the read must stay ahead of it.
        quizDao.insertMaterial(materialEntity)
        quizDao.insertQuestions(questionEntities)

        // Returns the trimmed material_name, which is the key the rows were written under.
        materialName
    }
}
