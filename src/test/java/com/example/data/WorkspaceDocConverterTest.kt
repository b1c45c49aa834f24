package com.example.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkspaceDocConverterTest {
    @Test fun uploadedPdfIsStoredUnderItsSubjectWithItsText() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        PDFBoxResourceLoader.init(context)
        // A file Uri has no display name, so the upload is taken as "uploaded_document.pdf".
        val source = File(context.cacheDir, "notes.pdf")
        PDDocument().use { doc ->
            val page = PDPage().also(doc::addPage)
            PDPageContentStream(doc, page).use {
                it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(72f, 700f)
                it.showText("Cardiac cycle: systole and diastole"); it.endText()
            }
            doc.save(source)
        }

        val result = WorkspaceDocConverter.processAndConvertToPdf(context, Uri.fromFile(source), "Physiology", "cardiac_v1")

        assertTrue(result.errorMessage, result.success)
        assertEquals("Cardiac cycle: systole and diastole", result.extractedText)
        assertEquals(File(context.filesDir, "workspace_study_materials/Physiology/cardiac_v1.pdf"), result.pdfFile)
    }

    @Test fun uploadedTxtBecomesAPdfWhoseTextReadsBack() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        val source = File(context.cacheDir, "notes.txt").apply { writeText("Croup gives a barking cough.\nRSV causes bronchiolitis.") }
        // Shared through the app's FileProvider, the Uri carries the name "notes.txt".
        val uri = FileProvider.getUriForFile(context, "com.example.fileprovider", source)

        val result = WorkspaceDocConverter.processAndConvertToPdf(context, uri, "Pediatrics", "croup_v1")

        assertTrue(result.errorMessage, result.success)
        val text = PdfTextExtractor.extractTextFromFile(context, result.pdfFile!!)
        assertTrue(text, "Croup gives a barking cough." in text && "RSV causes bronchiolitis." in text)
    }
}
