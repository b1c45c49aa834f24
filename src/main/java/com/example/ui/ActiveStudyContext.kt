/*
 * Immutable pairing of a study title and prompt, compared by value.
 */
package com.example.ui

data class ActiveStudyContext(val title: String, val prompt: String)
