/*
 * A closed set of three item kinds, allowing exhaustive when checks.
 */
package com.example.workspace.model

sealed class WorkspaceItemType {
    object MCQ : WorkspaceItemType()
    object Flashcard : WorkspaceItemType()
    object ReferenceDocument : WorkspaceItemType()
}
