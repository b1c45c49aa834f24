/*
 * Builds a class exam's question list from local banks. questionPoolSource chooses the core pool
 * from the DAO, the workspace pool from the repository, or both. The pool is then filtered,
 * shuffled and cut to the exam's count. A load failure other than cancellation yields an empty
 * list.
 */
package com.example.ui.coordinator

import android.util.Log
import com.example.classexam.ClassExam
import com.example.data.QuizDao
import com.example.data.QuizQuestion

internal suspend fun ClassExamCoordinator.generateQuestionsFromLocalBanks(exam: ClassExam): List<QuizQuestion> {
        // A zero or negative count still asks for one question.
        val target = exam.totalQuestionsCount.coerceAtLeast(1)
        val dao = database.quizDao()

        val pool = try {
            when (exam.questionPoolSource) {
                // An empty workspace bank falls back to the core bank.
                "WORKSPACE" -> workspacePool(exam).ifEmpty { corePool(exam, dao) }
                "BLENDED" -> corePool(exam, dao) + workspacePool(exam)
                else -> corePool(exam, dao)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of returning an
            // empty pool.
            if (e is kotlinx.coroutines.CancellationException) throw e
            Log.w(TAG, "Question generation failed: ${e.message}")
            emptyList()
        }

        // Returns fewer questions than target when the filtered pool is smaller, and an empty list
        // when it is empty.
        return pool.filter(::isSingleAnswer).shuffled().take(target)
    }

    private suspend fun corePool(exam: ClassExam, dao: QuizDao): List<QuizQuestion> {
        return when {
            exam.coreMaterialName != null -> dao.getQuestionsForMaterial(exam.coreMaterialName)
            exam.targetSubject != null -> {
                val materials = dao.getMaterialsForSubject(exam.targetSubject).map { it.materialName }
                // A subject with no core materials uses the whole core bank rather than an empty
                // pool.
                if (materials.isEmpty()) dao.getAllQuestions()
                else dao.getQuestionsForMaterials(materials)
            }
            else -> dao.getAllQuestions()
        }
    }

    private suspend fun ClassExamCoordinator.workspacePool(exam: ClassExam): List<QuizQuestion> {
        val workspaceQuestions = when {
            exam.workspaceMaterialName != null ->
                repository.getWorkspaceQuestionsForMaterial(exam.workspaceMaterialName)
            // The subject match ignores case, and the names go into a set for the membership check
            // below.
            exam.targetSubject != null -> {
                val materials = repository.getAllWorkspaceMaterials()
                    .filter { it.subject.equals(exam.targetSubject, ignoreCase = true) }
                    .map { it.materialName }
                    .toSet()
                repository.getAllWorkspaceQuestions().filter { it.materialName in materials }
            }
            else -> repository.getAllWorkspaceQuestions()
        }
        return workspaceQuestions.map { it.toQuizQuestion() }
    }
