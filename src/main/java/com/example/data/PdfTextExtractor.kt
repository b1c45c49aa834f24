package com.example.data

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Text of a PDF, page by page in reading order, read with PdfBox-Android. The library needs its
 * resource loader set up once with a Context before the first document is opened.
 */
object PdfTextExtractor {

    suspend fun extractTextFromFile(context: Context, file: File): String = withContext(Dispatchers.IO) {
        PDFBoxResourceLoader.init(context.applicationContext)
        PDDocument.load(file).use { PDFTextStripper().getText(it).trim() }
    }

    /**
     * The stream is read to its end and closed.
     */
    suspend fun extractTextFromStream(context: Context, inputStream: InputStream): String = withContext(Dispatchers.IO) {
        PDFBoxResourceLoader.init(context.applicationContext)
        inputStream.use { stream -> PDDocument.load(stream).use { PDFTextStripper().getText(it).trim() } }
    }
}
