/*
 * Immutable value holding an upload's file name, title, extracted text and subject suggestion;
 * isDetectingSubject defaults to false.
 */
package com.example.ui.coordinator

data class PendingOsceUpload(
    val fileName: String,
    val title: String,
    val suggestedSubject: String,
    val extractedText: String,
    val isDetectingSubject: Boolean = false
)
