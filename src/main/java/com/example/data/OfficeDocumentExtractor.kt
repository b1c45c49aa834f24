/*
 * Pulls plain text out of Word and PowerPoint files by reading them as ZIP archives and passing
 * each relevant XML part to one shared pull-parser routine. The DOCX path parses only the main
 * document part, while the PPTX path parses every slide part, orders the results by slide number
 * and puts a header before each slide. Failures are logged rather than thrown, and whatever text
 * was gathered is returned.
 */
package com.example.data

import android.util.Log
import android.util.Xml
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

object OfficeDocumentExtractor {

    private const val TAG = "OfficeDocumentExtractor"

    /**
     * Stops at the first entry named word/document.xml and parses it straight from the ZIP stream,
     * which signals end of data at the end of that entry. If no such entry exists, the result is
     * empty.
     */
    fun extractTextFromDocx(inputStream: InputStream): String {
        val resultText = StringBuilder()
        try {
            ZipInputStream(inputStream).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    if (entry.name == "word/document.xml") {
                        val extracted = parseOpenXmlText(zis, "p", "t")
                        resultText.append(extracted)
                        break
                    }
                    entry = zis.nextEntry
                }
            }
        } catch (e: Exception) {
            // Append only runs after parsing returns, so any failure leaves the builder empty and
            // an empty string is returned.
            Log.e(TAG, "Error extracting DOCX text", e)
        }
        return resultText.toString().trim()
    }

    fun extractTextFromPptx(inputStream: InputStream): String {
        val resultTextBySlide = sortedMapOf<Int, String>()
        try {
            ZipInputStream(inputStream).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    val name = entry.name
                    if (name.startsWith("ppt/slides/slide") && name.endsWith(".xml")) {
                        // For ppt/slides/slide12.xml this gives key 12. Keying on the integer puts
                        // slide 10 after slide 2.
                        val slideNumStr = name.substringAfter("ppt/slides/slide").substringBefore(".xml")
                        // Slides without a numeric suffix are sorted last
                        val slideNum = slideNumStr.toIntOrNull() ?: 9999
                        // The entry is copied and parsed from the copy, leaving zis in place for
                        // the next nextEntry call.
                        val bytes = zis.readBytes()
                        val extracted = parseOpenXmlText(java.io.ByteArrayInputStream(bytes), "p", "t")
                        // Blank slides get no header. A later slide with the same key replaces the
                        // earlier one.
                        if (extracted.isNotBlank()) {
                            resultTextBySlide[slideNum] = extracted
                        }
                    }
                    entry = zis.nextEntry
                }
            }
        } catch (e: Exception) {
            // Slides parsed before the error stay in the map and are still returned.
            Log.e(TAG, "Error extracting PPTX text", e)
        }

        // Produces one block per slide in ascending order, such as "--- Slide 2 ---\nText\n\n".
        // The final trim removes the trailing blank lines.
        val sb = StringBuilder()
        for ((slideNum, text) in resultTextBySlide) {
            sb.append("--- Slide $slideNum ---\n")
            sb.append(text.trim())
            sb.append("\n\n")
        }
        return sb.toString().trim()
    }

    /**
     * Keeps only the text inside text elements and appends a newline at each paragraph end. Names
     * match bare or with any prefix, such as w:t. For example,
     * <w:p><w:t>Hel</w:t><w:t>lo</w:t></w:p> gives "Hello\n".
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseOpenXmlText(inputStream: InputStream, paragraphTag: String, textTag: String): String {
        val sb = StringBuilder()
        val parser = Xml.newPullParser()
        parser.setInput(inputStream, "UTF-8")
        var eventType = parser.eventType
        var inTextTag = false

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    val name = parser.name
                    if (name == textTag || name.endsWith(":$textTag")) {
                        inTextTag = true
                    }
                }
                XmlPullParser.TEXT -> {
                    if (inTextTag) {
                        val text = parser.text
                        if (!text.isNullOrEmpty()) {
                            sb.append(text)
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    val name = parser.name
                    if (name == textTag || name.endsWith(":$textTag")) {
                        inTextTag = false
                    } else if (name == paragraphTag || name.endsWith(":$paragraphTag")) {
                        sb.append("\n")
                    }
                }
            }
            eventType = parser.next()
        }
        return sb.toString()
    }
}
