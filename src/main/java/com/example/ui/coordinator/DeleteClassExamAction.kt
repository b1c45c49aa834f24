package com.example.ui.coordinator

/**
 * Deletes a class exam from the local database.
 */
internal class DeleteClassExamAction(private val coordinator: ClassExamCoordinator, private val examId: String) {
    suspend operator fun invoke() {
        // Only the local database is touched; no server delete happens here.
        coordinator.database.classExamDao().deleteClassExam(examId)
    }
}
