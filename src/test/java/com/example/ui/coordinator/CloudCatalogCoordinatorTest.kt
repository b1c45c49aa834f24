package com.example.ui.coordinator

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.data.QuizDatabase
import com.example.data.QuizRepository
import com.example.stubs.CatalogStandIn
import com.example.ui.CloudSyncStatus
import com.example.ui.DownloadState
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudCatalogCoordinatorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val root = File(app.cacheDir, "catalog_host").apply { mkdirs() }
    private val host = CatalogStandIn(root).start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val repository = QuizRepository(QuizDatabase.getDatabase(app).quizDao())

    // Built as the view model builds it, after the address setting points at the stand-in.
    private val coordinator by lazy {
        app.getSharedPreferences("cloud_sync_prefs", 0).edit().putString("catalog_url", "${host.baseUrl}/catalog.json").commit()
        // Maps a subject and file name to a PDF under study_materials_pdf; the delete test places
        // the reader's copy at this same path.
        CloudCatalogCoordinator(app, scope, repository) { subject, file -> File(app.filesDir, "study_materials_pdf/$subject/$file.pdf") }
    }

    @After fun stop() { scope.cancel(); host.stop() }

    /**
     * Returns the first value that passes test, failing after 10 seconds.
     */
    private suspend fun <T> Flow<T>.await(test: (T) -> Boolean) = withTimeout(10_000) { first(test) }

    /**
     * Surgery is listed first but has order 2 and Anatomy order 1, so the expected subject order
     * ["Anatomy", "Surgery"] follows the order field. Surgery has one published past_questions
     * package at version 3.
     */
    private fun catalog() = File(root, "catalog.json").writeText("""{"schema_version":1,"generated_at":"now","admin_enabled":true,"subjects":[
        {"id":"surgery","name":"Surgery","order":2,"categories":[{"id":"past_questions","name":"Past","version":3,"file_name":"s.zip",
         "url":"${host.baseUrl}/s.zip","size_bytes":1,"checksum_sha256":"00","released_at":"","published":true}]},
        {"id":"anatomy","name":"Anatomy","order":1,"categories":[]}]}""")

    @Test fun fetchesCatalogueAndRefusesUnpaidDownload() = runBlocking {
        catalog()
        coordinator.fetchCloudCatalog()
        val status = coordinator.cloudSyncStatus.await { it !is CloudSyncStatus.Idle && it !is CloudSyncStatus.Loading }
        assertTrue("$status", status is CloudSyncStatus.Success)
        assertEquals(listOf("Anatomy", "Surgery"), coordinator.coreSubjects.value)
        assertTrue(coordinator.isRemoteAdminEnabled.value)

        // The view model passes the purchase check's answer; unpaid, nothing is fetched or installed.
        val subject = coordinator.cloudCatalog.value!!.subjects.first { it.id == "surgery" }
        // false is the purchase check's answer; the download state is keyed
        // "subjectId:categoryId".
        coordinator.downloadCloudCategory(subject, subject.categories[0], false) { }
        assertEquals(DownloadState.Error("Activation required to download study materials."), coordinator.quizDownloadStates.value["surgery:past_questions"])
        // Version 0 means nothing is installed for the category.
        assertEquals(0, coordinator.getInstalledVersion("surgery", "past_questions"))
        assertFalse(File(app.filesDir, "subjects/surgery").exists())

        // Behind the purchase check, a package that is no zip (an HTML page) is not installed,
        // and the version installed before stays in place
        val installed = File(app.filesDir, "subjects/surgery/past_questions/surgery_2020.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        // Version 2 is recorded as installed, the state that must survive the failed download.
        coordinator.saveInstalledVersion("surgery", "past_questions", 2)
        File(root, "s.zip").writeText("<html>Sign in to this network</html>")
        // This download carries an empty checksum instead of "00", and the purchase check passes.
        coordinator.downloadCloudCategory(subject, subject.categories[0].copy(checksumSha256 = ""), true) { }
        // The earlier activation error is still in the map, so the wait is for a different error,
        // the one from this download.
        coordinator.quizDownloadStates.await { (it["surgery:past_questions"] as? DownloadState.Error)?.message?.startsWith("Activation") == false }
        assertEquals(2, coordinator.getInstalledVersion("surgery", "past_questions"))
        assertTrue(installed.exists())

        // A second coordinator reads the cached catalogue without the network.
        host.stop()
        // The host is stopped, so this coordinator can only read the catalogue cached by the first
        // fetch; its path lambda is never used here.
        val cached = CloudCatalogCoordinator(app, scope, repository) { _, _ -> File("x") }
        cached.loadCachedCloudCatalog()
        assertEquals(listOf("Anatomy", "Surgery"), cached.coreSubjects.value)
    }

    @Test fun studyMaterialsCatalogueIsFetchedPerSubjectAndMissingOneReportsError() = runBlocking {
        File(root, "surgery").mkdirs()
        File(root, "surgery/study_materials_catalog.json").writeText("""{"subject_id":"surgery","materials":[{"slug":"hernia","url":"u"}]}""")
        // "General Surgery" is expected to land under the "surgery" id; Anatomy has no file on the
        // host.
        coordinator.fetchStudyMaterialsCatalog("General Surgery", false)
        coordinator.fetchStudyMaterialsCatalog("Anatomy", false)
        coordinator.studyMaterialCatalogs.await { "surgery" in it }
        coordinator.studyMaterialCatalogErrors.await { "anatomy" in it }
        // Both requests have finished once the loading map is empty.
        coordinator.studyMaterialCatalogLoading.await { it.isEmpty() }
        assertEquals("hernia", coordinator.studyMaterialCatalogs.value["surgery"]!!.materials.single().slug)
        // The missing Anatomy catalogue is reported with the HTTP status.
        assertEquals("HTTP 404 fetching catalog", coordinator.studyMaterialCatalogErrors.value["anatomy"])
        // A subject's folder id keeps letters of any alphabet: an empty one named the folder of all subjects
        assertEquals("хирургия", coordinator.getSubjectId("Хирургия"))
    }

    @Test fun deletingACategoryRemovesItsFilesMaterialsAndVersion() = runBlocking {
        repository.importMaterialJson("""{"material_name":"Surgery 2020","questions":[{"id":1,"type":"recall","question":"Q?",
            "options":["a","b","c","d"],"correct_option":"A","answer":"a","explanation":"e"}]}""", "surgery", true)
        val dir = File(app.filesDir, "subjects/surgery/past_questions").apply { mkdirs() }
        File(dir, "x.json").writeText("{}")
        File(dir, "hernia.pdf").writeText("%PDF")
        // The copy the download made for the reader, which the start-up scan would list again
        val copy = File(app.filesDir, "study_materials_pdf/surgery/hernia.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF") }
        // Version 3 is recorded so its reset to 0 shows the deletion reached the saved versions.
        coordinator.saveInstalledVersion("surgery", "past_questions", 3)

        coordinator.deleteCloudCategory("surgery", "past_questions", "Surgery")
        // Deletion runs in the background, so the loop polls every 50 ms until the version is 0
        // and the folder is gone.
        withTimeout(10_000) { while (coordinator.getInstalledVersion("surgery", "past_questions") != 0 || dir.exists()) kotlinx.coroutines.delay(50) }
        assertEquals(null, repository.getMaterialByName("Surgery 2020"))
        assertFalse(copy.exists())

        // An embeddings package holds no materials: deleting it leaves the subject's quizzes
        repository.importMaterialJson("""{"material_name":"Hernia","questions":[{"id":1,"type":"recall","question":"Q?",
            "options":["a","b","c","d"],"correct_option":"A","answer":"a","explanation":"e"}]}""", "surgery", false)
        // Deleting the embeddings category must reset its version but keep Hernia in the subject.
        coordinator.saveInstalledVersion("surgery", "embeddings", 1)
        coordinator.deleteCloudCategory("surgery", "embeddings", "Surgery")
        withTimeout(10_000) { while (coordinator.getInstalledVersion("surgery", "embeddings") != 0) kotlinx.coroutines.delay(50) }
        assertEquals("Surgery", repository.getMaterialByName("Hernia")!!.subject)
    }

    // Two subjects whose past-question packages share id and version; the padding makes each download last
    @Test fun downloadAllNewInstallsEachSubjectsOwnPackageUnderItsName() = runBlocking {
        val names = mapOf("ent" to "ENT", "anatomy" to "Anatomy")
        val ids = names.keys
        // Each zip holds one question JSON named after its subject, plus 4 MB of seeded random
        // bytes as padding.
        for (id in ids) ZipOutputStream(File(root, "$id.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("$id.json"))
            zip.write("""{"material_name":"$id 2020","questions":[{"id":1,"type":"recall","question":"Q?","options":["a","b"],"correct_option":"A","answer":"a","explanation":""}]}""".toByteArray())
            zip.putNextEntry(ZipEntry("padding.bin"))
            zip.write(ByteArray(4_000_000).also { java.util.Random(1).nextBytes(it) })
        }
        // Both subjects have a past_questions category at version 1 with no checksum, so only the
        // subject id tells the two packages apart.
        File(root, "catalog.json").writeText("""{"schema_version":1,"generated_at":"now","subjects":[""" + ids.joinToString(",") { id ->
            """{"id":"$id","name":"${names[id]}","order":1,"categories":[{"id":"past_questions","name":"Past","version":1,"file_name":"$id.zip",""" +
                """"url":"${host.baseUrl}/$id.zip","size_bytes":1,"checksum_sha256":"","released_at":"","published":true}]}"""
        } + "]}")
        coordinator.fetchCloudCatalog()
        coordinator.cloudSyncStatus.await { it is CloudSyncStatus.Success }

        // The catalogue and a passed purchase check start every new category's download at once.
        coordinator.downloadAllNewCategories(coordinator.cloudCatalog.value!!, true) { }
        coordinator.quizDownloadStates.await { states -> ids.all { states["$it:past_questions"] == DownloadState.Success } }
        // Each subject's folder must hold only its own JSON; a mix-up would leave the other
        // subject's file or none.
        for (id in ids) assertEquals(listOf("$id.json"), File(app.filesDir, "subjects/$id/past_questions").list()!!.filter { it.endsWith(".json") })
        // Filed under the catalogue's subject name, as the subject list and Delete name it
        assertEquals("ENT", repository.getMaterialByName("ent 2020")!!.subject)
    }

    @Test fun catalogueWithoutAdminEnabledLoads() = runBlocking {
        File(root, "catalog.json").writeText("""{"schema_version":1,"generated_at":"now","subjects":[{"id":"anatomy","name":"Anatomy","order":1,"categories":[]}]}""")
        coordinator.fetchCloudCatalog()
        val status = coordinator.cloudSyncStatus.await { it !is CloudSyncStatus.Idle && it !is CloudSyncStatus.Loading }
        assertTrue("$status", status is CloudSyncStatus.Success)
        // Without the field, adminEnabled reads as false.
        assertEquals(false, coordinator.cloudCatalog.value!!.adminEnabled)
    }
}
