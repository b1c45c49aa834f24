/*
 * Shadows PdfDocument for Robolectric tests. Each startPage hands back a genuine Page object whose
 * canvas records text calls. writeTo replays the recorded text of every page, in startPage order,
 * into a new PDFBox document. finishPage and close do nothing, so the recorded pages stay until
 * writeTo reads them.
 */
package com.example

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for android.graphics.pdf.PdfDocument, which has no native half under Robolectric. It
 * keeps the text drawn on each page (with its position and size) and writes it out as a real PDF
 * through pdfbox-android. Lines, colours and other drawing are dropped: not a renderer.
 * Registered in robolectric.properties.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class TextCanvas : Canvas() {
        /**
         * Each entry is the text, its x and y position on the canvas, and the paint's text size.
         */
        val texts = mutableListOf<Triple<String, Pair<Float, Float>, Float>>()
        /**
         * Only this String-with-x-and-y overload is recorded. Other Canvas calls go to Canvas's
         * own methods.
         */
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += Triple(text, x to y, paint.textSize)
        }
    }

    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, TextCanvas>>()

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = TextCanvas()
        pages += pageInfo to canvas
        // Page's constructor is not public, so it is reached by reflection with the (Canvas,
        // PageInfo) signature.
        val make = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        make.isAccessible = true
        return make.newInstance(canvas, pageInfo)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation
    fun close() = Unit

    @Implementation
    fun writeTo(out: OutputStream) {
        // PDFBox needs its resource loader set up with the application before fonts are used.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        val font = PDType1Font.HELVETICA
        PDDocument().use { doc ->
            for ((info, canvas) in pages) {
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat())).also(doc::addPage)
                PDPageContentStream(doc, page).use { stream ->
                    for ((text, at, size) in canvas.texts) {
                        // Characters the standard font can't encode become '?'
                        val shown = text.map { c -> if (runCatching { font.encode(c.toString()) }.isSuccess) c else '?' }.joinToString("")
                        stream.beginText()
                        stream.setFont(font, size)
                        // The canvas measures y down from the top, but PDF measures it up from the
                        // bottom. So y = 100 on an 842-point page becomes 742.
                        stream.newLineAtOffset(at.first, info.pageHeight - at.second)
                        stream.showText(shown)
                        stream.endText()
                    }
                }
            }
            // The document is saved into the caller's stream, and use then closes the PDFBox
            // document.
            doc.save(out)
        }
    }
}
