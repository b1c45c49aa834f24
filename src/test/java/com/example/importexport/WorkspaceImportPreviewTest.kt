package com.example.importexport

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkspaceImportPreviewTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun ImportPreviewResult.counts() =
        listOf(totalFound, validCount, skippedCount, materialsPreview.size, questionsPreview.size, flashcardsPreview.size)

    @Test fun csvQuestionRowsPreviewAndMalformedRowsAreSkipped() {
        val csv = """
            subject,materialName,question,optionA,optionB,optionC,optionD,correctOption,answer,explanation
            Anatomy,Limbs,"Nerve of the ""deltoid"", mainly?",Axillary,Radial,Ulnar,Median,A,Axillary,
            Anatomy,Limbs,Rotator cuff muscles?,Four,Three,Two,One,A,Four,
            Physiology,Heart,,Left,Right,Both,None,A,Left,
            stray
        """.trimIndent()
        val preview = CsvWorkspaceImporterExporter().previewImport(csv.toByteArray(), "bank.csv")
        assertEquals(listOf(4, 2, 2, 1, 2, 0), preview.counts())
        assertEquals(listOf(1, 2), preview.questionsPreview.map { it.id })
        // A doubled quote inside quotes is one quote, as the export writes it
        assertEquals("Nerve of the \"deltoid\", mainly?", preview.questionsPreview[0].question)
    }

    @Test fun jsonSectionsPreviewAndInvalidEntriesAreSkipped() {
        val json = """{"materials":[{"materialName":"Renal","subject":"Physiology","isPastQuestion":true},{"subject":"none"}],
            "questions":[{"material_name":"Renal","question":"GFR marker?","options":["Inulin","Urea","PAH"],"correct_option":"A"},
                         {"question":"One option only","optionA":"x"},
                         {"materialName":"Acid-base","question":"Normal pH?","optionA":"7.4","optionB":"7.0"}],
            "flashcards":[{"front":"ADH","back":"Water retention"}]}"""
        val preview = JsonWorkspaceImporterExporter().previewImport(json.toByteArray(), "bank.json")
        assertEquals(listOf(6, 4, 2, 2, 2, 1), preview.counts())
        assertEquals("PAH", preview.questionsPreview.first().optionC)
        // The past-question flag comes back; a question's unlisted material is added
        assertEquals(listOf("Renal" to true, "Acid-base" to false), preview.materialsPreview.map { it.materialName to it.isPastQuestion })
        assertEquals("Water retention", preview.flashcardsPreview.single().backText)
    }

    @Test fun ankiPackageNotesBecomeFlashcardsAndMarkupOnlyNotesAreSkipped() {
        val dbFile = File(context.cacheDir, "collection.anki2").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(dbFile, null).use { db ->
            db.execSQL("CREATE TABLE notes (sfld TEXT, flds TEXT)")
            for (flds in listOf("<b>Heart</b>\u001fFour&nbsp;chambers", "<img src=\"a.png\">\u001fImage only", "Kidney\u001fNephrons")) {
                db.execSQL("INSERT INTO notes VALUES (?, ?)", arrayOf(flds.substringBefore('\u001f'), flds))
            }
        }
        val apkg = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("collection.anki2"))
                zip.write(dbFile.readBytes())
                zip.closeEntry()
            }
        }.toByteArray()

        val preview = AnkiApkgImporter(context).previewImport(apkg, "cardio.apkg")
        assertEquals(listOf(3, 2, 1, 0, 0, 2), preview.counts())
        assertEquals(listOf("Heart" to "Four chambers", "Kidney" to "Nephrons"), preview.flashcardsPreview.map { it.frontText to it.backText })
        assertEquals("cardio", preview.flashcardsPreview.first().deckName)
    }
}
