/*
 * Builds the text prompts sent to a question-generating model by replacing literal {{...}}
 * placeholders in a template with request values. The master template is read from app preferences
 * when a saved custom version contains every required placeholder; otherwise the built-in default
 * is used. Saving checks the template first, and resetting deletes the saved value. All three use
 * the same preferences file and key. The tag-combination prompt always uses its own built-in
 * template and never reads preferences.
 */
package com.example.rag

import android.content.Context
import org.json.JSONArray

/**
 * Builds the structured master prompt for quiz generation, optionally using a custom template
 * saved in preferences (only accepted when it contains every required placeholder).
 */
object AdaptiveQuizPromptManager {
    /**
     * The getter, the saver and the reset method all open this private preferences file and this
     * key, so a template saved by one is what the others read or remove.
     */
    private const val PREFS_NAME = "adaptive_prompt_preferences"
    private const val KEY_CUSTOM_MASTER_PROMPT = "custom_master_prompt_template"

    /**
     * These are exact literal substrings, including the embedded quote characters in the tags
     * placeholder. buildMasterPrompt replaces exactly these six strings, so validation against
     * this list makes sure every substitution point exists in any template that gets used.
     */
    val REQUIRED_PLACEHOLDERS = listOf(
        "{{subject}}",
        "{{material_title}}",
        "{{part_note}}",
        "{{previous_tags_json_or_\"none yet\"}}",
        "{{json_schema_example}}",
        "{{chunk_text}}"
    )

    // Defined once, reused as `{{json_schema_example}}` inside the template and again inside the
    // synthetic-tag-combination prompt.
    val JSON_SCHEMA_EXAMPLE = """
        {
          "material_name": "short, specific topic title",
          "coverage_sections": ["every heading/page/slide/table/section identified"],
          "section_tags": ["3-8 concept tags for this whole excerpt"],
          "skipped": "anything unreadable or missing in this excerpt, else empty string",
          "questions": [
            {
              "id": 1,
              "type": "recall",
              "source_section": "which section/page this question comes from",
              "question": "string",
              "options": ["string", "string", "string", "string"],
              "correct_option": "A",
              "answer": "exact text of the correct option",
              "explanation": "(1) why correct, (2) why the top distractor is wrong, (3) the distinguishing clue",
              "tags": ["concept-tag-1", "concept-tag-2"],
              "difficulty": "foundational",
              "review": false
            }
          ]
        }
    """.trimIndent()

    /**
     * Contains all six required placeholders, so it passes validatePromptTemplate. Because this is
     * a raw string, the backslash sequences inside it (\n, \" and the \"\"\" fences) reach the
     * model as literal characters. trimIndent strips the common leading indentation of the source
     * lines.
     */
    val DEFAULT_MASTER_TEMPLATE: String = """
        You are an expert exam-question writer producing a mastery-level quiz from academic source material.

        Subject: {{subject}}
        Material title: {{material_title}}

        STEP 1 — INFER QUESTION STYLE FROM THE SUBJECT/TITLE (do this silently, don't ask the user):
        - If this is clinical/medical/nursing/allied-health content, make ~30% of questions short clinical-vignette style: a brief patient presentation built from core findings, one distractor finding pointing at a different condition, and — where relevant — an atypical twist (age, presentation, comorbidity) so the question can't be answered by keyword-matching alone. Ask for either the diagnosis or the single next best step, not both.
        - If this is quantitative content (statistics, physics, chemistry, engineering, accounting, finance), include applied questions that require actually working through a value or applying a formula to a scenario — not just naming or defining the formula.
        - If this is code/CS/technical content, include questions that require tracing logic, predicting output, or spotting a bug — not just defining terms.
        - Otherwise, default to a mix of direct recall and "apply this concept to a short scenario" questions.
        In all cases: roughly 70% direct recall (definitions, mechanisms, classifications, lists, numeric cutoffs, named associations, asked specifically, not vaguely) and 30% applied/scenario questions.

        {{part_note}}

        STEP 2 — COVERAGE REQUIREMENT:
        Go through this source section by section, page by page, or slide by slide — do not summarize, compress, or skip anything because it seems minor, repetitive, or "obvious." If a section contains multiple distinct facts (a list of causes, a set of side effects, steps in a process, rows in a table), generate a SEPARATE question for EACH distinct fact — do not merge them into one question. If content repeats within this excerpt, ask about it again from a different angle rather than deduplicating.

        Before generating questions, briefly list the sections/pages/headings you identified in this excerpt (this becomes `coverage_sections`). If you generate fewer questions than there are distinct testable facts, say explicitly what you skipped and why (`skipped`), rather than silently omitting it.

        STEP 3 — CONTINUITY WITH EARLIER SECTIONS OF THIS SAME MATERIAL:
        Tags already tested in earlier sections: {{previous_tags_json_or_"none yet"}}

        Use this list to:
        1. Avoid a near-duplicate basic-recall question on a tag already thoroughly tested, unless this section adds a genuinely new angle or deeper detail.
        2. When this section's content connects to an earlier tag, you may write a question one level harder than pure recall — an exception, an interaction, a "why" instead of a "what", a comparison between the old concept and the new one.
        3. Where a natural connection exists, include an occasional short question marked `"review": true` that reconnects to an earlier tag, to support retention. Don't force this if nothing connects.

        STEP 4 — MCQ FORMAT:
        Every question has exactly four options (A–D), one correct. Wrong options must be plausible — common misconceptions or closely related concepts/conditions, not obviously wrong filler.

        STEP 5 — EXPLANATION FORMAT (in this order):
        (1) why the correct answer is right, (2) why the single most tempting distractor is wrong, (3) the specific clue in the question that should have pointed to the correct answer over that distractor. Stay grounded strictly in this source's content — no outside facts not covered here.

        STEP 6 — TAGGING (for the app, not the student):
        For every question, include a `tags` array: 1–3 short lowercase keyword tags naming the concept(s) it tests (e.g. ["osmosis","cell membrane"] or ["poisson distribution"]). Also produce a top-level `section_tags` array: the 3–8 most important concepts covered in this whole excerpt, for reuse as context in later sections.

        Do not stop early because you've reached a "typical" quiz length. Continue until you've genuinely exhausted the testable content in this excerpt.

        Return ONLY valid JSON matching the schema below — no markdown, no code fences, no commentary before or after.

        FORMATTING RULES FOR VALID JSON:
        - Every string value is a single line; join multi-part text with ". " or a literal "\n" escape — never an actual line break.
        - Escape every double-quote inside a string as \".
        - Do not truncate mid-word — if running low on space, finish the current question cleanly and stop there.

        {{json_schema_example}}

        SOURCE MATERIAL:
        \"\"\"
        {{chunk_text}}
        \"\"\"
    """.trimIndent()

    /**
     * Plain substring checks, so a placeholder repeated several times counts once, and missing
     * ones come back in REQUIRED_PLACEHOLDERS order. An empty result means the template is
     * acceptable. An empty template returns all six.
     */
    fun validatePromptTemplate(template: String): List<String> {
        val missing = ArrayList<String>()
        for (placeholder in REQUIRED_PLACEHOLDERS) {
            if (!template.contains(placeholder)) missing.add(placeholder)
        }
        return missing
    }

    /**
     * A missing, blank or incomplete saved value falls back to the default on every read. An
     * incomplete value is ignored but stays stored.
     */
    fun getMasterPromptTemplate(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_CUSTOM_MASTER_PROMPT, null)
        if (saved.isNullOrBlank() || validatePromptTemplate(saved).isNotEmpty()) return DEFAULT_MASTER_TEMPLATE
        return saved
    }

    /**
     * Returns false and writes nothing when any placeholder is missing. The stored text is
     * trimmed. apply() updates the in-memory preferences at once and writes them to disk in the
     * background, so an immediate getMasterPromptTemplate call already sees the new template.
     */
    fun saveMasterPromptTemplate(context: Context, template: String): Boolean {
        if (validatePromptTemplate(template).isNotEmpty()) return false
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_CUSTOM_MASTER_PROMPT, template.trim()).apply()
        return true
    }

    /**
     * After the key is removed, getMasterPromptTemplate returns DEFAULT_MASTER_TEMPLATE because
     * the saved value reads as null.
     */
    fun resetToDefault(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().remove(KEY_CUSTOM_MASTER_PROMPT).apply()
    }

    /**
     * Assembles the {{part_note}} block from the caller's note, a question-count rule and optional
     * user instructions. It then fills every placeholder of the active template, falling back to
     * generic labels when subject or title is blank.
     */
    fun buildMasterPrompt(
        context: Context,
        subject: String,
        materialTitle: String,
        partNote: String,
        previousTags: List<String>,
        chunkText: String,
        customInstructions: String = "",
        targetQuestionCount: Int = 10
    ): String {
        val template = getMasterPromptTemplate(context)
        // An empty list becomes the quoted JSON string "none yet" rather than an empty array.
        // Otherwise duplicates are dropped and tags sorted, e.g. ["osmosis","atp","osmosis"]
        // becomes ["atp","osmosis"], so the same tag set always renders identically.
        val previousTagsJsonOrNone = if (previousTags.isEmpty()) "\"none yet\"" else JSONArray(previousTags.distinct().sorted()).toString()
        
        // Clamps the requested count, e.g. 3 becomes 5, 50 becomes 20 and 12 stays 12.
        val capped = targetQuestionCount.coerceIn(5, 20)
        val densityAndDuplicationRule = "TARGET QUESTION COUNT:\nPlease extract and structure all unique questions present in this document/page into valid quiz items until the document is exhausted (target up to $capped questions from this section). Under NO circumstances duplicate, recycle, or rephrase earlier questions to meet a quota; if fewer testable facts exist, stop cleanly without padding."
        
        // The blank-line separator is added only after a non-blank caller note, so an empty note
        // leaves the count rule at the start of the block with no leading blank lines.
        val partNoteBuilder = StringBuilder()
        if (partNote.isNotBlank()) partNoteBuilder.append(partNote)
        if (partNoteBuilder.isNotEmpty()) partNoteBuilder.append("\n\n")
        partNoteBuilder.append(densityAndDuplicationRule)
        // Custom instructions go last, after the count rule, under their own heading; blank ones
        // add nothing.
        if (customInstructions.isNotBlank()) {
            partNoteBuilder.append("\n\nADDITIONAL USER EMPHASIS / INSTRUCTIONS:\n$customInstructions")
        }
        val partNoteFinal = partNoteBuilder.toString()

        // String.replace substitutes every occurrence of each placeholder. The chunk text is
        // inserted last, so source text that happens to contain something like {{subject}} stays
        // literal instead of being substituted.
        return template
            .replace("{{subject}}", subject.ifBlank { "General Academic" })
            .replace("{{material_title}}", materialTitle.ifBlank { "Study Topic" })
            .replace("{{part_note}}", partNoteFinal)
            .replace("{{previous_tags_json_or_\"none yet\"}}", previousTagsJsonOrNone)
            .replace("{{json_schema_example}}", JSON_SCHEMA_EXAMPLE)
            .replace("{{chunk_text}}", chunkText)
    }

    /**
     * Prompt for extra questions built only from the tags already tested, without source text.
     */
    val SYNTHETIC_TAG_COMBINATION_TEMPLATE: String = """
        You are generating additional mastery-level MCQs for the subject "{{subject}}", material "{{material_title}}". The student has already covered this material fully; you don't have the source text this time, only the concept tags already tested: {{full_tag_list_json}}.

        Generate {{n}} new questions that combine or connect 2-3 of these tags at once (comparisons, interactions, "which of these is true for X but not Y"), plus a few single-tag questions phrased differently from anything implied by a first-pass recall question. Follow the same MCQ format, explanation format, and tagging format as before. Do not invent facts not implied by the tag list and the subject area — if you're not confident a tag pair has a real testable relationship, skip it rather than fabricate one.

        Return ONLY valid JSON with the same schema: {{json_schema_example}}
    """.trimIndent()

    /**
     * An empty tag list is replaced by the lowercased subject plus "foundational concepts", e.g.
     * "Biology" gives ["biology","foundational concepts"]. Otherwise tags are deduplicated and
     * sorted. The count is clamped to 5..10, e.g. 20 becomes 10. No Context is taken, so a saved
     * custom master template has no effect here.
     */
    fun buildSyntheticTagCombinationPrompt(subject: String, materialTitle: String, fullTagList: List<String>, count: Int = 10): String {
        val tagsJson = if (fullTagList.isEmpty()) {
            JSONArray(listOf(subject.ifBlank { "General Academic" }.lowercase(), "foundational concepts")).toString()
        } else {
            JSONArray(fullTagList.distinct().sorted()).toString()
        }
        return SYNTHETIC_TAG_COMBINATION_TEMPLATE
            .replace("{{subject}}", subject.ifBlank { "General Academic" })
            .replace("{{material_title}}", materialTitle.ifBlank { "Study Topic" })
            .replace("{{full_tag_list_json}}", tagsJson)
            .replace("{{n}}", count.coerceIn(5, 10).toString())
            .replace("{{json_schema_example}}", JSON_SCHEMA_EXAMPLE)
    }
}
