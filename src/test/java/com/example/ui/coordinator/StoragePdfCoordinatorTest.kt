/*
 * Walks StoragePdfCoordinator through PDF download, LRU eviction, name matching, reader
 * navigation, the start-up scan and cache clearing in one test. The stages run in a single test
 * because each builds on the files the previous one left. Source PDFs are written under host and
 * downloaded into study_materials_pdf. Catalog, workspace and storage refer to each other only
 * through lambdas. Results arrive through callbacks and flows on the Default dispatcher, so the
 * test polls with until.
 */
package com.example.ui.coordinator

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.EncryptedFileCache
import com.example.data.QuizDatabase
import com.example.data.QuizRepository
import com.example.rag.RagPipelineEngine
import com.example.stubs.StandIns
import com.example.sync.GoogleDriveSyncManager
import com.example.ui.Screen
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoragePdfCoordinatorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Root the StandIns hosts are started on; the test writes its source PDFs below it.
     */
    private val host = File(app.filesDir, "catalog")
    private val hosts = StandIns(host).start(app)
    private val db = Room.inMemoryDatabaseBuilder(app, QuizDatabase::class.java).build()
    private val repository = QuizRepository(db.quizDao())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var screen: Screen? = null

    // As the view model builds them.
    private val identity = IdentitySecurityCoordinator(app, CoroutineScope(scope.coroutineContext + Dispatchers.Unconfined), repository)
    private val files = EncryptedFileCache(app)
    private val drive = GoogleDriveSyncManager(app, repository, files)
    private val rag = RagPipelineEngine(app, db.quizDao(), db.ragDao())
    /**
     * The lambdas read storage only when called, because storage is still unassigned while catalog
     * and workspace are built.
     */
    private val catalog: CloudCatalogCoordinator = CloudCatalogCoordinator(app, scope, repository) { s, f -> storage.getLocalPdfFile(s, f) }
    private val workspace: WorkspaceCoordinator = WorkspaceCoordinator(app, scope, repository, db.quizDao(), identity, drive,
        { rag }, { MutableStateFlow(emptyList()) }, { "" }, { s, f -> storage.getLocalPdfFile(s, f) }, { catalog.getSubjectId(it) }, { }, { })
    private val storage: StoragePdfCoordinator = StoragePdfCoordinator(app, scope, repository, files, drive,
        { workspace }, { identity }, { catalog }, { rag }, { "" }, { }, { screen = it })

    @After fun close() { scope.cancel(); hosts.stop() }

    private fun until(test: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!test()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Starts a download, then waits for either the callback's file or an error under the name.
     * Returns null when the download failed.
     */
    private fun download(name: String): File? {
        var got: File? = null
        storage.downloadPdfMaterial(name, "Surgery", name) { got = it }
        until { got != null || storage.pdfDownloadErrors.value.containsKey(name) }
        return got
    }

    @Test fun downloadsCorePdfsKeepsTheNewestWithinTheLimitAndClearsCaches() {
        File(host, "surgery/study_materials").mkdirs()
        // topic_i holds 1000 * i bytes, so the four files are 1000, 2000, 3000 and 4000 bytes.
        for (i in 1..4) File(host, "surgery/study_materials/topic_$i.pdf").writeBytes(ByteArray(1000 * i) { 37 })
        // Asks for a limit of one file, yet three are kept below.
        storage.setLruMaxFiles(1)

        val first = download("topic_1")!!
        assertEquals(File(app.filesDir, "study_materials_pdf/surgery/topic_1.pdf"), first)
        // The 20 ms pauses give each download a distinct time, so topic_1 is clearly the least
        // recently used.
        for (i in 2..4) { Thread.sleep(20); download("topic_$i") }
        // The limit is at least three files: the least recently used one goes.
        until { storage.lruCacheStats.value.fileCount == 3 }
        // With four downloads and room for three, topic_1 is the file evicted.
        assertFalse(first.exists())

        // A 404 gives the error text under the name, no file through the callback and nothing left
        // on disk.
        assertEquals(null, download("missing"))
        assertEquals("Server returned HTTP 404", storage.pdfDownloadErrors.value["missing"])
        assertFalse(storage.getLocalPdfFile("Surgery", "missing").exists())
        // A workspace document is not taken for another whose name holds its name, or is held in it.
        val other = File(app.filesDir, "workspace_study_materials/surgery/croup_management.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF") }
        assertFalse(storage.isPdfDownloaded("Surgery", "Croup") || storage.isPdfDownloaded("Surgery", "Croup Management Notes"))
        other.delete()

        // Opening navigates to the reader with the subject, file name and title.
        storage.openPdfMaterial(app, "Topic 4", "Surgery", "topic_4") { }
        assertEquals(Screen.PdfReader("Surgery", "topic_4", "Topic 4"), screen)

        // The start-up scan lists a PDF that no material names, and only that one
        runBlocking { repository.importReadingOnlyMaterial("ecg atlas", "Surgery", false, "topic_4") }
        // The material imported just above names topic_4 as its file, so the scan must pass over
        // that PDF.
        storage.scanLocalPdfMaterialsIntoDatabase()
        // topic_2 and topic_3 are listed under titles built from their file names; topic_1 was
        // already evicted.
        until { runBlocking { listOf("Topic 2", "Topic 3").all { repository.getMaterialByName(it) != null } } }
        // Lets the scan finish before checking that Topic 4 was never added.
        Thread.sleep(300)
        assertEquals(null, runBlocking { repository.getMaterialByName("Topic 4") })

        var freed = -1L
        storage.clearLocalPdfCache { freed = it }
        var cleared: Boolean? = null
        storage.clearDecryptedTempFiles { cleared = it }
        until { freed >= 0 && cleared != null }
        // The bytes freed are those of topic_2, topic_3 and topic_4: 2000 + 3000 + 4000 = 9000.
        assertEquals(9000L, freed)
        assertEquals(true, cleared)
        assertEquals(0, storage.lruCacheStats.value.fileCount)
    }
}
