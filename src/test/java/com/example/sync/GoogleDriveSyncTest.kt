package com.example.sync

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.auth.GoogleAuthTokenHolder
import com.example.data.EncryptedFileCache
import com.example.data.Flashcard
import com.example.data.QuizDatabase
import com.example.data.QuizRepository
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import com.example.stubs.DriveStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleDriveSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val drive = DriveStandIn().apply { start() }
    private val dbs = List(2) { Room.inMemoryDatabaseBuilder(context, QuizDatabase::class.java).build() }
    private val devices = dbs.map { GoogleDriveSyncManager(context, QuizRepository(it.quizDao()), EncryptedFileCache(context)) }

    init {
        context.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE).edit().putString("drive_url", drive.baseUrl).commit()
    }

    @After fun stop() {
        drive.stop()
    }

    @Test fun subjectVaultBackedUpOnOneDeviceIsRestoredOnAnother() = runBlocking {
        val (a, b) = devices
        a.repository.insertWorkspaceMaterial(WorkspaceMaterial("Heart Failure", subject = "Cardiology", studyText = "Reduced ejection fraction."))
        a.repository.insertWorkspaceQuestions(listOf(WorkspaceQuestion("Heart Failure", 1, question = "First-line drug?",
            optionA = "ACE inhibitor", optionB = "Digoxin", correctOption = "A", answer = "ACE inhibitor")))
        assertTrue(SubjectVaultDirectSync("Cardiology", a, "tok").execute().getOrThrow())

        assertEquals(1, b.restoreSubjectVaultFromDrive("tok", "Cardiology").getOrThrow())
        val restored = b.repository.getAllWorkspaceMaterials().single()
        assertEquals(listOf("Cardiology", "Reduced ejection fraction.", "UPLOADED"), listOf(restored.subject, restored.studyText, restored.driveSyncStatus))
        assertEquals("First-line drug?", b.repository.getAllWorkspaceQuestions().single().question)
    }

    @Test fun flashcardUploadRefusedMidSyncIsAFailure() = runBlocking {
        val manager = devices[0]
        manager.repository.insertFlashcard(Flashcard(deckName = "Cardiology", frontText = "Loop diuretic?", backText = "Furosemide"))
        assertTrue(manager.syncSubjectFlashcardsDirectly("Cardiology", "tok").isSuccess)
        drive.revoke("tok", afterCalls = 3) // the token expires after the three folder lookups
        assertTrue(manager.syncSubjectFlashcardsDirectly("Cardiology", "tok").isFailure)
    }

    @Test fun refusedIndexUploadIsNotRecordedAsLastBackup() = runBlocking {
        drive.revoke("tok", afterCalls = 2) // the token expires after the vault folder is looked up and created
        devices[0].performSync(driveAccessToken = "tok")
        assertEquals(0L, devices[0].lastSyncTimestamp.value)
    }

    @Test fun pdfRoundTripsAndA401ClearsTheToken() = runBlocking {
        val manager = devices[0]
        val pdf = File(context.cacheDir, "ecg.pdf").apply { writeText("%PDF-1.4 ecg") }
        val copy = File(context.cacheDir, "copy/ecg.pdf")
        assertTrue(manager.uploadWorkspacePdfToDrive("tok", "Cardiology", "ecg.pdf", pdf).isSuccess)
        assertEquals("%PDF-1.4 ecg", manager.downloadWorkspacePdfFromDrive("tok", "Cardiology", "ecg.docx", null, copy).getOrThrow().readText())

        GoogleAuthTokenHolder.googleOAuthToken = "tok"
        drive.revoke("tok", afterCalls = 4) // the token expires after the three folder lookups and the file lookup
        assertTrue(manager.downloadWorkspacePdfFromDrive("tok", "Cardiology", "ecg.pdf", null, copy).isFailure)
        assertNull(GoogleAuthTokenHolder.googleOAuthToken)
    }
}
