package com.example.ui

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.example.data.WorkspaceMaterial
import com.example.startStandIns
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuizViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    // Made as MainActivity makes it.
    private val vm = QuizViewModelFactory(app).create(QuizViewModel::class.java)
    private val name = "Pediatrics Starter Quiz"

    // The view model's coroutines run on the main looper, the database on its own threads.
    private fun <T> StateFlow<T>.await(test: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (test(value)) return value
            Thread.sleep(20)
        }
        fail("still $value"); throw AssertionError()
    }

    @Test fun newInstallSeedsTheBundledQuizAndAQuizRunsToItsSummaryAndBackToDashboard() {
        // Collected as the screens collect them.
        listOf(vm.materials, vm.currentQuestion, vm.activeMaterial).forEach { vm.viewModelScope.launch { it.collect {} } }
        val listed = vm.libraryMaterials.await { list -> list.any { it.materialName == name } }.single { it.materialName == name }
        assertEquals(4, listed.questionCount)
        assertEquals(name, vm.materials.await { it.isNotEmpty() }.single().materialName)

        vm.startQuiz(name)
        assertEquals(Screen.Quiz(name), vm.currentScreen.value)
        val questions = vm.displayedQuestions.await { it.size == 4 }
        vm.selectOption(questions[0], "B")
        vm.nextQuestion()
        vm.currentQuestion.await { it?.id == questions[1].id }
        vm.selectOption(questions[1], "A")
        vm.activeMaterial.await { it?.totalAttempts == 2 }
        vm.nextQuestion(); vm.nextQuestion(); vm.nextQuestion()
        // One right (question 2), two answered, of four.
        assertEquals(Screen.SessionSummary(name, 1, 2, 4), vm.currentScreen.value)

        vm.navigateBack()
        assertEquals(Screen.Dashboard, vm.currentScreen.value)
        assertEquals(null, vm.activeMaterial.await { it == null })
    }

    @Test fun studyNotesOfAWorkspaceMaterialAreSaved() {
        runBlocking { vm.repository.insertWorkspaceMaterial(WorkspaceMaterial("Heart Failure", subject = "Cardiology")) }
        vm.updateStudyMaterialText("Heart Failure", "Loop diuretics relieve congestion.")
        MutableStateFlow(Unit).await { runBlocking { vm.repository.getWorkspaceMaterialByName("Heart Failure") }?.studyText == "Loop diuretics relieve congestion." }
    }

    @Test fun questionsFromAnImageListTheirSubjectAtOnce() {
        val standIns = startStandIns()
        vm.saveCustomApiKey("my-key")
        vm.generateQuestionsFromMultimodalImage(app, byteArrayOf(1, 2, 3), "image/png", "Dermatology") { _, _ -> }
        vm.allSubjects.await { "Dermatology" in it }
        standIns.stop()
    }
}
