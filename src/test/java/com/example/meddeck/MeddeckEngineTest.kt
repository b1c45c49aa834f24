package com.example.meddeck

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.EncryptedFileCache
import com.example.data.QuizDatabase
import com.example.data.QuizRepository
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import com.example.rag.WorkspaceEmbeddingEntity
import com.example.sync.WirelessSyncManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeddeckEngineTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val dbs = List(2) { Room.inMemoryDatabaseBuilder(context, QuizDatabase::class.java).build() }
    private val repositories = dbs.map { QuizRepository(it.quizDao()) }
    private val engines = dbs.indices.map { MeddeckEngine(context, repositories[it], dbs[it].ragDao(), EncryptedFileCache(context)) }


    @Test fun packageIsRefusedUnpaidAndRoundTripsWhenPaid() = runBlocking {
        val (sender, receiver) = engines
        repositories[0].insertWorkspaceMaterial(WorkspaceMaterial("Arrhythmias", subject = "Cardiology", isPastQuestion = true, studyText = "Flutter waves at 300/min"))
        repositories[0].insertWorkspaceQuestions(listOf(WorkspaceQuestion("Arrhythmias", 1, question = "Sawtooth flutter waves?",
            optionA = "Atrial flutter", optionB = "VF", optionF = "Sinus", correctOption = "A", answer = "Atrial flutter")))
        dbs[0].ragDao().insertWorkspaceEmbedding(WorkspaceEmbeddingEntity("e1", "Arrhythmias", 1, 0, "Flutter", "h1", "0.1,0.2"))

        assertThrows(MeddeckPaywallException::class.java) { runBlocking { sender.exportMeddeckPackage(listOf("Arrhythmias"), isPaidInCloud = false) } }
        // Paid is set here, by the test alone: the billing stand-ins always answer unpaid.
        val bytes = sender.exportMeddeckPackage(listOf("Arrhythmias"), isPaidInCloud = true)
        assertThrows(MeddeckPaywallException::class.java) { runBlocking { receiver.importMeddeckPackage(bytes, isPaidInCloud = false) } }
        assertEquals(emptyList<WorkspaceMaterial>(), repositories[1].getAllWorkspaceMaterials())

        val result = receiver.importMeddeckPackage(bytes, isPaidInCloud = true)
        val shared = "Arrhythmias (Shared by ${WirelessSyncManager.getDeviceName()})"
        assertEquals(listOf(1, 1, 1), listOf(result.importedMaterialsCount, result.importedQuestionsCount, result.importedEmbeddingsCount))
        assertEquals(listOf("Cardiology"), result.importedSubjectNames)
        assertEquals(listOf(shared, "Cardiology", "Flutter waves at 300/min"),
            repositories[1].getAllWorkspaceMaterials().single().let { listOf(it.materialName, it.subject, it.studyText) })
        assertEquals(listOf(shared, "Atrial flutter", "Sinus"), repositories[1].getAllWorkspaceQuestions().single().let { listOf(it.materialName, it.optionA, it.optionF) })
        assertEquals(listOf(shared to "0.1,0.2"), dbs[1].ragDao().getAllWorkspaceEmbeddings().map { it.materialName to it.embeddingValues })
    }
}
