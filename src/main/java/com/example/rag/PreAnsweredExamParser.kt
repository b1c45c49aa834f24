/*
 * Turns plain text of numbered multiple-choice questions with answer keys into WorkspaceQuestion
 * objects. parse reads each trimmed, non-blank line once. It tests the line in a fixed order
 * against the answer, explanation, option and question-header patterns. A line that matches none
 * is added to whatever part of the current draft the State points to. A draft is handed to
 * commitDraft when the next header starts or the input ends, and it becomes either a question or
 * an error message; extractOptionLetter turns answer lines into letters using the draft's options.
 */
package com.example.rag

import com.example.data.WorkspaceQuestion

/**
 * The compiled patterns are the only fields; every mutable value lives in locals of one parse
 * call, so separate calls share no state.
 */
object PreAnsweredExamParser {

    /**
     * As built by parse, totalDetected always equals questions.size, and validationErrors holds
     * one message per draft that was rejected.
     */
    data class ParseResult(
        val questions: List<WorkspaceQuestion>,
        val totalDetected: Int,
        val validationErrors: List<String> = emptyList(),
        val rawItemSummary: String = ""
    )

    /**
     * Collects one question while lines arrive. optionsMap keeps insertion order, so
     * extractOptionLetter's loops check options in the order they appeared. A repeated letter
     * replaces its text but keeps its first position.
     */
    private data class MutableQuestionDraft(
        var id: Int = 0,
        val stemLines: MutableList<String> = mutableListOf(),
        val optionsMap: LinkedHashMap<String, String> = LinkedHashMap(),
        var correctOption: String = "",
        val explanationLines: MutableList<String> = mutableListOf()
    ) {
        /**
         * This only checks that the keys A and B exist, not their text; a draft with a blank
         * option A passes here and is rejected later by toWorkspaceQuestion.
         */
        fun isValid(): Boolean {
            val stem = stemLines.joinToString("\n").trim()
            val hasMinOptions = optionsMap.containsKey("A") && optionsMap.containsKey("B")
            return stem.isNotBlank() && hasMinOptions && correctOption.isNotBlank()
        }

        fun toWorkspaceQuestion(materialName: String): WorkspaceQuestion? {
            // Wrapped stem lines are joined with spaces and runs of whitespace are collapsed, so a
            // stem spread over three lines becomes one sentence.
            val rawStem = stemLines.joinToString(" ").replace(Regex("\\s+"), " ").trim()
            if (rawStem.isBlank()) return null

            val optA = optionsMap["A"]?.trim() ?: ""
            val optB = optionsMap["B"]?.trim() ?: ""
            if (optA.isBlank() || optB.isBlank()) return null

            val optC = optionsMap["C"]?.trim() ?: ""
            val optD = optionsMap["D"]?.trim() ?: ""
            val optE = optionsMap["E"]?.trim()
            val optF = optionsMap["F"]?.trim()

            val normCorrect = correctOption.trim().uppercase()
            val correctText = when (normCorrect) {
                "A" -> optA
                "B" -> optB
                "C" -> optC
                "D" -> optD
                "E" -> optE ?: ""
                "F" -> optF ?: ""
                else -> optionsMap.entries.find { it.value.equals(correctOption.trim(), ignoreCase = true) }?.value ?: optA
            }

            val rawExplanation = explanationLines.joinToString(" ").replace(Regex("\\s+"), " ").trim()
            val finalExplanation = rawExplanation.ifBlank {
                "Verified answer provided by exam instructor."
            }

            // This is a text heuristic: a stem of at most 180 characters that mentions neither
            // "patient" nor "presents with", in any case, counts as recall. In the sample,
            // question 2 contains "presents with" and becomes a vignette, while questions 1 and 3
            // are recall.
            val isRecall = rawStem.length <= 180 && !rawStem.contains("patient", true) && !rawStem.contains("presents with", true)
            val qType = if (isRecall) "recall" else "vignette"

            return WorkspaceQuestion(
                materialName = materialName,
                id = id,
                type = qType,
                sourceSection = "Teacher Exam Import",
                question = rawStem,
                optionA = optA,
                optionB = optB,
                optionC = optC,
                optionD = optD,
                optionE = optE?.takeIf { it.isNotBlank() },
                optionF = optF?.takeIf { it.isNotBlank() },
                correctOption = normCorrect,
                answer = correctText,
                explanation = finalExplanation,
                difficulty = "intermediate"
            )
        }
    }

    /**
     * Decides where an unmatched line goes, and whether option and header lines are still
     * recognised.
     */
    private enum class State {
        SEEKING_QUESTION,
        IN_STEM,
        IN_OPTIONS,
        IN_ANSWER,
        IN_EXPLANATION
    }

    /**
     * Accepts "12.", "12)", "Q12)" or "Question 12." followed by the stem text. Group 1 is the
     * number and group 2 is the rest of the line.
     */
    private val questionHeaderRegex = Regex("^(?:Q(?:uestion)?\\s*)?(\\d+)[\\.\\)]\\s*(.*)$", RegexOption.IGNORE_CASE)
    /**
     * Adds the colon and dash forms that the first pattern rejects, such as "Question 3: text" or
     * "Question 3 - text".
     */
    private val questionWordPrefixRegex = Regex("^Question\\s+(\\d+)\\s*[\\:\\.\\-]\\s*(.*)$", RegexOption.IGNORE_CASE)
    /**
     * The letter must be followed directly by a separator, so "A. Sinoatrial" and "(b) text"
     * match, while "A 55-year-old" or "Aspirin" does not.
     */
    private val optionRegex = Regex("^(?:[\\(\\[]?([A-Fa-f])[\\)\\]\\.\\:]\\s*|\\b([A-Fa-f])[\\.\\)]\\s*)(.*)$")
    /**
     * Matches forms such as "Correct Answer: A", "Ans - B" or "Key = C", with the value captured
     * in group 1.
     */
    private val answerPrefixRegex = Regex("^(?:Correct\\s+Answer|Answer|Ans|Key)\\s*[\\:\\-\\=]\\s*(.*)$", RegexOption.IGNORE_CASE)
    private val explanationPrefixRegex = Regex("^(?:Explanation|Rationale|Reason|Clinical\\s+Notes?)\\s*[\\:\\-\\=]\\s*(.*)$", RegexOption.IGNORE_CASE)

    fun parse(text: String, materialName: String): ParseResult {
        val lines = text.lines()
        val parsedQuestions = mutableListOf<WorkspaceQuestion>()
        val errors = mutableListOf<String>()

        var currentState = State.SEEKING_QUESTION
        var currentDraft: MutableQuestionDraft? = null
        var currentOptionKey: String? = null
        var questionCounter = 0

        for (rawLine in lines) {
            val line = rawLine.trim()
            if (line.isBlank()) continue

            val answerMatch = answerPrefixRegex.find(line)
            // An answer line counts only once the draft has at least one option. Earlier, it falls
            // through and usually joins the stem. A second answer line overwrites the first key.
            if (answerMatch != null && currentDraft != null && currentDraft.optionsMap.isNotEmpty()) {
                currentState = State.IN_ANSWER
                val ansVal = answerMatch.groupValues[1].trim()
                // If no letter can be derived, the key is set to "", and commitDraft later reports
                // that the answer key is missing.
                val extractedLetter = extractOptionLetter(ansVal, currentDraft.optionsMap)
                currentDraft.correctOption = extractedLetter
                continue
            }

            val explanationMatch = explanationPrefixRegex.find(line)
            // An explanation line counts only after a key was found. A bare "Explanation:" adds
            // nothing but still switches the state, so the lines after it form the explanation.
            if (explanationMatch != null && currentDraft != null && currentDraft.correctOption.isNotBlank()) {
                currentState = State.IN_EXPLANATION
                val expVal = explanationMatch.groupValues[1].trim()
                if (expVal.isNotBlank()) {
                    currentDraft.explanationLines.add(expVal)
                }
                continue
            }

            val optionMatch = optionRegex.find(line)
            // Options can interrupt a stem, but not an answer or explanation; a line such as "B.
            // note" inside an explanation stays explanation text.
            if (optionMatch != null && currentDraft != null && currentState != State.IN_ANSWER && currentState != State.IN_EXPLANATION) {
                currentState = State.IN_OPTIONS
                // Only one of the two alternatives captures a letter, so the empty group is
                // replaced by the other one and the result is uppercased.
                val letterGroup = (optionMatch.groupValues[1].ifEmpty { optionMatch.groupValues[2] }).uppercase()
                val optText = optionMatch.groupValues[3].trim()
                currentOptionKey = letterGroup
                currentDraft.optionsMap[letterGroup] = optText
                continue
            }

            val qMatch = questionHeaderRegex.find(line) ?: questionWordPrefixRegex.find(line)
            // A new header is recognised only before the first question or after an option list,
            // answer or explanation. Numbered lines inside a stem are appended as continuation
            // text instead; a question left without an answer is reported as incomplete.
            // A wrapped option line that starts with a decimal, such as "5.5 mmol/L", stays option text.
            val afterOptions = currentState == State.IN_OPTIONS && !Regex("^\\d+\\.\\d").containsMatchIn(line)
            if (qMatch != null && (currentState == State.SEEKING_QUESTION || afterOptions || currentState == State.IN_ANSWER || currentState == State.IN_EXPLANATION)) {
                // The previous draft must be committed before it is replaced, or it would be lost.
                commitDraft(materialName, parsedQuestions, errors, currentDraft)
                currentOptionKey = null
                questionCounter++
                val num = qMatch.groupValues[1].toIntOrNull() ?: questionCounter
                val restOfLine = qMatch.groupValues[2].trim()

                currentDraft = MutableQuestionDraft(id = num)
                if (restOfLine.isNotBlank()) {
                    currentDraft.stemLines.add(restOfLine)
                }
                currentState = State.IN_STEM
                continue
            }

            // Lines that match none of the patterns continue the current part. In IN_ANSWER only
            // the first such line is kept as an explanation and later ones are dropped. Text
            // before the first header is ignored.
            when (currentState) {
                State.IN_STEM -> {
                    currentDraft?.stemLines?.add(line)
                }
                State.IN_OPTIONS -> {
                    if (currentOptionKey != null && currentDraft != null) {
                        val prev = currentDraft.optionsMap[currentOptionKey]?: ""
                        // A wrapped option line is appended to the most recent option with a
                        // single space.
                        currentDraft.optionsMap[currentOptionKey] = if (prev.isNotBlank()) "$prev $line" else line
                    }
                }
                State.IN_EXPLANATION -> {
                    currentDraft?.explanationLines?.add(line)
                }
                State.IN_ANSWER -> {
                    if (currentDraft != null && currentDraft.explanationLines.isEmpty()) {
                        currentDraft.explanationLines.add(line)
                    }
                }
                State.SEEKING_QUESTION -> {
                }
            }
        }

        // The last draft has no following header to trigger its commit, so it is committed here.
        commitDraft(materialName, parsedQuestions, errors, currentDraft)

        val summary = if (parsedQuestions.isNotEmpty()) {
            "Parsed ${parsedQuestions.size} complete answered questions."
        } else {
            "No complete answered questions detected. Please verify question numbering, choices, and answer lines."
        }

        return ParseResult(
            questions = parsedQuestions,
            totalDetected = parsedQuestions.size,
            validationErrors = errors,
            rawItemSummary = summary
        )
    }

    /**
     * A null draft, which means no header has been seen yet, is ignored. Otherwise each draft adds
     * exactly one entry, either to parsedQuestions or to errors.
     */
    private fun commitDraft(
        materialName: String,
        parsedQuestions: MutableList<WorkspaceQuestion>,
        errors: MutableList<String>,
        draft: MutableQuestionDraft?
    ) {
        if (draft == null) return
        if (draft.isValid()) {
            val q = draft.toWorkspaceQuestion(materialName)
            if (q != null) {
                parsedQuestions.add(q)
            } else {
                // This is reached when options A or B exist but are blank after trimming.
                errors.add("Question #${draft.id} was missing required fields.")
            }
        } else {
            // Uses the first 40 characters of the first stem line, or "Empty" when there is no
            // stem line.
            val stemSnippet = draft.stemLines.firstOrNull()?.take(40) ?: "Empty"
            val missingParts = mutableListOf<String>()
            // Stem lines are never blank because parse skips blank lines, so an empty list is the
            // same test as isValid's blank stem.
            if (draft.stemLines.isEmpty()) missingParts.add("stem")
            if (!draft.optionsMap.containsKey("A") || !draft.optionsMap.containsKey("B")) missingParts.add("options A/B")
            if (draft.correctOption.isBlank()) missingParts.add("answer key")
            errors.add("Question #${draft.id} ('$stemSnippet...') was incomplete (missing: ${missingParts.joinToString(", ")}).")
        }
    }

    /**
     * Tries a lone letter (with optional "Option "), then an exact option text, then the option
     * text ignoring trailing periods. Otherwise the result is empty, so the question is reported
     * without an answer key. For example, "Option C." gives "C"; "Aspirin 300 mg chewed" skips the
     * first step and matches option A's text; "Because..." gives "".
     */
    private fun extractOptionLetter(rawAns: String, options: Map<String, String>): String {
        val trimmed = rawAns.trim()
        val singleLetterMatch = Regex("^(?:Option\\s+)?([A-Fa-f])(?:\\b|[\\.\\)\\:\\-]|\\s|$)", RegexOption.IGNORE_CASE).find(trimmed)
        if (singleLetterMatch != null) {
            return singleLetterMatch.groupValues[1].uppercase()
        }

        // Options are checked in insertion order, so when two options share the same text, the
        // earlier letter wins.
        for ((letter, optText) in options) {
            if (optText.isNotBlank() && trimmed.equals(optText, ignoreCase = true)) {
                return letter
            }
        }

        val looseAnswer = trimmed.trimEnd('.', ' ')
        for ((letter, optText) in options) {
            val looseOpt = optText.trim().trimEnd('.', ' ')
            if (looseOpt.isNotBlank() && looseAnswer.equals(looseOpt, ignoreCase = true)) {
                return letter
            }
        }
        return ""
    }

    /**
     * Three questions in formats that parse accepts: "1." headers, "A." and "A)" options, the
     * answer forms "Correct Answer:", "Answer:" and "Correct Answer -", and "Explanation:" and
     * "Rationale:" lines. Parsing this text yields three questions and no errors.
     */
    const val SAMPLE_EXAM_TEMPLATE = """1. Which of the following is the primary pacemaker of the human heart?
A. Sinoatrial (SA) node
B. Atrioventricular (AV) node
C. Bundle of His
D. Purkinje fibers
Correct Answer: A
Explanation: The SA node generates action potentials at an intrinsic rate of 60-100 bpm.

2. A 55-year-old male presents with acute retrosternal chest pain. What is the initial drug of choice?
A) Aspirin 300 mg chewed
B) Intravenous Morphine
C) Atorvastatin 80 mg
D) Sublingual Nitroglycerin
Answer: A
Explanation: Immediate chewable aspirin delivers rapid antiplatelet inhibition to minimize myocardial necrosis.

3. What is the physiological arterial blood pH range?
A) 7.35 - 7.45
B) 7.15 - 7.25
C) 7.50 - 7.60
D) 6.90 - 7.10
Correct Answer - A
Rationale: Normal human extracellular arterial blood pH is tightly regulated between 7.35 and 7.45."""
}
