/*
 * Turns the bytes of a zipped deck archive into a flashcard preview without saving anything.
 * previewImport writes the bytes to a cache file and copies a collection.anki2 or
 * collection.anki21 entry into a second cache file. It opens that copy read-only as SQLite, reads
 * every notes row, cleans the fields with stripHtml, and either keeps each row as a Flashcard or
 * counts it as skipped. Any Exception becomes an ImportPreviewResult with an error message, and
 * the finally block deletes both cache files on every exit.
 */
package com.example.importexport

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.example.data.Flashcard
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.io.copyTo
import kotlin.io.use

class AnkiApkgImporter(private val context: Context) : WorkspaceImporter {

    companion object {
        /**
         * Checked only after all rows are parsed, so an oversized deck is read in full and then
         * returned with its counts but no preview list.
         */
        const val MAX_IMPORT_CAP = 2000
    }

    override fun previewImport(bytes: ByteArray, filename: String): ImportPreviewResult {
        var tempApkg: File? = null
        var tempDb: File? = null
        try {
            // "spanish.apkg" gives "spanish", a name with no dot is kept whole, and ".apkg" leaves
            // a blank string that falls back to "Anki Deck".
            val deckName = filename.substringBeforeLast(".").takeIf { it.isNotBlank() } ?: "Anki Deck"

            // 1. Write bytes to temp .apkg file
            tempApkg = File(context.cacheDir, "temp_anki_${System.currentTimeMillis()}.apkg")
            FileOutputStream(tempApkg).use { it.write(bytes) }

            // 2. Extract collection.anki2 or collection.anki21 from the zip
            ZipInputStream(tempApkg.inputStream()).use { zipIn ->
                var entry: ZipEntry? = zipIn.nextEntry
                while (entry != null) {
                    // The break stops at the first matching entry, so if both names are present,
                    // whichever comes first in the zip is used.
                    if (entry.name == "collection.anki2" || entry.name == "collection.anki21") {
                        // Track the file before writing so a failed copy is still cleaned up
                        tempDb = File(context.cacheDir, "temp_anki_db_${System.currentTimeMillis()}.db")
                        FileOutputStream(tempDb).use { out ->
                            zipIn.copyTo(out)
                        }
                        break
                    }
                    entry = zipIn.nextEntry
                }
            }

            val dbFile = tempDb
            // A null here means no entry had either name; the archive itself opened without error.
            if (dbFile == null || !dbFile.exists()) {
                return ImportPreviewResult(
                    totalFound = 0,
                    validCount = 0,
                    skippedCount = 0,
                    formatName = "Anki (.apkg)",
                    errorMessage = "Could not locate Anki collection database (collection.anki2) inside .apkg archive."
                )
            }

            // 3. Parse SQLite database
            val db = SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            val cards = mutableListOf<Flashcard>()
            var totalFound = 0
            var importedCount = 0
            var skippedCount = 0

            // The inner finally closes the database even if a row throws, before the outer catch
            // turns that into an error result.
            try {
            db.rawQuery("SELECT sfld, flds FROM notes", null).use { cursor ->
                val fldsColIdx = cursor.getColumnIndex("flds")
                val sfldColIdx = cursor.getColumnIndex("sfld")
                while (cursor.moveToNext()) {
                    // Every row raises exactly one of importedCount or skippedCount, so totalFound
                    // always equals their sum.
                    totalFound++
                    val flds = if (fldsColIdx != -1) cursor.getString(fldsColIdx) else null
                    val sfld = if (sfldColIdx != -1) cursor.getString(sfldColIdx) else ""

                    // A null or blank flds, or a missing flds column, falls back to sfld alone,
                    // and the back gets a fixed placeholder.
                    if (flds.isNullOrBlank()) {
                        // fallback if flds is empty but sfld exists
                        if (sfld.isBlank()) {
                            skippedCount++
                            continue
                        }
                        cards.add(Flashcard(
                            deckName = deckName,
                            frontText = stripHtml(sfld),
                            backText = "See card details"
                        ))
                        importedCount++
                        continue
                    }

                    // Fields in anki are separated by the unit separator character (U+001F)
                    val parts = flds.split('\u001f')
                    // split always returns at least one element, so index 0 always exists and the
                    // sfld default is never taken.
                    val frontRaw = parts.getOrElse(0) { sfld }
                    // A one-field note gives parts of size 1, so both lookups miss and the back
                    // becomes "Answer".
                    val backRaw = parts.getOrElse(1) { parts.getOrElse(2) { "Answer" } }

                    val front = stripHtml(frontRaw)
                    val back = stripHtml(backRaw)

                    // Fields made only of tags or whitespace strip to empty, so such notes are
                    // skipped rather than kept blank.
                    if (front.isBlank() || back.isBlank()) {
                        skippedCount++
                    } else {
                        cards.add(Flashcard(
                            deckName = deckName,
                            frontText = front,
                            backText = back
                        ))
                        importedCount++
                    }
                }
            }
            } finally {
                db.close()
            }

            // Check Max Import Cap
            if (importedCount > MAX_IMPORT_CAP) {
                return ImportPreviewResult(
                    totalFound = totalFound,
                    validCount = importedCount,
                    skippedCount = skippedCount,
                    formatName = "Anki (.apkg)",
                    errorMessage = "Import contains $importedCount flashcards, exceeding the maximum limit of $MAX_IMPORT_CAP items per operation."
                )
            }

            return ImportPreviewResult(
                totalFound = totalFound,
                validCount = importedCount,
                skippedCount = skippedCount,
                flashcardsPreview = cards,
                formatName = "Anki (.apkg)"
            )
        } catch (e: Exception) {
            // Any parse or I/O failure also drops the counts to zero, so partial progress is never
            // reported.
            return ImportPreviewResult(
                totalFound = 0,
                validCount = 0,
                skippedCount = 0,
                formatName = "Anki (.apkg)",
                errorMessage = "Anki .apkg Parse Error: ${e.message}"
            )
        } finally {
            // This runs after the early returns as well, so no path leaves a temp file in the
            // cache directory.
            tempApkg?.delete()
            tempDb?.delete()
        }
    }

    private fun stripHtml(html: String): String {
        // Tags become spaces before entities are decoded, so decoded "&lt;b&gt;" stays as text,
        // and "&amp;" goes last so "&amp;lt;" ends as "&lt;". Example: "<b>Hi</b>&nbsp;there"
        // gives "Hi there".
        return html.replace(Regex("<[^>]*>"), " ")
            .replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
            .trim()
            .replace(Regex("\\s+"), " ")
    }
}
