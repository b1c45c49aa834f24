/*
 * Tests OsceSimulationCoordinator through the lambdas it is built with: results go to a real
 * AnalyticsCoordinator, ensured subjects are collected in ensured, and two subject lists and a key
 * are fixed. The Gemini lambda returns " surgery " to the subject-detection prompt and a fixed
 * patient line to anything else. The one test follows an uploaded checklist through subject
 * detection, saving and reading back, then a timed session, a patient reply and the scored
 * evaluation.
 */
package com.example.ui.coordinator

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OsceSimulationCoordinatorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val ensured = mutableListOf<String>()
    /**
     * Empty flows are enough, since only the OSCE pass rate is read from this coordinator.
     */
    private val analytics = AnalyticsCoordinator(app, scope, emptyFlow(), MutableStateFlow(emptyList()))

    // Wired as the view model wires it; the Gemini call is a plain lambda standing in for the AI coordinator's.
    private fun osce() = OsceSimulationCoordinator(app, scope,
        { analytics.recordOsceResult(it) },
        { ensured += it },
        { listOf("Surgery", "Pediatrics") },
        { listOf("Internal Medicine") },
        { "key" },
        { prompt, _ -> if (prompt.startsWith("Based on this clinical station")) " surgery " else "It started this morning, doctor." }
    )

    /**
     * Polls for up to 5 seconds, idling the main looper between checks so posted work runs.
     */
    private fun until(test: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!test()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @After fun close() = scope.cancel()

    @Test fun uploadedChecklistIsClassifiedSavedAndScoresASession() {
        // Items are written as "1.", "2)" and "-"; the title line and the bare "BP" line are not
        // expected among the saved items.
        val text = "Title: Chest pain\n1. Introduce yourself politely\n2) Ask about chest pain onset\n- Review medication allergies\nBP"
        val os = osce()
        os.prepareUploadedOsceChecklist("chest_pain.txt", text)
        until { os.pendingOsceUpload.value?.isDetectingSubject == false }
        // The lambda's " surgery " becomes the listed "Surgery".
        assertEquals("Surgery", os.pendingOsceUpload.value!!.suggestedSubject)
        os.commitUploadedOsceChecklist("Chest pain", "Surgery", text)
        // Saving the case passes its subject to the ensure callback exactly once.
        assertEquals(listOf("Surgery"), ensured)

        // A new coordinator reads the saved case back.
        val again = osce()
        // The saved case is the last one read back by a coordinator built after the save.
        val case = again.allOsceCases.value.last()
        assertEquals(listOf("Introduce yourself politely", "Ask about chest pain onset", "Review medication allergies"), case.checklistItems)

        again.startOsceSession(case.id, 8)
        // An 8-minute session starts at 8 × 60 = 480 seconds.
        assertEquals(480, again.osceTimerSecondsLeft.value)
        var spoken = ""
        again.sendStudentSpeechToPatient("Let me introduce myself politely. When was the onset?") { spoken = it }
        until { spoken.isNotEmpty() }
        assertEquals("It started this morning, doctor.", again.osceMessages.value.last().text)

        // All three words of the first item, one of the second, none of the third: 3 of 6.
        again.finishAndEvaluateOsceSession()
        until { again.osceEvaluationResult.value != null }
        val result = again.osceEvaluationResult.value!!
        assertEquals(listOf(2, 1, 0), result.itemScores.map { it.scoreObtained })
        assertEquals(6, result.maxPossibleScore)
        // 3 of 6 is 50%, passed through the result callback into the analytics pass rate.
        assertEquals(50f, analytics.osceEvaluatedPassRate.value)
        assertTrue(result.overallFeedback.startsWith("Satisfactory"))
    }
}
