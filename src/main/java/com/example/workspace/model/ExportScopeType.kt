/*
 * Lists the three export scopes, each paired with its display label.
 */
package com.example.workspace.model

enum class ExportScopeType(val displayName: String) {
    SPECIFIC_FILES("Specific Files (1–3 Files)"),
    SUBJECT_FOLDER("Subject Folder (1 Discipline)"),
    FULL_WORKSPACE("Full Workspace (All Subjects)")
}
