package com.example.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.auth.GoogleAuthTokenHolder
import com.example.data.EncryptedFileCache
import com.example.data.Flashcard
import com.example.data.QuizDatabase
import com.example.data.QuizRepository
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import com.example.startStandIns
import com.example.stubs.LocalGoogleAccount
import com.example.stubs.StandIns
import com.example.sync.BundleItem
import com.example.sync.GoogleDriveSyncManager
import com.example.sync.WirelessSyncManager
import com.example.ui.coordinator.IdentitySecurityCoordinator
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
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

// Tall enough that the screens' lazy lists compose their rows
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class AppScreensTest {
    /**
     * An empty rule: the content is the launched activity's own, and the rule only supplies the
     * waits and node finders.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var standIns: StandIns
    /**
     * Replaced by relaunch, so close always ends whichever activity is current.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val email = "student@example.com"
    // The Firestore and sign-in stand-ins live as long as the process: ledger accounts are new each run.
    private val run = UUID.randomUUID().toString().take(8)

    /**
     * startStandIns runs before the activity is created. Waiting for the bundled quiz's title lets
     * every test start from the seeded dashboard.
     */
    @Before fun launch() {
        standIns = startStandIns()
        // Registers PickedFiles under the authority "picked", so the uris that pick and the share
        // intents hand over resolve through the content resolver.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasText("Pediatrics Starter Quiz"))
    }

    @After fun close() {
        scenario.close()
        standIns.stop()
        // The sign-in stand-in and the token holder live as long as the process.
        FirebaseAuth.getInstance().signOut()
        GoogleAuthTokenHolder.googleOAuthToken = null
        // Cleared so a later test does not inherit the account email an earlier one signed in
        // with.
        System.clearProperty("stub.account.email")
    }

    /**
     * Polls for up to 20 seconds until exactly count nodes match. With count 0 it confirms an
     * absence, and it passes at once if the node never appeared.
     */
    private fun waitFor(matcher: SemanticsMatcher, count: Int = 1) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().size == count }

    // The main looper runs between tries, so the app's coroutines go on meanwhile.
    private fun until(test: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); test() }

    /**
     * onNodeWithText fails when more than one node matches, so substring is turned off for short
     * labels such as "Delete" or "Import" that also occur inside longer ones.
     */
    private fun click(text: String, substring: Boolean = true) =
        compose.onNodeWithText(text, substring = substring).performSemanticsAction(SemanticsActions.OnClick)

    // A page of the dashboard's menu
    private fun open(page: String) {
        compose.onNodeWithContentDescription("Menu").performSemanticsAction(SemanticsActions.OnClick)
        click(page)
    }

    private fun back() = activity { onBackPressedDispatcher.onBackPressed() }

    private fun home() {
        // Presses back until the dashboard's "Menu" button is on screen again.
        while (compose.onAllNodes(hasContentDescription("Menu")).fetchSemanticsNodes().isEmpty()) back()
    }

    private fun <T> activity(block: MainActivity.() -> T): T {
        var result: Result<T>? = null
        // onActivity runs the block before it returns, so result is set by the next line.
        // runCatching carries an exception from the block out to the caller instead of losing it
        // inside the callback.
        scenario.onActivity { result = runCatching { it.block() } }
        return result!!.getOrThrow()
    }

    /**
     * Fetched again on each use. For one activity the provider hands back the instance already
     * stored there, and after relaunch it gives the new activity's instance.
     */
    private val viewModel get() = activity { ViewModelProvider(this, QuizViewModelFactory(application))[QuizViewModel::class.java] }
    /**
     * A fresh repository over the database that getDatabase returns for this context, so rows
     * inserted here are the ones the screens read.
     */
    private val repository get() = activity { QuizRepository(QuizDatabase.getDatabase(this).quizDao()) }

    // The app started again: a new activity and view model over the same data.
    private fun relaunch(intent: Intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)) {
        // The old activity closes first. The database and files stay, so the next screens see the
        // same data.
        scenario.close()
        scenario = ActivityScenario.launch(intent)
    }

    private fun signIn(who: String) {
        System.setProperty("stub.account.email", who)
        val vm = viewModel
        // The callback's results are ignored; the wait below on the auth state decides when
        // sign-in is done.
        activity { vm.signInWithGoogle(this) { _, _ -> } }
        until { vm.userAuthState.value.user?.email == who }
    }

    // The switch or checkbox on the row of [label]
    private fun toggle(label: String) {
        // The label's row is known only by its bounds. The first toggleable whose vertical centre
        // lies between that row's top and bottom is clicked, so a switch centred at y 410 belongs
        // to a label spanning 400 to 440.
        val row = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot
        val index = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom }
        compose.onAllNodes(isToggleable())[index].performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun file(name: String) = activity { File(cacheDir, name) }

    // The user picks [name], a file of the cache folder, in the system picker the screen opened.
    private fun pick(name: String, uri: Uri = PickedFiles.uri(name)) {
        // peek leaves the request in place while waiting for the screen to open its picker. The
        // next block then takes the request and answers it with RESULT_OK and the file's uri, as a
        // user choosing the file would.
        until { activity { shadowOf(this).peekNextStartedActivityForResult() != null } }
        activity {
            val shadow = shadowOf(this)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /**
     * A one-question quiz under the given material name, with option A correct. The four quotes
     * close nothing: they open the second raw string and then the "options" key.
     */
    private fun quizJson(name: String) = """{"material_name":"$name","questions":[{"id":1,"type":"recall","question":"Normal resting heart rate?",""" +
        """"options":["60-100/min","20-40/min"],"correct_option":"A","answer":"60-100/min","explanation":""}]}"""

    @Test fun quizJsonImportIsListedAndABadFileShowsTheError() {
        file("cardio.json").writeText(quizJson("Cardiology Basics"))
        open("Import")
        click("Import Quiz Files")
        pick("cardio.json")
        waitFor(hasText("Cardiology Basics"))

        // An empty material_name with no questions, which the import rejects with the message
        // awaited below.
        file("bad.json").writeText("""{"material_name": "", "questions": []}""")
        open("Import")
        click("Import Quiz Files")
        pick("bad.json")
        waitFor(hasText("Import failed: Validation Error: 'material_name' is empty or missing."))
    }

    @Test fun workspaceCsvExportedAndImportedAgain() = runBlocking {
        // One material, one question and one flashcard, so the export holds one of each.
        repository.insertWorkspaceMaterial(WorkspaceMaterial("Heart Failure", subject = "Cardiology"))
        repository.insertWorkspaceQuestions(listOf(WorkspaceQuestion("Heart Failure", 1, question = "First-line drug?",
            optionA = "ACE inhibitor", optionB = "Digoxin", correctOption = "A", answer = "ACE inhibitor")))
        // A line break inside a field comes back whole
        val card = Flashcard(deckName = "Cardiology", frontText = "Loop diuretic?", backText = "Furosemide\nor bumetanide")
        repository.insertFlashcard(card)
        // Paid, set here by the test alone.
        viewModel.isCloudSyncActivated.value = true
        open("Import")
        click("Export CSV")
        pick("export.csv")
        waitFor(hasText("Saved", substring = true))

        // Gone from this device, then imported from the exported file
        repository.clearAllWorkspaceData()
        repository.deleteFlashcard(card.id)
        click("Import CSV / JSON / Anki")
        pick("export.csv")
        // The flashcards' marker line is the one skipped
        waitFor(hasText("CSV: 2 of 3 valid, 1 skipped"))
        // The preview only validates; nothing is stored until the import is committed.
        click("Commit Import")
        waitFor(hasText("Imported 1 materials, 1 questions and 1 flashcards."))
        assertEquals("Cardiology", repository.getAllWorkspaceMaterials().single().subject)
        // Listed at once, as after a share-sheet import
        assertTrue("Cardiology" in viewModel.allSubjects.value)
        assertEquals("First-line drug?", repository.getWorkspaceQuestionsForMaterial("Heart Failure").single().question)
        // The back text keeps its line break after the round trip through the CSV.
        assertEquals(listOf("Loop diuretic? Furosemide\nor bumetanide Cardiology"), repository.getAllFlashcards().map { "${it.frontText} ${it.backText} ${it.deckName}" })
    }

    @Test fun bundleSharedByASecondDeviceOnLoopbackIsFoundAndImported() {
        // The other device, played by the app's own share server
        val sender = WirelessSyncManager()
        // Answers any download with a one-question quiz, hence "0/1 answered" once connected.
        sender.startBundleServer(listOf(BundleItem("Renal Basics", "Nephrology", false))) { quizJson("Renal Basics") }
        try {
            open("Wi-Fi Sharing")
            click("Scan for Senders")
            waitFor(hasText("Found 1 active sender(s)!"))
            click("Connect")
            waitFor(hasText("Nephrology • 0/1 answered"))
        } finally {
            // Stopped in finally, so the port is free for later tests even when a wait times out.
            sender.stopServer()
        }
    }

    @Test fun subjectBackedUpToDriveIsRestored() {
        listOf("Heart Failure", "ECG Basics").forEach {
            // Two materials of one subject, so deleting one leaves exactly one to back up and
            // later restore.
            runBlocking { repository.insertWorkspaceMaterial(WorkspaceMaterial(it, subject = "Pediatrics", studyText = "$it notes", quizFileName = it.lowercase())) }
        }
        System.setProperty("stub.account.email", email)
        open("Cloud Sync")
        click("Sign in with Google")
        waitFor(hasText("Signed in as $email"))
        // Paid, set here by the test alone.
        viewModel.isCloudSyncActivated.value = true
        back()
        click("Pediatrics", substring = false)
        click("Study Materials")
        // Deleting a document backs the subject's remaining materials up to Drive.
        compose.onNodeWithTag("delete_workspace_doc_ECG Basics").performSemanticsAction(SemanticsActions.OnClick)
        click("Delete", substring = false)
        val drive = GoogleDriveSyncManager(activity { application }, repository, EncryptedFileCache(activity { application }))
        val token = LocalGoogleAccount.accessToken(email)!!
        // Looks up the root folder, then "Pediatrics", then "subject_vault.json". A missing level
        // yields null, and polling goes on until the backup has been written.
        until { drive.findRootFolderId(token)?.let { drive.findFolderInFolder(token, "Pediatrics", it) }?.let { drive.findFileInFolder(token, "subject_vault.json", it) } != null }

        // Gone from this device, then restored from Drive
        runBlocking { repository.clearAllWorkspaceData() }
        home()
        open("Cloud Sync")
        compose.onNodeWithText("Subject to restore").performTextInput("Pediatrics")
        click("Restore", substring = false)
        waitFor(hasText("Restored 1 materials of Pediatrics."))
        // Only "Heart Failure" comes back, since "ECG Basics" was deleted before the backup.
        assertEquals(listOf("Heart Failure notes"), runBlocking { repository.getAllWorkspaceMaterials() }.map { it.studyText })
    }

    @Test fun importedPdfOpensInTheReader() {
        // PDFBox must be initialised with a context before PDDocument can build or save a file.
        activity { PDFBoxResourceLoader.init(this) }
        // Two blank pages, hence "Page 1 of 2" in the reader.
        PDDocument().use { doc -> repeat(2) { doc.addPage(PDPage()) }; doc.save(file("ecg_atlas.pdf")) }
        open("Import")
        // The subject chosen here is the one the imported PDF is then found under.
        click("Subject:")
        click("Pediatrics", substring = false)
        click("Import Quiz Files")
        pick("ecg_atlas.pdf")
        waitFor(hasText("Pediatrics", substring = false))
        click("Pediatrics", substring = false)
        click("Study Materials")
        // The tag carries the material name made from the file name, here "ecg atlas".
        compose.onNodeWithTag("read_workspace_pdf_btn_ecg atlas").performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("Page 1 of 2"))
    }

    @Test fun catalogueStudyMaterialOpensInTheReaderEveryTime() {
        activity { PDFBoxResourceLoader.init(this) }
        // Lays out the catalogue under filesDir/catalog/pediatrics: a one-page PDF beside a JSON
        // listing whose url points at standIns.catalog's server.
        val host = File(activity { filesDir }, "catalog/pediatrics").apply { mkdirs() }
        PDDocument().use { doc -> doc.addPage(PDPage()); doc.save(File(host, "croup_notes.pdf")) }
        File(host, "study_materials_catalog.json").writeText("""{"subject_id":"pediatrics","materials":[{"slug":"croup_notes",""" +
            """"source_filename":"Croup notes","url":"${standIns.catalog.baseUrl}/pediatrics/croup_notes.pdf"}]}""")
        click("Pediatrics", substring = false)
        click("Study Materials")
        // Fetched the first time, then opened from the local copy
        repeat(3) {
            waitFor(hasText("Croup notes"))
            click("Open", substring = false)
            waitFor(hasText("Page 1 of 1"))
            // Goes back to the list each round, so every pass opens the material from the list
            // again.
            back()
        }
    }

    // A Pediatrics flashcard added from the subject's Flashcards page
    private fun addCroupFlashcard() {
        click("Pediatrics", substring = false)
        click("Flashcards")
        click("Add", substring = false)
        compose.onNodeWithText("Front (question)").performTextInput("Croup sign?")
        compose.onNodeWithText("Back (answer)").performTextInput("Steeple sign")
        click("Save", substring = false)
    }

    @Test fun flashcardAddedEditedAndDeleted() {
        addCroupFlashcard()
        waitFor(hasText("Q: Croup sign?"))

        // With a single card on screen, the one "Edit" button and later the one "Delete" button
        // belong to it.
        compose.onNodeWithContentDescription("Edit").performSemanticsAction(SemanticsActions.OnClick)
        // Replaces the whole front text and leaves the back text as it was, which the next
        // assertion checks.
        compose.onNodeWithText("Croup sign?").performTextReplacement("Croup X-ray sign?")
        click("Save", substring = false)
        waitFor(hasText("Q: Croup X-ray sign?"))
        compose.onNodeWithText("A: Steeple sign").assertExists()

        compose.onNodeWithContentDescription("Delete").performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("No flashcards yet."))
    }

    @Test fun marketplaceWorkspacePreviewedThenPaymentAsked() {
        // Builds one question's JSON from an id and a stem; every question built here has option A
        // correct.
        val question = { id: Int, text: String -> """{"id":$id,"question":"$text","optionA":"Putamen","optionB":"Pons","correctOption":"A","answer":"Putamen"}""" }
        // samplePreviewQuestionIds lists only question 1, so the preview shows its stem and never
        // the second question's.
        val listing = """{"title":"Stroke Deck","authorName":"Dr Ade","priceNgn":3500,"samplePreviewQuestionIds":["1"],""" +
            """"quizzes":[{"questions":[${question(1, "Commonest site of hypertensive bleed?")},${question(2, "Paid question")}]}]}"""
        // Publishes the listing through standIns.catalog's marketplace endpoint; the response is
        // closed unread.
        OkHttpClient().newCall(Request.Builder().url("${standIns.catalog.baseUrl}/v1/marketplace/workspaces/ws_stroke/publish")
            .post(listing.toRequestBody("application/json".toMediaType())).build()).execute().close()
        System.setProperty("stub.account.email", email)
        open("Marketplace")
        waitFor(hasText("Stroke Deck"))
        click("Stroke Deck")
        waitFor(hasText("Commonest site of hypertensive bleed?"))
        waitFor(hasText("Paid question"), 0)

        // Made while signed out, the first unlock asks for sign-in before any checkout.
        click("Unlock ₦3500")
        click("Sign In / Switch Account")
        until { viewModel.userAuthState.value.user != null }
        // Once signed in, the same button opens the checkout, and Cancel closes it back to the
        // listing.
        click("Unlock ₦3500")
        waitFor(hasText("Proceed to Checkout (₦3500)"))
        click("Cancel", substring = false)
        waitFor(hasText("Unlock ₦3500"))
    }

    @Test fun analyticsShowTheAnswersGiven() {
        click("Pediatrics Starter Quiz")
        waitFor(hasText("Start Quiz", substring = true))
        click("Start Quiz")
        waitFor(hasText("A. Respiratory syncytial virus", substring = true))
        // Option A of the first question is right and B of the second is wrong, so analytics gets
        // two answers, one of each.
        click("A. Respiratory syncytial virus")
        waitFor(hasText("Correct"))
        click("Next")
        click("B. Epiglottitis")
        waitFor(hasText("Incorrect", substring = true))
        home()
        open("Analytics")
        waitFor(hasText("Today: 2 of 30 questions"))
        waitFor(hasText("2 of 4"))
    }

    @Test fun fileSharedFromAnotherAppIsImportedOnceTheWorkspaceIsPaid() {
        file("ward_notes.txt").writeText("Croup gives a barking cough and stridor.")
        // A share intent as another app would send it, with the text file's content uri as
        // EXTRA_STREAM.
        relaunch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_STREAM, PickedFiles.uri("ward_notes.txt")))
        waitFor(hasText("Import ward_notes.txt"))
        compose.onNode(hasSetTextAction() and hasText("Subject")).performTextReplacement("Pediatrics")
        click("Import", substring = false)
        // Signed out and unpaid, the import is refused with this dialog.
        waitFor(hasText("Workspace Access Required"))
        click("OK", substring = false)

        signIn("share-$run@example.com")
        // Paid, set here by the test alone: the account's ledger holds an active subscription.
        val subscription = mapOf("plan" to "MONTHLY", "status" to "ACTIVE", "accessUntil" to System.currentTimeMillis() + 86_400_000)
        FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().currentUser!!.uid)
            .set(mapOf("entitlements" to mapOf("version" to 1, "subscription" to subscription)), SetOptions.merge())
        // The view model sees the ledger change asynchronously, so Import is pressed again only
        // once eligibility shows.
        until { viewModel.isGoogleWorkspaceEligible.value }
        click("Import", substring = false)
        // The dialog closing means the import went through, and the single material must hold the
        // shared file's sentence.
        waitFor(hasText("Import ward_notes.txt"), 0)
        val material = runBlocking { repository.getAllWorkspaceMaterials() }.single()
        assertEquals("Pediatrics", material.subject)
        assertTrue(material.studyText, material.studyText.contains("barking cough"))
    }

    @Test fun meddeckSharedOverWifiIsRefusedUnpaidAndImportedWhenPaid() {
        runBlocking {
            repository.insertWorkspaceMaterial(WorkspaceMaterial("Arrhythmias", subject = "Cardiology"))
            repository.insertWorkspaceQuestions(listOf(WorkspaceQuestion("Arrhythmias", 1, question = "Sawtooth flutter waves?",
                optionA = "Atrial flutter", optionB = "VF", correctOption = "A", answer = "Atrial flutter")))
        }
        open("Wi-Fi Sharing")
        // Selects the material to share by the checkbox on its row.
        toggle("Arrhythmias")
        click("Share as .meddeck")
        try {
            // This device finds its own package on loopback and receives it.
            click("Scan for Senders")
            waitFor(hasText("Found 1 active sender(s)!"))
            click("Receive as .meddeck")
            waitFor(hasText("Failed to download .meddeck package from peer", substring = true))
            // Paid, set here by the test alone.
            viewModel.isCloudSyncActivated.value = true
            click("Receive as .meddeck")
            waitFor(hasText("Successfully imported 1 materials and 1 questions", substring = true))
        } finally {
            // In finally, so sharing stops even when a wait times out.
            viewModel.stopSharing()
        }
        // A received material is stored under its name plus the sending device's name.
        val shared = "Arrhythmias (Shared by ${WirelessSyncManager.getDeviceName()})"
        assertEquals("Sawtooth flutter waves?", runBlocking { repository.getWorkspaceQuestionsForMaterial(shared) }.single().question)
    }

    @Test fun updateIsRequiredWhileTheServerNoLongerSupportsThisVersion() {
        // A minimum above this build's version makes the app demand an update after relaunch.
        standIns.worker.minSupportedVersionCode = 4
        relaunch()
        waitFor(hasText("Update Required"))
        click("Update", substring = false)
        // The Update button must have started an intent whose data is the default update url.
        assertEquals(Uri.parse(IdentitySecurityCoordinator.DEFAULT_UPDATE_URL), activity { shadowOf(this).nextStartedActivity }.data)

        // This build is version 3.
        standIns.worker.minSupportedVersionCode = 3
        relaunch()
        // Waits until the new launch has cleared the required url before checking that the dialog
        // is absent, so the absence is not seen too early.
        until { viewModel.requiredUpdateUrl.value == null }
        waitFor(hasText("Update Required"), 0)
    }

    private fun askSupport(question: String) {
        compose.onNodeWithText("Your question").performTextInput(question)
        // Clicks the last of the nodes labelled "Send".
        compose.onAllNodesWithText("Send").onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    // The chat's list, over the assistant's, scrolled to the reply once it has come.
    private fun waitForReply(text: String) = compose.waitUntil(20_000) {
        // performScrollToNode throws while no item holds the text. Each failed try is caught and
        // retried until the reply arrives or 20 seconds pass.
        runCatching { compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test fun supportChatAnswersByKeywordWithoutAKeyAndThroughGeminiWithOne() {
        compose.onNodeWithTag("unified_floating_action_hub_fab").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithTag("hub_action_gemini_ai").performSemanticsAction(SemanticsActions.OnClick)
        click("Support", substring = false)
        // With no key saved, this question gets the keyword reply.
        askSupport("How do I contact a human?")
        waitForReply("Contact Human Support")
        // With a saved key, the next question goes through the assistant service.
        viewModel.saveCustomApiKey("my-key")
        askSupport("What does the annual plan cost?")
        // The stand-in answers with the sentences of the support brief nearest the question.
        waitForReply("Annual Plan: ₦15,000 / year")
    }

    @Test fun identitySettingsNameTheStudentAndExplanationsWaitUntilAsked() {
        open("Settings")
        compose.onNodeWithText("Display name").performTextInput("Ada")
        // Matched by its text together with the set-text action, so a plain label reading "Student
        // ID" is not picked.
        compose.onNode(hasSetTextAction() and hasText("Student ID")).performTextInput("MBS/17/001")
        click("Save Identity")
        // "Both" shows the name and the ID together, as the text awaited next confirms.
        click("Both", substring = false)
        waitFor(hasText("Shown as: Ada (MBS/17/001)"))
        toggle("Show explanations after answering")
        back()
        click("Pediatrics Starter Quiz")
        waitFor(hasText("Start Quiz", substring = true))
        click("Start Quiz")
        waitFor(hasText("A. Respiratory syncytial virus", substring = true))
        click("A. Respiratory syncytial virus")
        waitFor(hasText("Correct"))
        // Answered but not yet asked for, the explanation stays hidden until "Show Explanation" is
        // clicked.
        waitFor(hasText("Answer: Respiratory syncytial virus (RSV)"), 0)
        click("Show Explanation")
        waitFor(hasText("Answer: Respiratory syncytial virus (RSV)"))
    }

    @Test fun clearAllDataEmptiesTheQuizLibraryForGood() {
        // A workspace material, which the assertion below shows survives the wipe.
        runBlocking { repository.insertWorkspaceMaterial(WorkspaceMaterial("Heart Failure", subject = "Cardiology")) }
        // A downloaded category: its PDF and its installed version
        val pdf = activity { File(filesDir, "study_materials_pdf/surgery/hernia_notes.pdf") }.apply { parentFile!!.mkdirs(); writeText("%PDF") }
        // Mode 0 is MODE_PRIVATE, and commit writes synchronously before the screens run.
        val versions = activity { getSharedPreferences("installed_quiz_versions", 0) }.apply { edit().putInt("surgery_past_questions", 1).commit() }
        open("Settings")
        click("Clear All Data")
        click("Clear", substring = false)
        back()
        waitFor(hasText("No materials found."))
        assertEquals(listOf("Heart Failure"), runBlocking { repository.getAllWorkspaceMaterials() }.map { it.materialName })
        // Polled rather than checked once, because the files and preferences are cleared
        // asynchronously.
        until { !pdf.exists() && versions.all.isEmpty() }

        // The bundled quiz is seeded once per install, not again after a wipe.
        relaunch()
        // Waiting for the imported quiz proves the library list is drawn, so the starter quiz's
        // absence below means something.
        viewModel.importMaterial(quizJson("Cardiology Basics"), "Cardiology", false)
        waitFor(hasText("Cardiology Basics"))
        waitFor(hasText("Pediatrics Starter Quiz"), 0)
    }

    @Test fun flashcardsSyncedToDriveAfterSignInAreReadBack() {
        addCroupFlashcard()
        click("Sync", substring = false)
        // While signed out, the sync asks for sign-in first.
        waitFor(hasText("Google Drive authorization needed. Please sign in with Google."))
        signIn(email)
        click("Sync", substring = false)
        waitFor(hasText("Flashcards successfully backed up to Google Drive Vault!"))

        val drive = GoogleDriveSyncManager(activity { application }, repository, EncryptedFileCache(activity { application }))
        val token = LocalGoogleAccount.accessToken(email)!!
        // Folds from the root through "Pediatrics" to "flashcards". Each lookup must find its
        // folder or !! throws.
        val folder = listOf("Pediatrics", "flashcards").fold(drive.findRootFolderId(token)!!) { parent, name -> drive.findFolderInFolder(token, name, parent)!! }
        val id = drive.findFileInFolder(token, "flashcards.json", folder)
        // Downloads the file's body from standIns.drive's media endpoint with the same bearer
        // token.
        val json = OkHttpClient().newCall(Request.Builder().url("${standIns.drive.baseUrl}/drive/v3/files/$id?alt=media")
            .header("Authorization", "Bearer $token").build()).execute().use { it.body!!.string() }
        assertEquals("Steeple sign", JSONObject(json).getJSONArray("cards").getJSONObject(0).getString("backText"))
    }

    // Paid, set here by the test alone: [who]'s ledger holds an active subscription.
    private fun subscribe(who: String) {
        signIn(who)
        val subscription = mapOf("plan" to "MONTHLY", "status" to "ACTIVE", "accessUntil" to System.currentTimeMillis() + 86_400_000)
        // Written to the document keyed by the signed-in user's uid, so each run's fresh email
        // gets its own ledger.
        FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().currentUser!!.uid)
            .set(mapOf("entitlements" to mapOf("version" to 1, "subscription" to subscription)), SetOptions.merge())
        until { viewModel.isGoogleWorkspaceEligible.value }
    }

    @Test fun answerKeyUploadedWithTheBoxTickedBecomesAMaterialWithItsQuestions() {
        // Four numbered questions, each with four options and an "Answer:" line keyed A, B, A, A.
        // The assertion below reads these keys back as correctOption.
        file("croup_exam.txt").writeText("1. Commonest cause of croup?\nA. Parainfluenza virus\nB. RSV\nC. Adenovirus\nD. Influenza\nAnswer: A\n\n" +
            "2. Classic X-ray sign of croup?\nA. Thumb sign\nB. Steeple sign\nC. Sail sign\nD. Double bubble\nAnswer: B\n\n" +
            "3. Steroid given for croup?\nA. Dexamethasone\nB. Prednisolone\nC. Hydrocortisone\nD. Budesonide\nAnswer: A\n\n" +
            "4. Usual age of croup?\nA. 6 months to 3 years\nB. Newborn\nC. 10 years\nD. Adult\nAnswer: A")
        subscribe("key-$run@example.com")
        click("Pediatrics", substring = false)
        click("Study Materials")
        // Ticked before the upload; the "Answer:" lines then become the questions' correct
        // options.
        toggle("Answer key")
        click("Upload Document")
        pick("croup_exam.txt")
        waitFor(hasText("4 Questions Generated"))
        val material = runBlocking { repository.getAllWorkspaceMaterials() }.single()
        assertEquals(listOf("A", "B", "A", "A"), runBlocking { repository.getWorkspaceQuestionsForMaterial(material.materialName) }.map { it.correctOption })
        // Its own material: taken from its card with the library on Core, no core preview lock
        compose.onNodeWithTag("take_quiz_workspace_${material.materialName}").performSemanticsAction(SemanticsActions.OnClick)
        // Each round waits for "Next" and clicks it, so three rounds go from question 1 to
        // question 4.
        repeat(3) { click("Next".also { waitFor(hasText(it)) }, substring = false) }
        waitFor(hasText("Usual age of croup?", substring = true))
        waitFor(hasText("Preview:", substring = true), 0)
    }

    @Test fun deletingTheLastQuestionOfAWorkspaceQuizShowsTheOneBefore() = runBlocking {
        subscribe("delete-$run@example.com")
        repository.insertWorkspaceMaterial(WorkspaceMaterial("Heart Failure", subject = "Cardiology"))
        repository.insertWorkspaceQuestions((1..2).map { WorkspaceQuestion("Heart Failure", it, question = "Stem $it?",
            optionA = "Yes", optionB = "No", correctOption = "A", answer = "Yes") })
        click("Workspace", substring = false)
        click("Heart Failure".also { waitFor(hasText(it)) })
        click("Start Quiz".also { waitFor(hasText(it, substring = true)) })
        // Moves to question 2, the last one, before deleting it.
        click("Next".also { waitFor(hasText("Question 1 of 2")) }, substring = false)
        compose.onNodeWithContentDescription("Quiz options").performSemanticsAction(SemanticsActions.OnClick)
        click("Delete Question".also { waitFor(hasText(it)) })
        // The quiz falls back to the question before, and only id 1 is left in the store.
        waitFor(hasText("Stem 1?", substring = true))
        assertEquals(listOf(1), repository.getWorkspaceQuestionsForMaterial("Heart Failure").map { it.id })
    }

    @Test fun deletingADocumentLeavesTheOtherDocumentsPdf() {
        file("croup.txt").writeText("Croup is laryngotracheobronchitis.")
        file("croup_management.txt").writeText("Give dexamethasone for croup.")
        subscribe("docs-$run@example.com")
        click("Pediatrics", substring = false)
        click("Study Materials")
        // Titles come from the file names, as the tags show: "croup_management.txt" becomes "Croup
        // Management".
        for ((name, title) in listOf("croup.txt" to "Croup", "croup_management.txt" to "Croup Management")) {
            click("Upload Document")
            pick(name)
            // Waits for each document's delete tag before the next upload, so the two uploads do
            // not overlap.
            waitFor(hasTestTag("delete_workspace_doc_$title"))
        }
        // The second document's PDF, kept under the subject's folder.
        val other = activity { File(filesDir, "workspace_study_materials/pediatrics/croup_management.pdf") }
        assertTrue(other.exists())
        compose.onNodeWithTag("delete_workspace_doc_Croup").performSemanticsAction(SemanticsActions.OnClick)
        click("Delete", substring = false)
        // Polled because the deletion is asynchronous; the other document's PDF must still exist
        // afterwards.
        until { runBlocking { repository.getWorkspaceMaterialByName("Croup") } == null }
        assertTrue(other.exists())
    }

    @Test fun pickedFolderOfTwoDocumentsBecomesTwoMaterialsOfTheSubject() {
        file("ward").mkdir()
        file("ward/heart_failure.txt").writeText("Furosemide relieves pulmonary congestion.")
        file("ward/croup.txt").writeText("Croup gives a barking cough and stridor.")
        subscribe("folder-$run@example.com")
        click("Pediatrics", substring = false)
        click("Study Materials")
        click("Import Folder")
        // A tree uri for the whole folder rather than a single file's uri.
        pick("ward", PickedFiles.tree("ward"))
        waitFor(hasText("heart_failure.txt"))
        click("Start Import")
        waitFor(hasText("Completed! 2 imported successfully, 0 failed."))
        // Each file becomes a material of the chosen subject, named from its file name.
        assertEquals(listOf("Pediatrics: Croup", "Pediatrics: Heart Failure"),
            runBlocking { repository.getAllWorkspaceMaterials() }.map { "${it.subject}: ${it.materialName}" }.sorted())
    }

    @Test fun fileSharedIntoANewSubjectIsListedInSubjectsAtOnce() {
        file("rash_notes.txt").writeText("Psoriasis gives silvery scaly plaques.")
        relaunch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_STREAM, PickedFiles.uri("rash_notes.txt")))
        // Subscribes after the relaunch, while the share dialog is still open.
        subscribe("subject-$run@example.com")
        compose.onNode(hasSetTextAction() and hasText("Subject")).performTextReplacement("Dermatology")
        click("Import", substring = false)
        waitFor(hasText("Import rash_notes.txt"), 0)
        // The new subject is listed without a relaunch.
        waitFor(hasText("Dermatology", substring = false))
    }

    @Test fun marketplaceDeckClaimedInstallsItsOwnQuestionsInItsWorkspace() {
        val question = { id: Int, text: String -> """{"id":$id,"materialName":"Stroke Basics","question":"$text","optionA":"Putamen","optionB":"Pons","correctOption":"A","answer":"Putamen"}""" }
        // A priceNgn of 0 makes the deck free, hence "Get Free" and a claim instead of a checkout.
        val listing = """{"title":"Stroke Deck","authorName":"Dr Ade","priceNgn":0,"quizzes":[{"material_name":"Stroke Basics","questions":[""" +
            """${question(1, "Commonest site of hypertensive bleed?")},${question(2, "Lacunar infarcts block which vessels?")}]}]}"""
        OkHttpClient().newCall(Request.Builder().url("${standIns.catalog.baseUrl}/v1/marketplace/workspaces/ws_stroke/publish")
            .post(listing.toRequestBody("application/json".toMediaType())).build()).execute().close()
        subscribe("deck-$run@example.com")
        open("Marketplace")
        click("Stroke Deck".also { waitFor(hasText(it)) })
        click("Get Free")
        click("Claim Free Workspace Access")
        waitFor(hasText("Success! Premium .meddeck workspace 'ws_stroke'", substring = true))
        click("Close", substring = false)
        click("Open", substring = false)
        // The installed material carries the author's name in its "Shared by" suffix and is listed
        // under General Medicine with both questions unanswered.
        waitFor(hasText("Stroke Basics (Shared by Dr Ade)"))
        waitFor(hasText("General Medicine • 0/2 answered"))
        // Both questions are stored under the workspace id "ws_stroke".
        assertEquals(listOf("Commonest site of hypertensive bleed?", "Lacunar infarcts block which vessels?"),
            runBlocking { repository.getWorkspaceQuestionsByWorkspace("ws_stroke") }.map { it.question })
        // Deleted while active, it gives way to the core bank without asking to buy the core deck.
        home()
        open("Workspaces")
        click("Delete", substring = false)
        // Deleting the active workspace switches it to "core_precious".
        until { viewModel.activeWorkspaceId.value == "core_precious" }
        waitFor(hasText("Proceed to Checkout", substring = true), 0)
    }
}
