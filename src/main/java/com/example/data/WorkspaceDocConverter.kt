/*
 * Checks a user-picked content URI by extension and size, copies or renders it into a PDF under
 * the app's private files directory, and returns that PDF along with any text pulled from it.
 * processAndConvertToPdf runs the flow on the IO dispatcher. getFileNameAndSize supplies the
 * display name, readAtMost buffers the bytes up to a cap, and isInsideDir decides whether a
 * name-based copy may be written. generatePdfFromText lays out text-based uploads as paginated A4
 * pages, while PdfTextExtractor and OfficeDocumentExtractor do the text extraction. The object
 * holds no mutable state, so its calls need no particular order.
 */
package com.example.data

import android.content.Context
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Workspace document converter.
 * Validates uploads (.pdf, .pptx, .docx, .txt), enforces a 10MB size limit,
 * and converts DOCX, PPTX, and TXT files into searchable PDFs via Android PdfDocument.
 */
object WorkspaceDocConverter {

    private const val TAG = "WorkspaceDocConverter"
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; this is both the read cap passed to readAtMost and the
     * threshold for rejecting an upload.
     */
    const val MAX_FILE_SIZE_BYTES = 10 * 1024 * 1024L // 10 MB Budget

    val ALLOWED_DOCUMENT_MIME_TYPES = arrayOf(
        "application/pdf",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .docx
        "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .pptx
        "text/plain" // .txt
    )

    /**
     * Entries are lowercase because each caller lowercases the extension before the membership
     * test.
     */
    val ALLOWED_DOCUMENT_EXTENSIONS = setOf("pdf", "docx", "pptx", "txt")

    fun isValidDocumentExtension(fileName: String): Boolean {
        // The "" default gives an empty extension for names with no dot, which fails; "Notes.PDF"
        // gives "pdf" and passes, and "a.tar.gz" gives "gz" and fails.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return ext in ALLOWED_DOCUMENT_EXTENSIONS
    }

    fun getFileNameAndSize(context: Context, uri: Uri): Pair<String, Long> {
        // These defaults survive when the provider returns no cursor, no row or no such column, or
        // throws. The default name ends in .pdf, so an unnamed upload is treated as a PDF.
        var name = "uploaded_document.pdf"
        var size = 0L
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (cursor.moveToFirst()) {
                    if (nameIndex != -1) name = cursor.getString(nameIndex) ?: name
                    // A size of 0 can mean the column was missing, which is why
                    // processAndConvertToPdf checks the bytes actually read.
                    if (sizeIndex != -1) size = cursor.getLong(sizeIndex)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to resolve uri metadata", e)
        }
        return name to size
    }

    /**
     * On failure only errorMessage is filled and the rest keep their defaults; on success fileSize
     * is the count of bytes read, not the provider-reported size.
     */
    data class ConversionResult(
        val success: Boolean,
        val pdfFile: File? = null,
        val extractedText: String = "",
        val originalFileName: String = "",
        val fileSize: Long = 0L,
        val errorMessage: String? = null
    )

    /**
     * Processes, validates, and converts the uploaded study material into a searchable PDF.
     */
    suspend fun processAndConvertToPdf(
        context: Context,
        uri: Uri,
        destSubjectId: String,
        targetSlug: String // e.g. "Neuro-anatomy_v1"
    ): ConversionResult = withContext(Dispatchers.IO) {
        try {
            val (fileName, fileSize) = getFileNameAndSize(context, uri)
            val ext = fileName.substringAfterLast('.', "").lowercase()
            
            // The extension is rejected before any directory is created or stream opened.
            if (ext !in ALLOWED_DOCUMENT_EXTENSIONS) {
                return@withContext ConversionResult(
                    success = false,
                    errorMessage = "Unsupported format (.$ext). Only .pdf, .pptx, .docx, and .txt files can be uploaded as study materials."
                )
            }

            // Prepare storage subdirectories: filesDir/workspace_study_materials/<subjectId>/
            val cacheDir = context.filesDir.resolve("workspace_study_materials").resolve(destSubjectId)
            // The mkdirs result is not checked; if the directory cannot be made, the later
            // FileOutputStream throws and the outer catch turns that into a failure result.
            cacheDir.mkdirs()

            // Buffer file content
            val inputStream = context.contentResolver.openInputStream(uri) ?: return@withContext ConversionResult(
                success = false,
                errorMessage = "Unable to read selected file stream."
            )
            
            // The stream is buffered only up to just past the limit, and the limit below is checked
            // on the bytes actually read, not on the provider-reported size, which is 0 when the
            // SIZE column is absent.
            val bytes = inputStream.use { readAtMost(it, MAX_FILE_SIZE_BYTES) } ?: return@withContext ConversionResult(
                success = false,
                errorMessage = "Unable to read selected file stream."
            )
            
            // 10MB Memory Guard Check
            if (bytes.size > MAX_FILE_SIZE_BYTES) {
                // The message shows the larger of the bytes read and the reported size, because
                // reading stops just past the cap. A reported 15,728,640 shows "15.0MB"; with no
                // SIZE column, 10,493,952 / 1,048,576 shows "10.0MB".
                return@withContext ConversionResult(
                    success = false,
                    errorMessage = "File size (${String.format(Locale.US, "%.1f", maxOf(bytes.size.toLong(), fileSize) / (1024.0 * 1024.0))}MB) exceeds the 10MB limit."
                )
            }

            // The slug-named PDF is the one returned as pdfFile; the other copies are extras.
            val targetPdfFile = cacheDir.resolve("$targetSlug.pdf")
            // substringBeforeLast returns the whole name when there is no dot, and
            // "Neuro_Notes.docx" becomes "Neuro_Notes".
            val nameWithoutExt = fileName.substringBeforeLast('.')
            
            // Save slug file (e.g. general_anatomy_v1.pdf) and clean human friendly file name duplicates
            val saveFile1 = cacheDir.resolve("$nameWithoutExt.pdf")
                .takeIf { isInsideDir(cacheDir, it) } ?: targetPdfFile
            // saveFile1 keeps the display name only when its canonical path lies under cacheDir;
            // otherwise it is targetPdfFile itself, so the later path comparisons skip that copy.
            // saveFile2 turns slug underscores into spaces, so "general_anatomy_v1" gives "general
            // anatomy v1.pdf"; it is written only for PDF uploads.
            val saveFile2 = cacheDir.resolve("${targetSlug.replace('_', ' ')}.pdf")

            var extractedText = ""

            when (ext) {
                "pdf" -> {
                    // Fast direct copy if already in .pdf format
                    FileOutputStream(targetPdfFile).use { it.write(bytes) }
                    // Comparing absolute paths keeps the same file from being written twice when a
                    // name equals the slug or fell back to it. Errors on these extra copies are
                    // swallowed, so they cannot fail the upload.
                    if (saveFile1.absolutePath != targetPdfFile.absolutePath) {
                        try { FileOutputStream(saveFile1).use { it.write(bytes) } } catch (e: Exception) {}
                    }
                    if (saveFile2.absolutePath != targetPdfFile.absolutePath && saveFile2.absolutePath != saveFile1.absolutePath) {
                        try { FileOutputStream(saveFile2).use { it.write(bytes) } } catch (e: Exception) {}
                    }
                    // Text is read back from the saved file, and a blank result is replaced by a
                    // label, so extractedText is never blank for PDFs.
                    extractedText = PdfTextExtractor.extractTextFromFile(context, targetPdfFile).ifBlank { 
                        "PDF Document: $fileName"
                    }
                }
                "txt" -> {
                    // The raw decoded text becomes extractedText with no label fallback, so an
                    // empty .txt yields an empty string and a one-page PDF holding only the
                    // header.
                    val text = String(bytes, Charsets.UTF_8)
                    extractedText = text
                    generatePdfFromText(nameWithoutExt.replace('_', ' '), text, targetPdfFile)
                    if (saveFile1.absolutePath != targetPdfFile.absolutePath) {
                        // This copy is read back from the generated PDF, so it must come after
                        // generatePdfFromText.
                        try { FileOutputStream(saveFile1).use { it.write(targetPdfFile.readBytes()) } } catch (e: Exception) {}
                    }
                }
                "docx" -> {
                    // Save original format copy
                    val docxCacheFile = cacheDir.resolve("$targetSlug.docx")
                    FileOutputStream(docxCacheFile).use { it.write(bytes) }
                    
                    // A fresh ByteArrayInputStream over the buffered bytes lets extraction run
                    // without reopening the URI.
                    val text = OfficeDocumentExtractor.extractTextFromDocx(ByteArrayInputStream(bytes))
                    extractedText = text.ifBlank { "Word Document: $fileName" }
                    // The PDF body is extractedText, so a document with no readable text still
                    // renders its label.
                    generatePdfFromText(nameWithoutExt.replace('_', ' '), extractedText, targetPdfFile)
                    if (saveFile1.absolutePath != targetPdfFile.absolutePath) {
                        try { FileOutputStream(saveFile1).use { it.write(targetPdfFile.readBytes()) } } catch (e: Exception) {}
                    }
                }
                "pptx" -> {
                    // Save original pptx format file copy
                    val pptxCacheFile = cacheDir.resolve("$targetSlug.pptx")
                    FileOutputStream(pptxCacheFile).use { it.write(bytes) }
                    
                    // Slide text, or the label when it is blank, goes through the same text-to-PDF
                    // path as .docx.
                    val text = OfficeDocumentExtractor.extractTextFromPptx(ByteArrayInputStream(bytes))
                    extractedText = text.ifBlank { "PowerPoint Presentation: $fileName" }
                    generatePdfFromText(nameWithoutExt.replace('_', ' '), extractedText, targetPdfFile)
                    if (saveFile1.absolutePath != targetPdfFile.absolutePath) {
                        try { FileOutputStream(saveFile1).use { it.write(targetPdfFile.readBytes()) } } catch (e: Exception) {}
                    }
                }
                else -> {
                    return@withContext ConversionResult(
                        success = false,
                        errorMessage = "Unsupported format (.$ext). Only .pdf, .pptx, .docx, and .txt files are supported."
                    )
                }
            }

            // fileSize reports the bytes buffered, which here is never above the cap.
            ConversionResult(
                success = true,
                pdfFile = targetPdfFile,
                extractedText = extractedText,
                originalFileName = fileName,
                fileSize = bytes.size.toLong()
            )
        } catch (e: Exception) {
            // Any exception from reading, writing, extraction or PDF generation ends here, and
            // files already written to cacheDir stay in place.
            Log.e(TAG, "Failed to process document upload", e)
            ConversionResult(
                success = false,
                errorMessage = e.localizedMessage ?: "Failed to process document."
            )
        }
    }

    /**
     * The loop keeps reading while the buffer holds no more than limit bytes, so it ends at end of
     * stream or at most one 8 KB chunk past limit. For 10,485,760, the buffer equals the limit
     * after 1,280 full reads; one more read brings it to 10,493,952 and the loop ends. A result
     * longer than limit therefore marks an oversize file without reading it whole.
     */
    private fun readAtMost(input: InputStream, limit: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (out.size() <= limit) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /**
     * Canonical paths resolve ".." and symlinks. Appending the separator makes a name that
     * resolves outside dir, or a sibling whose path merely starts with the same text, return
     * false; an IOException also returns false.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        return try {
            val base = dir.canonicalFile.path
            file.canonicalFile.path.startsWith(base + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Generates a multi-page text document PDF.
     */
    @Throws(IOException::class)
    fun generatePdfFromText(title: String, bodyText: String, outputFile: File) {
        // The text is laid out in two passes: first greedy word wrapping with bodyPaint
        // measurements, then filling pages top to bottom, with a header on page 1 only and a page
        // number on every page.
        val pdfDocument = PdfDocument()
        
        // A4 size layout (595x842 points) in portrait
        val pageWidth = 595
        val pageHeight = 842
        val margin = 40f
        // 595 - 2 × 40 = 515 points are available to each text line.
        val contentWidth = pageWidth - (margin * 2)
        
        // Paints
        val titlePaint = Paint().apply {
            color = 0xFF182B49.toInt() // Deep Clinical Blue
            textSize = 18f
            isFakeBoldText = true
            isAntiAlias = true
        }
        
        val subtitlePaint = Paint().apply {
            color = 0xFF64748B.toInt() // Slate Gray
            textSize = 10f
            isAntiAlias = true
        }
        
        val bodyPaint = Paint().apply {
            color = 0xFF1E293B.toInt() // Deep Slate
            textSize = 12f
            isAntiAlias = true
        }

        // Split text into wrapped lines
        val wrappedLines = mutableListOf<String>()
        // Each newline starts a paragraph, and blank paragraphs become empty lines that keep the
        // vertical spacing.
        val paragraphs = bodyText.split("\n")
        for (paragraph in paragraphs) {
            if (paragraph.isBlank()) {
                wrappedLines.add("")
                continue
            }
            val words = paragraph.split(" ")
            var currentLine = StringBuilder()
            for (word in words) {
                // Words are added while the joined line measures within 515; a word that is wider
                // on its own still stays whole on its own line. Consecutive spaces produce empty
                // words, which rejoin as extra spaces.
                val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
                val width = bodyPaint.measureText(testLine)
                if (width <= contentWidth) {
                    currentLine = StringBuilder(testLine)
                } else {
                    if (currentLine.isNotEmpty()) {
                        wrappedLines.add(currentLine.toString())
                    }
                    currentLine = StringBuilder(word)
                }
            }
            if (currentLine.isNotEmpty()) {
                wrappedLines.add(currentLine.toString())
            }
        }

        val lineHeight = 18f
        var currentLineIndex = 0
        var pageNumber = 1

        // The pageNumber == 1 term guarantees a first page with the header even when no lines are
        // left.
        while (currentLineIndex < wrappedLines.size || pageNumber == 1) {
            val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
            val page = pdfDocument.startPage(pageInfo)
            val canvas = page.canvas

            // Text baselines start 60 points down. On page 1 the title sits at 60, the subtitle at
            // 84 and the divider at 104, with body text from 128.
            var yPos = margin + 20f
            
            // Draw Header on first page
            if (pageNumber == 1) {
                canvas.drawText(title, margin, yPos, titlePaint)
                yPos += 24f
                canvas.drawText("Workspace Study Material • MBBS Clinical Vault", margin, yPos, subtitlePaint)
                yPos += 20f
                
                // Draw divider line
                val linePaint = Paint().apply {
                    color = 0xFFE2E8F0.toInt() // Light Outline
                    strokeWidth = 1.5f
                }
                canvas.drawLine(margin, yPos, pageWidth - margin, yPos, linePaint)
                yPos += 24f
            }

            // Draw page content lines
            while (currentLineIndex < wrappedLines.size) {
                // A line is drawn only if its bottom stays above 802 (842 - 40). Page 1 therefore
                // fits 37 body lines, with baselines from 128 to 776, and later pages fit 41, from
                // 60 to 780.
                if (yPos + lineHeight >= pageHeight - margin) {
                    break // New page needed
                }
                val line = wrappedLines[currentLineIndex]
                // Empty lines draw nothing but still advance yPos.
                if (line.isNotEmpty()) {
                    canvas.drawText(line, margin, yPos, bodyPaint)
                }
                yPos += lineHeight
                currentLineIndex++
            }

            // Footer
            canvas.drawText(
                "Page $pageNumber",
                pageWidth / 2f - 15f,
                pageHeight - 20f,
                subtitlePaint
            )

            // finishPage must come before the next startPage, since PdfDocument keeps only one
            // page open at a time.
            pdfDocument.finishPage(page)
            pageNumber++
            
            if (currentLineIndex >= wrappedLines.size) {
                // The loop stops once every line is drawn, so no trailing blank page is added.
                break
            }
        }

        // Parent directories are created so that any outputFile path can be written.
        outputFile.parentFile?.mkdirs()
        FileOutputStream(outputFile).use { fos ->
            pdfDocument.writeTo(fos)
        }
        // close releases the document's native resources once it has been written.
        pdfDocument.close()
    }
}
