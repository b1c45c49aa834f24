/*
 * Turns an uploaded file, referenced by a content Uri, into plain text and splits that text into
 * cleaned checklist lines. extractTextFromUri opens the stream and picks a reader from the
 * file-name extension: DOCX archives go through extractTextFromDocx, PDFs go to PdfTextExtractor,
 * and anything else is read as UTF-8. Any exception during this is printed and turned into an
 * empty string. parseChecklistItemsFromText then works on that text and falls back to a fixed
 * history-taking checklist when no line survives filtering.
 */
package com.example.data

import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking

object OsceParserUtils {

    /**
     * Returns "" when the provider gives no stream or when any step throws.
     */
    fun extractTextFromUri(context: Context, uri: Uri, fileName: String): String {
        try {
            val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
            if (inputStream == null) return ""

            // "Notes.DOCX" gives "docx", while a name without a dot gives "" and goes to the
            // plain-text branch.
            val extension = fileName.substringAfterLast('.', "").lowercase()
            
            if (extension == "docx") {
                return extractTextFromDocx(inputStream)
            } else if (extension == "pdf") {
                // Extract text from PDF via our PdfTextExtractor coroutine
                return runBlocking {
                    // runBlocking holds the calling thread until the suspend extraction finishes.
                    com.example.data.PdfTextExtractor.extractTextFromStream(context, inputStream)
                }
            } else {
                // Read any other file as plain UTF-8 text
                return BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { it.readText() }
            }
        } catch (e: Exception) {
            // Errors are only logged, so callers cannot tell a failure from an empty file.
            e.printStackTrace()
            return ""
        }
    }

    private fun extractTextFromDocx(inputStream: InputStream): String {
        val sb = StringBuilder()
        // Walks the archive entries in order and skips everything except word/document.xml.
        ZipInputStream(inputStream).use { zipInputStream ->
            var entry = zipInputStream.nextEntry
            while (entry != null) {
                if (entry.name == "word/document.xml") {
                    // Read document.xml and extract text values inside <w:t> tags
                    val factory = DocumentBuilderFactory.newInstance()
                    // With namespaces off, tag lookups match the literal prefixed names "w:t" and
                    // "w:p".
                    factory.isNamespaceAware = false
                    // Reject DOCTYPE declarations where the parser supports it, so no external entities are resolved
                    runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                    val builder = factory.newDocumentBuilder()
                    // Parsing from the zip stream reads only the bytes of the current entry.
                    val doc = builder.parse(zipInputStream)
                    
                    val nodes = doc.getElementsByTagName("w:t")
                    for (i in 0 until nodes.length) {
                        // Each text run is followed by one space, and the trailing space is
                        // trimmed at return.
                        sb.append(nodes.item(i).textContent).append(" ")
                    }
                    // No <w:t> text found but paragraphs exist
                    val paragraphs = doc.getElementsByTagName("w:p")
                    // Applies only when paragraphs exist but the runs added no text.
                    if (paragraphs.length > 0 && sb.isEmpty()) {
                        // Fallback to the whole document's text content
                        sb.append(doc.documentElement.textContent)
                    }
                    // Stops after the document part, so no later entries are read.
                    break
                }
                zipInputStream.closeEntry()
                entry = zipInputStream.nextEntry
            }
        }
        // Also returns this placeholder when the archive has no document.xml entry.
        return if (sb.isNotEmpty()) sb.toString().trim() else "Uploaded DOCX content parsed."
    }

    private fun extractTextFromPdf(inputStream: InputStream): String {
        val rawText = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { it.readText() }
        // Extract text segments inside parentheses `( ... )` standard in PDFs
        val regex = Regex("\\((.*?)\\)")
        // The lazy match puts each bracketed segment on its own line, so "(Hi) x (there)" gives
        // "Hi\nthere".
        val matches = regex.findAll(rawText).map { it.groupValues[1] }.joinToString("\n")
        if (matches.isNotBlank()) return matches
        
        // Fallback: keep only printable ASCII characters and line breaks
        return rawText.filter { it.code in 32..126 || it == '\n' || it == '\r' }
    }

    fun parseChecklistItemsFromText(text: String): List<String> {
        // Splitting on both "\n" and "\r" leaves an empty piece for each "\r\n", and the blank
        // filter drops it.
        val lines = text.split("\n", "\r")
            .map { it.trim() }
            .filter { it.isNotBlank() }
        
        val items = mutableListOf<String>()
        for (line in lines) {
            // Remove leading bullet points or list numbers
            var clean = line.removePrefix("-").removePrefix("*").removePrefix("•").trim()
            // "12) Take history" becomes "Take history".
            clean = clean.replace(Regex("^\\d+[\\.\\)]\\s*"), "").trim()
            
            // Keeps lines longer than three characters, so "BP" is dropped, and skips heading
            // lines that begin with "Title:" or "Subject:" in any case.
            if (clean.length > 3 && !clean.startsWith("Title:", ignoreCase = true) && !clean.startsWith("Subject:", ignoreCase = true)) {
                items.add(clean)
            }
        }
        
        // This default means the caller never gets an empty list.
        if (items.isEmpty()) {
            return listOf(
                "Greet patient and introduce self",
                "Confirm patient identity and age",
                "Explore main complaint and onset",
                "Ask about associated symptoms",
                "Inquire past medical history & medications",
                "Inquire relevant family and social history",
                "Summarize history to patient and check understanding"
            )
        }
        return items
    }
}
