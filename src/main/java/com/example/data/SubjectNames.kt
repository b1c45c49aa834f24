/*
 * Normalizes a raw subject string to decide whether it is a known alias, and otherwise title-cases
 * the words while keeping the rest of each word's case. same() compares two subjects through that
 * mapping.
 */
package com.example.data

/**
 * Maps subject name variants such as "O&G", "ObGyn" or
 * "obstetrics_and_gynaecology" to one canonical label, so subjects
 * can be compared without relying on raw strings.
 */
object SubjectNames {
    fun canonical(subject: String): String {
        // Example: " Obstetrics_and-Gynaecology " becomes "obstetrics and gynaecology", which hits
        // the first group.
        val normalized = subject.trim()
            .lowercase()
            .replace("_", " ")
            .replace("-", " ")
            .replace(Regex("\\s+"), " ")
            .trim()

        // The aliases are matched against the normalized lowercase form, so "O & G" with spaces
        // becomes "o & g" and does not match "o&g".
        return when (normalized) {
            "obstetrics gynaecology",
            "obstetrics gynecology",
            "obstetrics and gynaecology",
            "obstetrics and gynecology",
            "obstetrics & gynaecology",
            "obstetrics & gynecology",
            "obgyn",
            "ob/gyn",
            "ong",
            "o and g",
            "o&g" -> "Obstetrics & Gynaecology"
            "surgery", "general surgery" -> "Surgery"
            "pediatrics", "paediatrics" -> "Pediatrics"
            "community medicine", "public health", "preventive medicine" -> "Community Medicine"
            "internal medicine", "general medicine" -> "Internal Medicine"
            else -> subject.trim()
                .split(Regex("[_\\-\\s]+"))
                .filter { it.isNotBlank() }
                .joinToString(" ") { word ->
                    when {
                        // A standalone "and" in any case becomes "&", so the output can differ
                        // from the input's wording.
                        word.equals("and", ignoreCase = true) -> "&"
                        else -> word.replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase() else ch.toString() }
                    }
                }
        }
    }

    /**
     * Null or blank on either side gives false, even when both are blank; otherwise "surgery" and
     * "General Surgery" both map to "Surgery" and match.
     */
    fun same(a: String?, b: String?): Boolean {
        if (a.isNullOrBlank() || b.isNullOrBlank()) return false
        return canonical(a).equals(canonical(b), ignoreCase = true)
    }
}
