/*
 * Lists the app's navigation destinations as one sealed hierarchy: screens without input are
 * singleton objects, and screens that need input are data classes carrying their arguments.
 * Because the class is sealed, a `when` over Screen can cover every destination without an else
 * branch. Data-class equality also means two destinations with equal arguments compare equal.
 */
package com.example.ui

sealed class Screen {
    object Dashboard : Screen()
    /**
     * shareMaterialName defaults to null, so WirelessSync() can be created with no argument.
     */
    data class WirelessSync(val shareMaterialName: String? = null) : Screen()
    object CloudSync : Screen()
    object Import : Screen()
    object ExamConfig : Screen()
    data class Quiz(val materialName: String) : Screen()
    data class SubjectFlashcards(val subjectName: String) : Screen()
    data class Cram(val materialName: String) : Screen()
    data class SessionSummary(val materialName: String, val correctCount: Int, val totalAnswered: Int, val totalQuestions: Int) : Screen()
    data class Info(val materialName: String) : Screen()
    data class PdfReader(val subjectName: String, val quizFileName: String, val materialName: String) : Screen()
    object Settings : Screen()
    data class SubjectDetail(val subjectName: String) : Screen()
    data class MaterialTypeView(val subjectName: String, val isPastQuestion: Boolean) : Screen()
    data class StudyMaterialsList(val subjectName: String) : Screen()
    object ClassExamMode : Screen()
    data class ClassExamRunner(val examId: String) : Screen()
    /**
     * initialTab defaults to 0 when the caller names no tab.
     */
    data class RagStudio(val initialTab: Int = 0) : Screen()
    object Analytics : Screen()
    object OsceHub : Screen()
    object Marketplace : Screen()
    data class MarketplacePreview(val workspaceId: String) : Screen()
    object CreatorStudio : Screen()
    data class OsceSession(val caseId: String, val timerMinutes: Int) : Screen()
    data class OsceResult(val caseId: String) : Screen()
    // Workspaces
    object WorkspacesHub : Screen()
    data class WorkspaceStudy(val workspaceId: String) : Screen()
}
