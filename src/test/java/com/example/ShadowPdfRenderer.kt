/*
 * Shadows PdfRenderer and its Page for Robolectric tests. The renderer's constructor reads every
 * page's size once through PDFBox. openPage builds a genuine Page by reflection. The page's shadow
 * constructor then looks up its size in the renderer shadow's list, so sizes must be filled before
 * any page opens. render leaves the bitmap untouched.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.FileInputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

/**
 * Stand-in for android.graphics.pdf.PdfRenderer, which has no native half under Robolectric: it
 * reads the document's page count and page sizes through pdfbox-android, and a page renders as
 * a blank page (the bitmap is left as it is). Not a renderer. Registered in robolectric.properties.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    /**
     * This is the PdfRenderer instance being shadowed. It is passed into each Page so the page's
     * shadow can find this shadow again.
     */
    @RealObject private lateinit var real: PdfRenderer
    internal var sizes = emptyList<Pair<Int, Int>>()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        // Media-box sizes are truncated to Int, so a 595.28-point width becomes 595.
        sizes = PDDocument.load(FileInputStream(input.fileDescriptor)).use { doc ->
            doc.pages.map { it.mediaBox.width.toInt() to it.mediaBox.height.toInt() }
        }
    }

    @Implementation
    fun getPageCount(): Int = sizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        // An index outside the page list throws IllegalArgumentException: with 3 pages, index 3
        // fails.
        require(index in sizes.indices) { "Invalid page index" }
        val make = PdfRenderer.Page::class.java.getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType)
        make.isAccessible = true
        return make.newInstance(real, index)
    }

    @Implementation
    fun close() = Unit

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private var size = 0 to 0

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            // Shadow.extract returns the renderer's shadow, whose sizes list is indexed by the
            // page number.
            size = Shadow.extract<ShadowPdfRenderer>(renderer).sizes[index]
        }

        @Implementation fun getWidth(): Int = size.first
        @Implementation fun getHeight(): Int = size.second
        @Implementation fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) = Unit
        @Implementation fun close() = Unit
    }
}
