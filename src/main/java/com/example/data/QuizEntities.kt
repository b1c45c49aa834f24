package com.example.data

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Strips a leading option marker, e.g. "(b) Liver" → "Liver" and "C. Heart" → "Heart". With
 * expectedLetter, only that letter is stripped, in either case; without it, A–F or 1–6 are
 * accepted.
 */
fun cleanOptionText(text: String, expectedLetter: String? = null): String {
    val trimmed = text.trim()
    val letterPrefixPattern = if (expectedLetter != null) {
        val up = expectedLetter.uppercase()
        val low = expectedLetter.lowercase()
        "[$up$low]"
    } else {
        "[A-Fa-f1-6]"
    }
    // Without expectedLetter, a bare letter followed only by a space, or a digit followed by
    // another digit, is treated as part of the text rather than as a marker.
    val leadGuard = if (expectedLetter != null) "" else "(?![A-Fa-f]\\s)"
    val tailGuard = if (expectedLetter != null) "" else "(?!\\d)"

    // Regex to match common option marker prefixes followed by optional spaces/dots/parentheses
    val regex = Regex("^$leadGuard(?:\\(?$letterPrefixPattern\\)?|\\[$letterPrefixPattern\\])[.)\\-:\\s/]+$tailGuard", RegexOption.IGNORE_CASE)
    val result = trimmed.replace(regex, "").trim()
    // If stripping leaves nothing, e.g. "A.", the trimmed original is kept so an option never
    // becomes blank.
    return if (result.isNotBlank()) result else trimmed
}

/**
 * Cuts option statements off a multiple_tf stem so only the lead-in remains, ending with ':' or
 * '?'.
 */
fun cleanQuestionStem(stem: String, type: String): String {
    if (type != "multiple_tf") {
        // Other question types are only trimmed
        return stem.trim()
    }

    val trimmed = stem.trim()

    // Pattern 1: Detect custom grouping sentence terminating with colons directly before options
    val groupingSentenceRegex = Regex(
        """(?i)(?:classify each statement as true or false|which of the following (?:are|is) true or false|state whether the following (?:are|is) true or false|indicate whether the following statements are true or false|the following statements are true or false|true or false regarding|with regards? to [^:\n]+|regarding [^:\n]+)[:?\s]+(?=\s*(?:\([A-Da-d1-5]\)?[.)\-\s]|[A-Da-d1-5][.)\-]|\[[A-Da-d1-5]\]))"""
    )
    // Example: "Regarding the liver: A. It is..." → "Regarding the liver:". The lookahead requires
    // an option marker right after, so the cut lands at the end of the lead-in.
    val groupingMatch = groupingSentenceRegex.find(trimmed)
    if (groupingMatch != null) {
        val cleanStem = trimmed.substring(0, groupingMatch.range.last + 1).trim()
        return if (!cleanStem.endsWith(":") && !cleanStem.endsWith("?")) "$cleanStem:" else cleanStem
    }

    // Pattern 2: Regex to find common option markers separated by newlines, colons followed by space,
    // or embedded within dense statement blocks separated by 2+ spaces (and lookbehind on prior punctuation)
    val optionMarkersRegex = Regex(
        """(?:[:\n\r]\s*|\s{2,}|(?<=[.?!:])\s+)(?:\([A-Da-d1-5]\)|\[[A-Da-d1-5]\]|[A-Da-d1-5][.)\-:]\s+)""",
        RegexOption.IGNORE_CASE
    )

    val match = optionMarkersRegex.find(trimmed)
    if (match != null) {
        val matchIndex = match.range.first
        // Markers before index 8 are ignored so a stem opening with a marker is not cut to almost
        // nothing. Example: "The heart\nA. has four chambers" → "The heart:".
        if (matchIndex >= 8) {
            val cleanStem = trimmed.substring(0, matchIndex).trim()
            if (cleanStem.isNotBlank() && cleanStem.length >= 8) {
                return if (!cleanStem.endsWith(":") && !cleanStem.endsWith("?")) "$cleanStem:" else cleanStem
            }
        }
    }

    // Fallback: check if there's any embedded marker at a newline
    val fallbackRegex = Regex("""\r?\n\s*(?:\([A-Da-d1-5]\)|\[[A-Da-d1-5]\]|[A-Da-d1-5][.)\-:])""", RegexOption.IGNORE_CASE)
    // Catches newline markers with no whitespace after them, which pattern 2 misses, e.g. "Kidney
    // facts\nA)true" → "Kidney facts:".
    val fallbackMatch = fallbackRegex.find(trimmed)
    if (fallbackMatch != null && fallbackMatch.range.first >= 8) {
        val clean = trimmed.substring(0, fallbackMatch.range.first).trim()
        if (clean.isNotBlank()) {
            return if (!clean.endsWith(":") && !clean.endsWith("?")) "$clean:" else clean
        }
    }

    // When no marker is found, the trimmed stem is returned without an added colon.
    return trimmed
}
