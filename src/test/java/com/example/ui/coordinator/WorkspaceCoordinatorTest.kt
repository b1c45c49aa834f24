/*
 * Tests WorkspaceCoordinator against an in-memory Room database and a Firestore collection of
 * marketplace listings. It covers the gates unpaid users meet, custom subject management and the
 * refusals that guard publishing. Each call to coordinator() builds a fresh instance, which lets
 * the subject test check that subjects outlive the coordinator. Sign-in follows the
 * stub.account.email system property, which close clears so it cannot carry into the next test.
 * Navigation is recorded in screens, and results that arrive later are polled with until.
 */
package com.example.ui.coordinator

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.EncryptedFileCache
import com.example.data.Flashcard
import com.example.data.LibrarySource
import com.example.data.QuizDatabase
import com.example.data.QuizRepository
import com.example.rag.RagPipelineEngine
import com.example.stubs.LocalGoogleAccount
import com.example.stubs.StandIns
import com.example.sync.GoogleDriveSyncManager
import com.example.ui.Screen
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkspaceCoordinatorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val hosts = StandIns(File(app.filesDir, "catalog")).start(app)
    private val db = Room.inMemoryDatabaseBuilder(app, QuizDatabase::class.java).build()
    private val repository = QuizRepository(db.quizDao())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val identity = IdentitySecurityCoordinator(app, CoroutineScope(scope.coroutineContext + Dispatchers.Unconfined), repository)
    /**
     * Shared as a state flow with a 5000 ms WhileSubscribed window, so the upstream runs only
     * while something collects it.
     */
    private val materials = repository.getAllUnifiedMaterialsWithStatsFlow(true).stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Every screen the coordinator navigates to, in order.
     */
    private val screens = mutableListOf<Screen>()

    // As the view model builds it.
    private fun coordinator() = WorkspaceCoordinator(app, scope, repository, db.quizDao(), identity,
        GoogleDriveSyncManager(app, repository, EncryptedFileCache(app)), { RagPipelineEngine(app, db.quizDao(), db.ragDao()) },
        { materials }, { "" }, { s, f -> File(app.filesDir, "$s/$f") }, { it.lowercase() }, {}, { screens += it })

    @After fun close() { scope.cancel(); hosts.stop(); System.clearProperty("stub.account.email") }

    private fun until(test: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!test()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test fun unpaidWorkspacesStayBehindSignInPurchaseAndEligibility() {
        // ws_own's author id is derived from this address, so once signed in with it, that listing
        // is the user's own.
        val email = "creator@example.com"
        val listings = FirebaseFirestore.getInstance().collection("marketplace_workspaces")
        // A priced listing by another author; merge keeps any fields the document already has.
        listings.document("ws_neuro").set(mapOf("title" to "Neuro Deck", "authorId" to "someone_else", "tierPrice" to 2500L), SetOptions.merge())
        listings.document("ws_own").set(mapOf("title" to "My Deck", "authorId" to LocalGoogleAccount.uid(email)), SetOptions.merge())
        val wc = coordinator()
        // Waits for three catalog entries, among them the two listings written above.
        until { wc.marketplaceCatalog.value.size == 3 }
        val (neuro, own) = listOf("ws_neuro", "ws_own").map { id -> wc.marketplaceCatalog.value.first { it.id == id } }

        // Signed out, opening a paid deck asks for sign-in first.
        wc.openWorkspace(neuro)
        assertEquals(neuro, wc.showSignInRequiredForPurchaseDialog.value)
        assertFalse(wc.isWorkspacePurchased("core_precious"))
        // A code entered for the core workspace does not unlock it.
        assertFalse(wc.attemptPurchaseOrUnlockWorkspace(wc.coreWorkspaceAdapter.workspace, "ABCD-EF01-2345"))
        wc.openWorkspace(wc.personalWorkspaceAdapter.workspace)
        // Switching to the workspace library without a license opens the restricted dialog and
        // leaves the source on CORE.
        wc.setLibrarySource(LibrarySource.WORKSPACE)
        assertTrue(wc.showWorkspaceRestrictedDialog.value)
        assertEquals(LibrarySource.CORE, wc.selectedLibrarySource.value)

        // Signed in: the purchase dialog, and the creator's own listing counts as owned.
        System.setProperty("stub.account.email", email)
        // The callback is ignored; the wait below shows when sign-in has taken effect.
        identity.signInWithGoogle(app) { _, _ -> }
        until { wc.availableWorkspaces.value.any { it.id == "ws_own" } }
        wc.openWorkspace(neuro)
        assertEquals(neuro, wc.showWorkspacePurchaseDialog.value)
        // Only this open navigates. The earlier ones opened dialogs or nothing, so screens holds a
        // single entry.
        wc.openWorkspace(own)
        assertEquals(listOf<Screen>(Screen.WorkspaceStudy("ws_own")), screens)
        assertEquals(LibrarySource.WORKSPACE, wc.selectedLibrarySource.value)

        // Unpaid, and the deck service holds no ws_neuro: neither the official nor a .meddeck deck is imported.
        val outcomes = listOf(true, false).map { official ->
            var ok: Boolean? = null
            // Launched in scope because the call suspends, once for the official deck and once for
            // the .meddeck path. Each callback reports failure, and no questions are stored.
            scope.launch { wc.unlockAndImportWorkspaceDeck(neuro.id, official) { success, _ -> ok = success } }
            until { ok != null }
            ok
        }
        assertEquals(listOf(false, false), outcomes)
        assertTrue(runBlocking { repository.getAllWorkspaceQuestions() }.isEmpty())
    }

    @Test fun subjectsAreCreatedRenamedAndDeletedWithTheirMaterials() = runBlocking {
        val wc = coordinator()
        var error: String? = null
        // Adding a subject by hand needs sign-in. onError runs before the call returns, since it
        // is read straight away.
        wc.addCustomSubject("Cardiology", {}, onError = { error = it })
        assertEquals("Workspace subjects require Google Sign-In activation.", error)
        assertTrue(wc.showWorkspaceRestrictedDialog.value)

        // Materials created or imported bring their subject in, once whatever its case.
        wc.ensureCustomSubjectExists(" Cardiology ")
        // Names are trimmed and compared without case, so this call and " Cardiology " above leave
        // one subject; with Renal there are two.
        wc.ensureCustomSubjectExists("cardiology")
        wc.ensureCustomSubjectExists("Renal")
        repository.createWorkspaceMaterial("ECG basics", "Cardiology")
        repository.insertFlashcard(Flashcard(deckName = "Cardiology", frontText = "QT drug?", backText = "Amiodarone"))
        // "renal" clashes with the existing "Renal" despite the case, so the rename is refused.
        wc.renameCustomSubject("Cardiology", "renal", {}, onError = { error = it })
        assertEquals("Subject 'renal' already exists in your workspace.", error)

        var done = false
        // The rename carries the material's subject and the flashcard's deck name along with it.
        wc.renameCustomSubject("Cardiology", "Heart", {}, onSuccess = { done = true })
        until { done }
        assertEquals(listOf("Heart", "Renal"), wc.customSubjects.value)
        assertEquals("Heart", repository.getAllWorkspaceMaterials().single().subject)
        assertEquals("Heart", repository.getAllFlashcards().single().deckName)

        done = false
        // The name matches without case, and the subject's material and flashcard are deleted with
        // it.
        wc.deleteCustomSubject("heart", {}) { done = true }
        until { done }
        assertTrue(repository.getAllWorkspaceMaterials().isEmpty())
        assertTrue(repository.getAllFlashcards().isEmpty())
        // A new coordinator reads Renal alone, so the subject list is stored and not only held in
        // memory.
        assertEquals(listOf("Renal"), coordinator().customSubjects.value)
    }

    @Test fun publishingIsRefusedUntilTheListingContractIsMet() {
        val wc = coordinator()
        val ws = wc.personalWorkspaceAdapter.workspace
        val refusals = mutableListOf<String>()
        // Each callback here runs before its call returns, as the assertion follows without
        // waiting.
        wc.publishWorkspaceListing(ws) { ok, message -> if (!ok) refusals += message }
        wc.setCreatorDmcaAccepted(true)
        wc.publishWorkspaceListing(ws) { ok, message -> if (!ok) refusals += message }
        // This listing is flagged three times and still lacks a subscription, yet it is refused
        // for quarantine: that check runs before the subscription check.
        wc.publishWorkspaceListing(ws.copy(flagCount = 3)) { ok, message -> if (!ok) refusals += message }
        // A core workspace cannot be unpublished at all.
        wc.unpublishWorkspaceListing("core_precious") { ok, message -> if (!ok) refusals += message }
        assertEquals(listOf(
            "You must accept the DMCA & Medical Copyright Declaration before listing.",
            "An active Cloud Workspace Subscription is required to publish marketplace decks.",
            "Workspace is currently under quarantine or moderation review.",
            "System core workspaces cannot be unpublished."
        ), refusals)
    }
}
