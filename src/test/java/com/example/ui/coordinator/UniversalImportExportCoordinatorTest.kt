/*
 * Tests UniversalImportExportCoordinator's batch import, its license refusals and the encrypted
 * vault round trip against an in-memory Room database. Input files are written into the cache
 * directory and handed in as file URIs. Imports report through importState and navigate through
 * the screen lambda, while workspace operations answer through callbacks. All of it runs on the
 * Default dispatcher, so the tests poll with until.
 */
package com.example.ui.coordinator

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.EncryptedFileCache
import com.example.data.QuizDatabase
import com.example.data.QuizRepository
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import com.example.importexport.ImportPreviewResult
import com.example.rag.RagPipelineEngine
import com.example.stubs.StandIns
import com.example.sync.WirelessSyncManager
import com.example.ui.ImportResult
import com.example.ui.Screen
import com.example.workspace.model.UnifiedWorkspace
import com.example.workspace.model.WorkspaceTier
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UniversalImportExportCoordinatorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val hosts = StandIns(File(app.filesDir, "catalog")).start(app)
    private val db = Room.inMemoryDatabaseBuilder(app, QuizDatabase::class.java).build()
    private val repository = QuizRepository(db.quizDao())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var screen: Screen? = null
    // As the view model builds them.
    private val identity = IdentitySecurityCoordinator(app, CoroutineScope(scope.coroutineContext + Dispatchers.Unconfined), repository)
    private val rag = RagPipelineEngine(app, db.quizDao(), db.ragDao())
    /**
     * The PDF lambda maps a subject and file name to study_materials_pdf/subject/file.pdf, the
     * path the PDF check below reads back.
     */
    private val uie = UniversalImportExportCoordinator(app, scope, repository, db, EncryptedFileCache(app), WirelessSyncManager(),
        { identity }, { rag }, { s, f -> File(app.filesDir, "study_materials_pdf/$s/$f.pdf") }, { }, { screen = it }, { })

    @After fun close() { scope.cancel(); hosts.stop() }

    /**
     * Waits up to 10 s for test, idling the main looper every 10 ms so posted work can finish.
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
     * Writes text to a cache file of that name, replacing any earlier content, and returns its
     * file URI.
     */
    private fun file(name: String, text: String) = Uri.fromFile(File(app.cacheDir, name).apply { writeText(text) })

    @Test fun importsQuizJsonFilesAndReportsAMalformedOne() = runBlocking {
        // The bundled quiz JSON holding the four-question starter quiz.
        val quiz = app.assets.open("quizzes/pediatrics.json").bufferedReader().readText()
        // One file gives BatchSuccess(1) and then navigation to the dashboard.
        uie.importMultipleMaterials(listOf(file("peds.json", quiz)), app, "Pediatrics", false)
        until { screen == Screen.Dashboard }
        assertEquals(ImportResult.BatchSuccess(1), uie.importState.value)
        assertEquals(4, repository.getQuestionsForMaterialFlow("Pediatrics Starter Quiz").first().size)

        // The JSON is cut off mid-array, so the import ends in Error and nothing named Broken is
        // saved.
        uie.importMultipleMaterials(listOf(file("bad.json", "{\"material_name\": \"Broken\", \"questions\": [")), app, "Pediatrics", false)
        until { uie.importState.value is ImportResult.Error }
        assertEquals(null, repository.getMaterialByName("Broken"))

        // PDFs whose names differ in punctuation or use other alphabets keep a stored copy each.
        val pdfs = listOf("Renal-1", "Renal1", "Почки", "Сердце")
        // "Renal-1" and "Renal1" differ only in punctuation, and the last two names are Cyrillic.
        // Each material's quizFileName must lead to a distinct file holding its own text.
        uie.importMultipleMaterials(pdfs.map { file("$it.pdf", "%PDF $it") }, app, "Pediatrics", false)
        // importState still holds the earlier Error, so waiting for BatchSuccess(4) waits for this
        // batch.
        until { uie.importState.value == ImportResult.BatchSuccess(4) }
        assertEquals(pdfs.map { "%PDF $it" }, pdfs.map { name ->
            File(app.filesDir, "study_materials_pdf/Pediatrics/${repository.getMaterialByName(name)!!.quizFileName}.pdf").readText() })
    }

    @Test fun workspaceCommitAndExportAreRefusedUnpaid() = runBlocking {
        // Preview of one material with one question.
        val preview = ImportPreviewResult(1, 1, 0, "JSON", listOf(WorkspaceMaterial("Notes")),
            listOf(WorkspaceQuestion(materialName = "Notes", id = 1, question = "Q?", optionA = "a", optionB = "b", correctOption = "A", answer = "a")))
        var commit: String? = null
        // Neither callback reports success. Both receive the license error, the paywall opens and
        // the material is not saved.
        uie.commitWorkspaceImport(preview) { _, error -> commit = error }
        var export: String? = null
        uie.exportWorkspaceData("JSON") { _, error -> export = error }
        until { commit != null && export != null }
        assertEquals("Active MBBS License required to commit workspace imports.", commit)
        assertEquals("Active MBBS License required to export workspace data.", export)
        assertTrue(identity.showPaywallDialog.value)
        assertEquals(null, repository.getWorkspaceMaterialByName("Notes"))
    }

    @Test fun adminBatchJsonGoesIntoTheWorkspaceAndTheVaultRoundTripsIt() = runBlocking {
        // A workspace of the first tier WorkspaceTier lists.
        val workspace = UnifiedWorkspace("ws_1", "Ward notes", "", "me", "Me", tier = WorkspaceTier.values().first())
        // correct_option B selects the second option, so the saved answer is "b".
        uie.importAdminBatchJson(listOf(file("ward_quiz.json", """{"material_name":"Ward Quiz","questions":[{"id":1,"question":"Q1?",
            "options":["a","b","c","d"],"correct_option":"B"}]}""")), app, workspace, "Surgery", true)
        until { screen == Screen.Dashboard }
        val q = repository.getWorkspaceQuestionsForMaterial("Ward Quiz").single()
        assertEquals(listOf("ws_1", "b", "unseen"), listOf(q.workspaceId, q.answer, q.studyStatus))
        // A second question with a sixth option, to check that optionF survives the vault.
        repository.addWorkspaceQuestion(q.copy(id = 2, optionF = "f"))

        val vault = Uri.fromFile(File(app.cacheDir, "backup.vault"))
        var exported: String? = null
        uie.exportEncryptedWorkspaceVault(app, vault) { _, msg -> exported = msg }
        until { exported != null }
        assertEquals("Exported encrypted vault backup (1 materials, 2 questions)!", exported)
        // Empties the workspace tables, so the vault import has to restore everything.
        repository.clearAllWorkspaceData()
        var restored: String? = null
        uie.importEncryptedWorkspaceVault(app, vault) { _, msg -> restored = msg }
        until { restored != null }
        assertEquals("Restored 1 materials and 2 questions from vault!", restored)
        // Both questions come back, with optionF null on the first and "f" on the second.
        assertEquals(listOf("Q1?" to null, "Q1?" to "f"), repository.getWorkspaceQuestionsForMaterial("Ward Quiz").sortedBy { it.id }.map { it.question to it.optionF })
    }
}
