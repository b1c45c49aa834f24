/*
 * Runs the Wi-Fi sharing code end to end over loopback under Robolectric. The first test serves
 * one quiz from the sender's repository through the bundle server. It then discovers that server,
 * downloads the bundle and imports it into the receiver. The second test hosts an exam, fetches it
 * as a student would, and submits answers twice and again after locking. The shared
 * WirelessSyncManager is stopped after each test, so the next test can bind the same port.
 */
package com.example.sync

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.classexam.ClassExam
import com.example.classexam.ClassExamSyncEngine
import com.example.data.QuizDatabase
import com.example.data.QuizQuestion
import com.example.data.QuizRepository
import java.net.Socket
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WirelessSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Two separate in-memory databases, so a material reaches the receiver only through download
     * and import, never through shared rows.
     */
    private val dbs = List(2) { Room.inMemoryDatabaseBuilder(context, QuizDatabase::class.java).build() }
    private val sender = QuizRepository(dbs[0].quizDao())
    private val receiver = QuizRepository(dbs[1].quizDao())
    private val wireless = WirelessSyncManager()
    private val hub = "127.0.0.1"

    @After fun stop() {
        wireless.stopServer()
    }

    @Test fun sharedQuizIsFoundOnLoopbackDownloadedAndImported() = runBlocking {
        val name = "Pediatrics Starter Quiz"
        sender.seedBundledMaterials(context.assets)
        wireless.startBundleServer(listOf(BundleItem(name, "Pediatrics", false))) { items -> sender.exportMaterialJson(items.single().materialName) }
        // The server starts asynchronously, so this tries a plain socket connect to the default
        // port every 20 ms until it succeeds, before any discovery runs.
        while (runCatching { Socket(hub, WirelessSyncManager.DEFAULT_PORT).close() }.isFailure) delay(20)

        context.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE).edit().putString("local_ip", hub).commit()
        val found = discoverSenders(WirelessSyncManager.getLocalIpAddress(context)!!).single()
        assertEquals(listOf(name, "Pediatrics", false), listOf(found.quizName, found.subject, found.isExamServer))
        val item = JSONObject(downloadQuiz(found.ip)!!).getJSONArray("materials").getJSONObject(0)
        receiver.importMaterialJson(item.getString("payload"), item.getString("subject"), item.getBoolean("isPastQuestion"))
        assertEquals("Pediatrics", receiver.getMaterialByName(name)?.subject)
    }

    @Test fun examHubGradesOnceAndRefusesWhenLocked() = runBlocking {
        val q = QuizQuestion("Cardio", 1, "recall", "", "Q?", "a", "b", "c", "d", correctOption = "", answer = "", explanation = "")
        val cards = mutableListOf<ClassExamSyncEngine.ScannedScorecard>()
        wireless.startExamHub(HubExamConfig(ClassExam(id = "ex1", title = "Cardio"), listOf(q, q.copy(id = 2)), "AB", emptyMap())) { cards += it }

        assertEquals("ex1", fetchExamInfoFromHub(hub)?.id)
        assertEquals(2, fetchExamQuestionsFromHub(hub, "s1")?.size)
        // "AC" against the key "AB" gets the first answer right and the second wrong: 1 of 2, so
        // 50.0.
        assertEquals(HubSubmitOutcome.Graded(1, 2, 50.0, false), submitExamAnswersToHub("ex1", "s1", "Ada", "AC", 0, 1L, hub))
        // A repeat from the same student id comes back with the first score, not a grading of
        // these matching answers, and with the last field true.
        assertEquals(HubSubmitOutcome.Graded(1, 2, 50.0, true), submitExamAnswersToHub("ex1", "s1", "Ada", "AB", 0, 1L, hub))
        wireless.updateHostedExamStatus(false)
        assertEquals("EXAM_LOCKED", (submitExamAnswersToHub("ex1", "s2", "Bo", "AB", 0, 1L, hub) as HubSubmitOutcome.Rejected).code)
        assertNull(fetchExamQuestionsFromHub(hub, "s2"))
        // Only the first submission reached the callback: neither the repeat nor the locked one
        // added a scorecard.
        assertEquals(listOf("s1" to "AC"), cards.map { it.uid to it.answers })
    }
}
