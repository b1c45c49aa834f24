package com.example.ui.coordinator

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.QuizDatabase
import com.example.data.QuizRepository
import com.example.stubs.StandIns
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiAssistantCoordinatorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val hosts = StandIns(File(app.filesDir, "catalog")).start(app)
    private val db = Room.inMemoryDatabaseBuilder(app, QuizDatabase::class.java).build()
    private val repository = QuizRepository(db.quizDao())
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // As the view model builds them; the identity's flows settle at construction, as on the main thread.
    private val identity = IdentitySecurityCoordinator(app, CoroutineScope(scope.coroutineContext + Dispatchers.Unconfined), repository)
    private val ai = AiAssistantCoordinator(app, scope, repository, db) { identity }

    @After fun close() { scope.cancel(); hosts.stop() }

    /**
     * Polls for up to 10 seconds, idling the main looper between checks so work posted to the main
     * thread runs, and fails with "timed out" when time runs out.
     */
    private fun until(test: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!test()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Waits until the message list has grown by two entries and loading has ended, then returns
     * the last message's text.
     */
    private fun ask(text: String): String {
        val before = ai.aiMessages.value.size
        ai.askAiQuestion(text)
        until { ai.aiMessages.value.size == before + 2 && !ai.aiIsLoading.value }
        return ai.aiMessages.value.last().text
    }

    @Test fun answersThroughGeminiOrOnDeviceSearch() = runBlocking {
        assertTrue(ask("What causes croup?").contains("Gemini Cloud Key Not Configured"))

        // The key is given with surrounding spaces; the cloud answer below is expected to succeed
        // with it.
        ai.saveCustomApiKey(" my-key ")
        val cloud = ask("Which virus causes most bronchiolitis in infants?")
        // A cloud answer must be non-blank and must not start with the ⚠️ or 📱 marks; 📱 marks the
        // on-device reply checked below.
        assertFalse(cloud, cloud.isBlank() || cloud.startsWith("⚠️") || cloud.startsWith("📱"))

        // Seeding the bundled materials gives the on-device search questions to match; the RSV
        // choice comes from them.
        repository.seedBundledMaterials(app.assets)
        ai.setForceOnDeviceMode(true)
        val local = ask("bronchiolitis")
        assertTrue(local, local.startsWith("📱 **On-Device Local AI Response**") && local.contains("Choice A (Respiratory syncytial virus (RSV))"))
        // A stored key hides the tip about adding one.
        assertFalse(local.contains("Tip:"))
        // "mi" inside a word is no myocardial infarction
        assertFalse(ask("vitamin B12 deficiency").contains("Acute Chest Pain"))

        ai.addWorkspaceQuestionImage("Notes", 1, "file:///x.png")
        // getQuestionImages suspends, so it runs inside runBlocking on each poll until the saved
        // URI is read back.
        until { runBlocking { ai.getQuestionImages("Notes", 1, false) } == listOf("file:///x.png") }
    }

    @Test fun questionsFromAnImageAreSavedUnderTheirOwnMaterial() = runBlocking {
        ai.saveCustomApiKey("my-key")
        var outcome: Pair<Boolean, String>? = null
        // The result arrives through the callback, so outcome stays null until it is called; its
        // message is shown if the assertion fails.
        ai.generateQuestionsFromMultimodalImage(app, byteArrayOf(1, 2, 3), "image/png", "Pediatrics") { ok, message -> outcome = ok to message }
        until { outcome != null }
        assertTrue(outcome!!.second, outcome!!.first)
        // The new material's name includes the subject passed in, and its subject field is checked
        // to match.
        val name = "Multimodal Photo OCR Notes (Pediatrics)"
        assertEquals("Pediatrics", repository.getWorkspaceMaterialDirect(name)!!.subject)
        assertTrue(repository.getWorkspaceQuestionsForMaterial(name).isNotEmpty())
    }

    @Test fun mnemonicIsPaywalledUnpaidThenGeneratedOnceAndCached() = runBlocking {
        repository.seedBundledMaterials(app.assets)
        val question = repository.getQuestionsForMaterialFlow("Pediatrics Starter Quiz").first().first()
        ai.saveCustomApiKey("my-key")
        var result: Pair<String?, String?>? = null
        ai.generateMnemonicAndDdx(question, true) { text, error -> result = text to error }
        until { result != null }
        // Unpaid, the callback gets no text and the license message, and the identity coordinator
        // raises its paywall dialog.
        assertEquals(null to "Active MBBS License required for AI Mnemonic & DDx Generator.", result)
        assertTrue(identity.showPaywallDialog.value)
        // No card may be stored after the refusal.
        assertNull(ai.getQuestionMnemonic(question.materialName, question.id))

        // Paid, set here by the test alone.
        identity.isCloudSyncActivated.value = true
        result = null
        ai.generateMnemonicAndDdx(question, true) { text, error -> result = text to error }
        until { result != null }
        val text = result!!.first!!
        // Paid, the returned text is stored as the card, and that card is marked core.
        assertEquals(text to true, ai.getQuestionMnemonic(question.materialName, question.id)!!.let { it.mnemonicText to it.isCore })

        // The stored card is reused without the service.
        hosts.gemini.rateLimited = true
        result = null
        ai.generateMnemonicAndDdx(question, true) { t, error -> result = t to error }
        until { result != null }
        assertEquals(text to null, result)
    }
}
