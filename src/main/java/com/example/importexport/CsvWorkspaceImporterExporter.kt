/*
 * Reads CSV bytes into a preview of workspace materials, quiz questions and flashcards, and writes
 * those three kinds back out as CSV. Import splits the text into records with splitCsvRecords,
 * breaks each record into fields with parseCsvLine, and reads each row as a flashcard or a
 * question by its column count and the first line. previewImport stores nothing; it only builds an
 * ImportPreviewResult. The export uses a layout that previewImport reads back, and escapeCsv
 * quotes fields for both parsers.
 */
package com.example.importexport

import com.example.data.Flashcard
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion

class CsvWorkspaceImporterExporter : WorkspaceImporter, WorkspaceExporter {

    companion object {
        /**
         * Checked only after every row is parsed; an import over it keeps its counts but gets an
         * error and no preview lists.
         */
        const val MAX_IMPORT_CAP = 2000
    }

    /**
     * Any exception becomes an error result with zero counts. Each counted row is either valid or
     * skipped, so the two counts always sum to totalFound.
     */
    override fun previewImport(bytes: ByteArray, filename: String): ImportPreviewResult {
        return try {
            val content = String(bytes, Charsets.UTF_8)
            // Also drops the empty records that a CRLF break or a trailing newline leaves behind.
            val lines = splitCsvRecords(content).filter { it.isNotBlank() }
            if (lines.isEmpty()) {
                return ImportPreviewResult(0, 0, 0, "CSV", errorMessage = "Selected CSV file is empty.")
            }

            var totalFound = 0
            var validCount = 0
            var skippedCount = 0

            val materialsMap = mutableMapOf<String, WorkspaceMaterial>()
            val questionsList = mutableListOf<WorkspaceQuestion>()
            val flashcardsList = mutableListOf<Flashcard>()

            // Detect headers based on standard patterns
            val firstLine = lines.first().lowercase()
            // A first data row that contains one of these words, in any case, is taken as a header
            // and is not counted.
            val hasHeaders = firstLine.contains("question") || firstLine.contains("subject") || firstLine.contains("front")
            val startIndex = if (hasHeaders) 1 else 0

            for (i in startIndex until lines.size) {
                totalFound++
                val line = lines[i]
                val rowColumns = parseCsvLine(line)

                // firstLine is checked even when it was not taken as a header. If it holds
                // "front", any row of two or more columns is a flashcard. Otherwise two or three
                // columns make a flashcard and four or more make a question. One-column rows are
                // skipped.
                if (rowColumns.size >= 2 && (firstLine.contains("front") || rowColumns.size < 4)) {
                    // Flashcard CSV: Front,Back,DeckName (optional)
                    val front = rowColumns.getOrNull(0)?.trim() ?: ""
                    val back = rowColumns.getOrNull(1)?.trim() ?: ""
                    // Front and back are required; a missing or blank third column gives the
                    // default deck.
                    val deckName = rowColumns.getOrNull(2)?.trim().takeIf { !it.isNullOrBlank() } ?: "Imported CSV Deck"

                    if (front.isNotBlank() && back.isNotBlank()) {
                        flashcardsList.add(Flashcard(
                            frontText = front,
                            backText = back,
                            deckName = deckName
                        ))
                        validCount++
                    } else {
                        skippedCount++
                    }
                } else if (rowColumns.size >= 4) {
                    // Quiz MCQ CSV: Subject,MaterialName,QuestionText,OptionA,OptionB,OptionC,OptionD,CorrectOption,Answer,Explanation
                    val subject = rowColumns.getOrNull(0)?.trim().takeIf { !it.isNullOrBlank() } ?: "General Medicine"
                    // A blank subject, material, correct option or answer takes a default, and
                    // missing options or a missing explanation become empty strings.
                    val materialName = rowColumns.getOrNull(1)?.trim().takeIf { !it.isNullOrBlank() } ?: "Imported CSV Quiz"
                    val questionText = rowColumns.getOrNull(2)?.trim() ?: ""
                    val optA = rowColumns.getOrNull(3)?.trim() ?: ""
                    val optB = rowColumns.getOrNull(4)?.trim() ?: ""
                    val optC = rowColumns.getOrNull(5)?.trim() ?: ""
                    val optD = rowColumns.getOrNull(6)?.trim() ?: ""
                    val correctOpt = rowColumns.getOrNull(7)?.trim().takeIf { !it.isNullOrBlank() } ?: "A"
                    val answer = rowColumns.getOrNull(8)?.trim().takeIf { !it.isNullOrBlank() } ?: "Correct Choice"
                    val explanation = rowColumns.getOrNull(9)?.trim() ?: ""

                    // Only the question text and option A are required, so a four-column row is
                    // enough.
                    if (questionText.isNotBlank() && optA.isNotBlank()) {
                        // Register the material; a later row's subject replaces an earlier one
                        materialsMap[materialName] = WorkspaceMaterial(
                            materialName = materialName,
                            subject = subject
                        )
                        // Ids count from 1 within each material: rows for materials X, Y, X get
                        // ids 1, 1 and 2.
                        val qNum = questionsList.count { it.materialName == materialName } + 1
                        // A blank option C makes the type multiple_tf, otherwise recall; a blank
                        // option B becomes "False".
                        questionsList.add(WorkspaceQuestion(
                            materialName = materialName,
                            id = qNum,
                            type = if (optC.isBlank()) "multiple_tf" else "recall",
                            question = questionText,
                            optionA = optA,
                            optionB = optB.ifBlank { "False" },
                            optionC = optC,
                            optionD = optD,
                            correctOption = correctOpt,
                            answer = answer,
                            explanation = explanation
                        ))
                        validCount++
                    } else {
                        skippedCount++
                    }
                } else {
                    skippedCount++
                }
            }

            if (validCount > MAX_IMPORT_CAP) {
                ImportPreviewResult(
                    totalFound, validCount, skippedCount, "CSV",
                    errorMessage = "Import contains $validCount items, exceeding the maximum limit of $MAX_IMPORT_CAP items per operation."
                )
            } else {
                ImportPreviewResult(
                    totalFound = totalFound,
                    validCount = validCount,
                    skippedCount = skippedCount,
                    formatName = "CSV",
                    materialsPreview = materialsMap.values.toList(),
                    questionsPreview = questionsList,
                    flashcardsPreview = flashcardsList
                )
            }
        } catch (e: Exception) {
            // A null e.message shows here as the text "null".
            ImportPreviewResult(0, 0, 0, "CSV", errorMessage = "CSV Parse Error: ${e.message}")
        }
    }

    /**
     * Commas inside quotes stay in the field, and quote characters only toggle quoting and are
     * never kept, except a doubled one inside quotes, which is one quote as the export writes it.
     * So `a,"b,c"` gives [a, b,c] and `"say ""hi"""` gives [say "hi"]. At least one token is
     * always returned, and a trailing comma adds an empty one.
     */
    private fun parseCsvLine(line: String): List<String> {
        val tokens = mutableListOf<String>()
        val sb = StringBuilder()
        var inQuotes = false
        // Starting from a space means a quote at the start of the line is never read as half of a
        // doubled quote.
        var prev = ' '
        for (char in line) {
            if (char == '"') {
                // A quote right after one that closed quoting is the second of a doubled pair, so
                // one quote is kept and quoting resumes. A lone "" still gives an empty field.
                if (!inQuotes && prev == '"') sb.append('"')
                inQuotes = !inQuotes
            } else if (char == ',' && !inQuotes) {
                tokens.add(sb.toString())
                sb.setLength(0)
            } else {
                sb.append(char)
            }
            prev = char
        }
        tokens.add(sb.toString())
        return tokens
    }

    /**
     * Splits content into rows at line breaks outside quotes, so quoted fields keep their line breaks.
     */
    private fun splitCsvRecords(content: String): List<String> {
        val records = mutableListOf<String>()
        val sb = StringBuilder()
        var inQuotes = false
        // Starting from a comma lets a quote at the very start of the content open quoting.
        var prev = ','
        for (char in content) {
            // Only a quote that opens a field (or re-opens after a doubled one) starts quoting, so a
            // stray quote inside an unquoted field does not join the following rows.
            if (char == '"' && (inQuotes || prev == ',' || prev == '\n' || prev == '\r' || prev == '"')) inQuotes = !inQuotes
            // A CRLF pair ends the record at the CR and leaves an empty record at the LF, which
            // previewImport filters out.
            if ((char == '\n' || char == '\r') && !inQuotes) {
                records.add(sb.toString())
                sb.setLength(0)
            } else {
                sb.append(char)
            }
            prev = char
        }
        records.add(sb.toString())
        return records
    }

    /**
     * For example a"b becomes "a""b" and x,y becomes "x,y"; a value with none of these characters
     * is left as is.
     */
    private fun escapeCsv(value: String): String {
        val escaped = value.replace("\"", "\"\"")
        return if (escaped.contains(",") || escaped.contains("\n") || escaped.contains("\"")) {
            "\"$escaped\""
        } else {
            escaped
        }
    }

    /**
     * Questions come first, then flashcards; with no questions the output is still the header row.
     */
    override suspend fun exportWorkspaceData(
        materials: List<WorkspaceMaterial>,
        questions: List<WorkspaceQuestion>,
        flashcards: List<Flashcard>
    ): ByteArray {
        val sb = StringBuilder()
        // Import takes this row as a header because it holds "subject" and not "front", so the
        // ten-column rows below it read as questions.
        sb.append("subject,materialName,question,optionA,optionB,optionC,optionD,correctOption,answer,explanation\n")
        
        val matSubjectMap = materials.associate { it.materialName to it.subject }
        
        // A material missing from materials gets the same default subject that import uses. With
        // duplicate material names, the later subject wins.
        questions.forEach { q ->
            val subj = matSubjectMap[q.materialName] ?: "General Medicine"
            sb.append(escapeCsv(subj)).append(",")
            sb.append(escapeCsv(q.materialName)).append(",")
            sb.append(escapeCsv(q.question)).append(",")
            sb.append(escapeCsv(q.optionA)).append(",")
            sb.append(escapeCsv(q.optionB)).append(",")
            sb.append(escapeCsv(q.optionC)).append(",")
            sb.append(escapeCsv(q.optionD)).append(",")
            sb.append(escapeCsv(q.correctOption)).append(",")
            sb.append(escapeCsv(q.answer)).append(",")
            sb.append(escapeCsv(q.explanation)).append("\n")
        }

        if (flashcards.isNotEmpty()) {
            // The blank line is dropped on import, and the one-column marker line is counted as
            // skipped. No header row: previewImport reads one on the first line only, and the
            // three columns of these rows make them flashcards.
            sb.append("\n--- FLASHCARDS ---\n")
            flashcards.forEach { f ->
                sb.append(escapeCsv(f.frontText)).append(",")
                sb.append(escapeCsv(f.backText)).append(",")
                sb.append(escapeCsv(f.deckName)).append("\n")
            }
        }

        return sb.toString().toByteArray(Charsets.UTF_8)
    }
}
