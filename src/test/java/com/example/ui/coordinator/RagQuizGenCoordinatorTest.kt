/*
 * Tests RagQuizGenCoordinator wired to real identity and workspace coordinators over an in-memory
 * Room database, with StandIns hosts running for each test. The tests check that unpaid users are
 * stopped before semantic search and coverage generation, and that in-place generation fills a
 * workspace material's questions and marks it fully covered. They also check that related past
 * questions and search results become a saved quiz. Quizzes the coordinator starts are recorded in
 * started instead of opening a screen. Work runs on scope's Default dispatcher, so the tests poll
 * with until.
 */
package com.example.ui.coordinator

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.EncryptedFileCache
import com.example.data.LibrarySource
import com.example.data.QuizDatabase
import com.example.data.QuizRepository
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import com.example.rag.RagSearchResult
import com.example.stubs.StandIns
import com.example.sync.GoogleDriveSyncManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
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
class RagQuizGenCoordinatorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val hosts = StandIns(File(app.filesDir, "catalog")).start(app)
    private val db = Room.inMemoryDatabaseBuilder(app, QuizDatabase::class.java).build()
    private val repository = QuizRepository(db.quizDao())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Starts empty. Both coordinators read it through lambdas at the time of each call, so
     * changing it mid-test takes effect at once.
     */
    private var apiKey = ""
    /**
     * Each quiz the coordinator starts, as its name and optional question limit.
     */
    private val started = mutableListOf<Pair<String, Int?>>()
    /**
     * Points into a "none" directory that is never created, so no material has a local PDF.
     */
    private val noPdf = { subject: String, file: String -> File(app.filesDir, "none/$subject/$file.pdf") }

    // As the view model builds them; what it hands in from its other coordinators is a lambda here.
    private val identity = IdentitySecurityCoordinator(app, CoroutineScope(scope.coroutineContext + Dispatchers.Unconfined), repository)
    /**
     * lateinit because workspace and rag each need the other. Workspace reaches rag's engine
     * through a lambda, and calling that lambda before init assigns rag would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var rag: RagQuizGenCoordinator
    private val workspace = WorkspaceCoordinator(app, scope, repository, db.quizDao(), identity,
        GoogleDriveSyncManager(app, repository, EncryptedFileCache(app)), { rag.ragEngine }, { MutableStateFlow(emptyList()) },
        { apiKey }, noPdf, { it.lowercase() }, {}, {})

    /**
     * Runs after the property initializers above, so workspace already exists here. The trailing
     * lambda records each quiz the coordinator starts.
     */
    init {
        rag = RagQuizGenCoordinator(app, scope, repository, db, { identity }, { workspace }, { apiKey }, noPdf, {}, {}, {}) { name, limit ->
            started += name to limit
        }
    }

    @After fun close() { scope.cancel(); hosts.stop() }

    /**
     * Polls test every 10 ms for up to 10 s, idling the Robolectric main looper between tries so
     * work posted to it runs. Past the deadline, check throws IllegalStateException with "timed
     * out".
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
     * No API key and no purchase: the search only opens the paywall, naming the feature, and never
     * enters the searching state.
     */
    @Test fun searchAndCoverageGenerationAreGatedUnpaid() {
        rag.setRagQueryText("sepsis management")
        rag.performSemanticSearch()
        // Read without waiting. Identity's scope adds Dispatchers.Unconfined, which starts its
        // coroutines in the calling thread.
        assertTrue(identity.showPaywallDialog.value)
        assertEquals("Smart Clinical Past Question Retrieval", identity.paywallTriggerFeature.value)
        assertFalse(rag.ragIsSearching.value)

        // Generation for a material is stopped by the workspace restriction and leaves no target
        // material.
        rag.launchQuizGenerationForMaterial("Heart Failure", "Medicine", false, "Notes")
        assertTrue(workspace.showWorkspaceRestrictedDialog.value)
        assertNull(rag.targetGenMaterial.value)
    }

    @Test fun inPlaceGenerationSavesTheChunksQuestionsToTheMaterial() = runBlocking {
        val notes = "Heart failure causes pulmonary congestion. Furosemide relieves pulmonary congestion quickly. " +
            "Beta blockers reduce mortality in chronic heart failure. Echocardiography measures the ejection fraction."
        repository.insertWorkspaceMaterial(WorkspaceMaterial("Heart Failure", subject = "Medicine", studyText = notes))
        rag.openQuizGenDialog(repository.getWorkspaceMaterialByName("Heart Failure")!!)
        // With the key still empty, generation stops at once with the key error.
        rag.startInPlaceQuizGeneration()
        assertTrue(rag.genErrorMessage.value!!.startsWith("Gemini API key is required"))

        apiKey = "test-key"
        rag.startInPlaceQuizGeneration()
        // isGenInProgress drops when generation ends, whether or not it succeeded; the null error
        // checked next is what tells success.
        until { !rag.isGenInProgress.value }
        assertNull(rag.genErrorMessage.value)
        val saved = repository.getWorkspaceQuestionsForMaterial("Heart Failure")
        assertTrue(saved.isNotEmpty() && saved.all { it.question.isNotBlank() && it.correctOption.isNotBlank() })
        val material = repository.getWorkspaceMaterialByName("Heart Failure")!!
        // Every chunk was processed: the index equals the chunk count, and the material counts as
        // fully covered.
        assertEquals(material.totalChunks, material.processedChunkIndex)
        assertTrue(material.isFullCoverage)
    }

    @Test fun practisingRelatedPastQuestionsBuildsAQuiz() = runBlocking {
        // Two past questions, and only the first one is about heart failure.
        repository.insertWorkspaceMaterial(WorkspaceMaterial("Medicine Past 2021", subject = "Medicine", isPastQuestion = true))
        repository.insertWorkspaceQuestions(listOf(
            "Which drug relieves pulmonary congestion in acute heart failure?" to "Furosemide",
            "Which hormone is raised in primary hypothyroidism?" to "TSH",
        ).mapIndexed { i, (stem, answer) ->
            WorkspaceQuestion("Medicine Past 2021", i + 1, question = stem, optionA = answer, optionB = "Other", optionF = "None", correctOption = "A", answer = answer)
        })
        val notes = WorkspaceMaterial("Heart Failure", subject = "Medicine", studyText = "Pulmonary congestion.")
        repository.insertWorkspaceMaterial(notes)

        // The sheet's search returns only the Furosemide question.
        rag.openRelatedPastQuestionsSheet(notes, "heart failure congestion")
        until { !rag.isRelatedPastQuestionsLoading.value }
        assertEquals(listOf("Furosemide"), rag.relatedPastQuestionsResults.value.map { it.answer })

        // Builds a quiz from those results and starts it through the callback. It also switches
        // the library to workspace and closes the sheet.
        rag.practiceRelatedPastQuestions()
        until { started.isNotEmpty() }
        val title = started.single().first
        assertTrue(title, title.startsWith("Past Exam: heart failure congestion"))
        val quiz = repository.getWorkspaceQuestionsForMaterial(title)
        // The saved copy is renumbered from 1 and keeps its option F.
        assertEquals(listOf(Triple(1, "Furosemide", "None")), quiz.map { Triple(it.id, it.answer, it.optionF) })
        assertTrue(repository.getWorkspaceMaterialByName(title)!!.isPastQuestion)
        assertEquals(LibrarySource.WORKSPACE, workspace.selectedLibrarySource.value)
        assertNull(rag.relatedPastQuestionsMaterial.value)
    }

    @Test fun launchingFromSearchKeepsTheSixthOption() = runBlocking {
        // The correct answer is the sixth option, F.
        val q = WorkspaceQuestion("Medicine Past 2021", 1, question = "Which sign suggests portal hypertension?",
            optionA = "Pallor", optionB = "Cough", optionC = "Rash", optionD = "Fever", optionE = "Tremor", optionF = "Caput medusae",
            correctOption = "F", answer = "Caput medusae")
        rag.ragQueryText.value = "portal hypertension"
        // A snippet without an answer line takes no letter from its explanation ("Because" is not B).
        val snippet = "Which diuretic acts fastest?\nA) Furosemide\nB) Spironolactone\nExplanation: Because loop diuretics act in minutes."
        // One result carries a full question. The other holds only raw snippet text, which the
        // coordinator has to parse.
        rag.ragSearchResults.value = listOf(RagSearchResult("s", 1, "Medicine Past 2021", workspaceQuestion = q), RagSearchResult(snippet, 2, "Medicine Past 2021"))
        rag.launchQuizFromRagSearchResults()
        until { started.isNotEmpty() }
        val saved = repository.getWorkspaceQuestionsForMaterial(started.single().first).associateBy { it.question }
        // Both option F and its letter survive the launch.
        assertEquals("F" to "Caput medusae", saved.getValue(q.question).let { it.correctOption to it.optionF })
        // The parsed snippet has no answer line, so its correct option stays empty.
        assertEquals("", saved.getValue("Which diuretic acts fastest?").correctOption)
    }
}
