package com.example.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.MainActivity
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import com.example.startStandIns
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The study tools, RAG studio, OSCE stations and class exams, used from the app's start as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class StudyScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val standIns = startStandIns()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: QuizViewModel
    // The Firestore and sign-in stand-ins live as long as the process: accounts are new each run.
    private val run = UUID.randomUUID().toString().take(8)

    @Before fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = ViewModelProvider(it, QuizViewModelFactory(it.application))[QuizViewModel::class.java] }
        waitFor(hasText("Pediatrics Starter Quiz"))
    }

    @After fun close() {
        scenario.close()
        FirebaseAuth.getInstance().signOut()
        System.clearProperty("stub.account.email")
        System.clearProperty("stub.account.name")
        standIns.stop()
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    // Waits for what the main looper's queued work brings about (compose's waitUntil runs only what the screens await).
    private fun until(test: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!test()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Menu").performSemanticsAction(SemanticsActions.OnClick)
        click(item)
    }

    @Test fun aiAssistantAnswersThroughGeminiOnceAKeyIsSaved() {
        tap("unified_floating_action_hub_fab")
        tap("hub_action_gemini_ai")
        click("Local AI")
        click("Configure API keys")
        compose.onNodeWithTag("header_ai_key_input").performTextInput("my-key")
        tap("header_ai_key_save_btn")
        waitFor(hasText("Cloud AI"))
        type("Ask a question", "Which virus causes bronchiolitis?")
        click("Send")
        // The stand-in answers with the request's sentences nearest the question: here the tutor's brief.
        waitFor(hasText("You are an expert medical study tutor", substring = true))
    }

    @Test fun calculatorEvaluatesAndReportsABadExpression() {
        tap("unified_floating_action_hub_fab")
        tap("hub_action_calculator")
        type("Expression", "2^3")
        waitFor(hasText("= 8"))
        click("Clear")
        type("Expression", "2π")
        waitFor(hasText("= 6.283185"))
        click("Clear")
        type("Expression", "7÷(3-3)")
        waitFor(hasText("Cannot divide by 0"))
    }

    @Test fun pastQuestionsFoundBySearchArePractisedAsAQuiz() {
        // Paid, set here by the test alone.
        vm.identitySecurityCoordinator.isCloudSyncActivated.value = true
        menu("RAG Studio")
        type("Search past questions", "bronchiolitis")
        compose.onAllNodesWithText("Search").onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("Pediatrics Starter Quiz"))
        click("Practice These")
        waitFor(hasText("Past Exam: Bronchiolitis (1)"))
    }

    // The workspaces hub's scope decides what search reads: the active (core) workspace alone, then every workspace.
    @Test fun pastQuestionSearchReadsTheWorkspacesChosenInTheHub() {
        // Paid, set here by the test alone.
        vm.identitySecurityCoordinator.isCloudSyncActivated.value = true
        runBlocking {
            vm.repository.insertWorkspaceMaterial(WorkspaceMaterial("Stroke Past Questions", subject = "Neurology", isPastQuestion = true))
            vm.repository.insertWorkspaceQuestions(listOf(WorkspaceQuestion("Stroke Past Questions", 1, question = "Bronchiolitis or hypertensive haemorrhage?",
                optionA = "Putamen", optionB = "Pons", correctOption = "A", answer = "Putamen")))
        }
        menu("RAG Studio")
        type("Search past questions", "bronchiolitis")
        val search = { compose.onAllNodesWithText("Search").onLast().performSemanticsAction(SemanticsActions.OnClick) }
        search()
        waitFor(hasText("Pediatrics Starter Quiz"))
        compose.onNodeWithText("Stroke Past Questions").assertDoesNotExist()
        compose.onNodeWithContentDescription("Back").performSemanticsAction(SemanticsActions.OnClick)
        menu("Workspaces")
        click("All workspaces")
        compose.onNodeWithContentDescription("Back").performSemanticsAction(SemanticsActions.OnClick)
        menu("RAG Studio")
        search()
        waitFor(hasText("Stroke Past Questions"))
    }

    @Test fun quizIsGeneratedFromStudyNotes() {
        generateHeartFailureToFullCoverage()
        // The subject typed for it is listed among the subjects at once.
        until { "Medicine" in vm.allSubjects.value }
    }

    private fun generateHeartFailureToFullCoverage() {
        System.setProperty("stub.account.email", "gen-$run@example.com")
        var signedIn = false
        scenario.onActivity { vm.signInWithGoogle(it) { ok, _ -> signedIn = ok } }
        until { signedIn }
        // Paid, set here by the test alone: the account's ledger holds an active subscription.
        val subscription = mapOf("plan" to "MONTHLY", "status" to "ACTIVE", "accessUntil" to System.currentTimeMillis() + 86_400_000)
        FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().currentUser!!.uid)
            .set(mapOf("entitlements" to mapOf("version" to 1, "subscription" to subscription)), SetOptions.merge())
        until { vm.isGoogleWorkspaceEligible.value }
        vm.saveCustomApiKey("my-key")

        menu("RAG Studio")
        click("Generate")
        type("Material title", "Heart Failure")
        compose.onNodeWithText("Subject").performTextReplacement("Medicine")
        type("Study notes", "Heart failure causes pulmonary congestion. Furosemide relieves pulmonary congestion quickly. " +
            "Beta blockers reduce mortality in chronic heart failure. Echocardiography measures the ejection fraction.")
        click("Generate Quiz")
        waitFor(hasText("Generate: Heart Failure"))
        click("Start")
        waitFor(hasText("Full coverage (100%) achieved!", substring = true))
    }

    @Test fun pickedPdfIsAttachedAndAnUnreadableOneIsNot() {
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        scenario.onActivity { File(it.cacheDir, "notes.pdf").writeText("%PDF-1.4") }
        menu("RAG Studio")
        click("Generate")
        for ((name, shown) in listOf("gone.pdf" to "No PDF", "notes.pdf" to "PDF attached")) {
            click("Attach PDF")
            until { var asked = false; scenario.onActivity { asked = shadowOf(it).peekNextStartedActivityForResult() != null }; asked }
            scenario.onActivity { val shadow = shadowOf(it)
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(PickedFiles.uri(name))) }
            waitFor(hasText(shown))
        }
    }

    @Test fun osceStationRunsToItsResult() {
        menu("OSCE")
        compose.onAllNodesWithText("Start").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        type("Ask the patient", "Hello, I am the doctor. When did it start?")
        click("Send")
        waitFor(hasText("Patient", substring = true))
        click("Finish Station")
        waitFor(hasText("OSCE Result"))
        waitFor(hasText("Score:", substring = true))
    }

    // The device's account becomes [who], then signs in from the Class Exams screen.
    private fun signIn(who: String) {
        System.setProperty("stub.account.email", "$who-$run@example.com")
        System.setProperty("stub.account.name", who)
        click("Sign In")
        until { vm.userAuthState.value.user?.email == "$who-$run@example.com" }
    }

    /** Signs the teacher in, creates the class "Ward" and its open exam "Mock" of three questions; returns the join code. */
    private fun teacherSetsAnExam(): String {
        menu("Class Exams")
        signIn("teacher")
        type("Class name", "Ward")
        click("Create Class")
        waitFor(hasText("Join code:", substring = true))
        click("New Exam")
        type("Title", "Mock")
        compose.onNodeWithText("Questions (up to 200)").performTextClearance()
        type("Questions (up to 200)", "3")
        type("Material (optional)", "Pediatrics Starter Quiz")
        click("Create")
        waitFor(hasText("Mock · 3 questions", substring = true))
        return compose.onNodeWithText("Join code:", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].single().text.substringAfter("Join code: ")
    }

    // Two of the three single-answer questions right, whatever their order and their options' order.
    private fun answerTwoOfThree() {
        repeat(3) { i ->
            waitFor(hasText("Question ${i + 1} of 3", substring = true))
            val pick = listOf("Respiratory syncytial virus", "Croup", "18 months").first { compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(pick, substring = true).performSemanticsAction(SemanticsActions.OnClick)
            if (i < 2) click("Next")
        }
        click("Submit Exam")
        waitFor(hasText("Score: 2/3 (66.67%)"))
    }

    @Test fun aStudentJoinsTheTeachersClassByCodeTakesTheExamAndSeesTheScore() {
        val code = teacherSetsAnExam()
        compose.onNodeWithContentDescription("Back").performSemanticsAction(SemanticsActions.OnClick)
        menu("Cloud Sync")
        click("Sign Out")
        until { vm.userAuthState.value.user == null }
        compose.onNodeWithContentDescription("Back").performSemanticsAction(SemanticsActions.OnClick)

        menu("Class Exams")
        signIn("student")
        type("Join code", code)
        click("Join")
        click("Take Exam".also { waitFor(hasText(it)) })
        answerTwoOfThree()
    }

    @Test fun wifiExamHubOnLoopbackGradesASubmission() {
        teacherSetsAnExam()
        click("Host on Wi-Fi")
        waitFor(hasText("Hosting Mock", substring = true))
        // Only the hub can grade now.
        standIns.worker.stop()
        click("Scan for Exam Hubs")
        click("Join Exam".also { waitFor(hasText(it)) })
        answerTwoOfThree()
    }

    @Test fun masteryQuestionsAfterFullCoverageGiveADraftThatSaveDraftStores() {
        generateHeartFailureToFullCoverage()
        // Paid, set here by the test alone.
        vm.identitySecurityCoordinator.isCloudSyncActivated.value = true
        click("Mastery Questions")
        waitFor(hasText("cross-topic mastery questions!", substring = true))
        click("Close")
        waitFor(hasText("questions from", substring = true))
        click("Save Draft to Workspace")
        waitFor(hasText("Saved 'Heart Failure' to My Workspace (Topic Quizzes)", substring = true))
        // The material keeps its notes and its coverage beside the mastery questions
        val material = runBlocking { vm.repository.getWorkspaceMaterialDirect("Heart Failure") }!!
        assertTrue(material.studyText.startsWith("Heart failure causes pulmonary congestion."))
        assertEquals(1 to 1, material.processedChunkIndex to material.totalChunks)
    }
}
