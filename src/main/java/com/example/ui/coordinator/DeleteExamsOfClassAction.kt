package com.example.ui.coordinator

/**
 * Deletes all class exams under a class ID locally.
 */
internal class DeleteExamsOfClassAction(private val coordinator: ClassExamCoordinator, private val classId: String) {
    suspend operator fun invoke() {
        // Removes every local exam with this class ID, not just one.
        coordinator.database.classExamDao().deleteClassExamsForClass(classId)
    }
}
