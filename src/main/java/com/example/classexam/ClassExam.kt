/*
 * Exam definition whose defaults let it be built with no arguments: empty ids, a 30-minute exam of
 * 20 questions from "CORE", open, and createdAt taken from the clock at construction time.
 */
package com.example.classexam

data class ClassExam(
    val id: String = "",
    val classId: String = "",
    val title: String = "",
    val durationMinutes: Int = 30,
    val questionPoolSource: String = "CORE",
    val targetSubject: String? = null,
    val coreMaterialName: String? = null,
    val workspaceMaterialName: String? = null,
    val totalQuestionsCount: Int = 20,
    val isOpen: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
)
