package com.example.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuizRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, QuizDatabase::class.java).build()
    private val repository = QuizRepository(db.quizDao())
    private val name = "Pediatrics Starter Quiz"


    private suspend fun library() = repository.getUnifiedMaterialsWithStatsFlow(LibrarySource.CORE).first()

    // The repository's shared flows catch up with a write shortly after it returns.
    private suspend fun <T> Flow<T>.settlesTo(expected: T) =
        assertEquals(expected, withTimeoutOrNull(5000) { first { it == expected } } ?: first())

    @Test fun seedsBundledQuizReadsItBackWithStatsAndHidesIt() = runBlocking {
        repository.seedBundledMaterials(context.assets)

        val item = library().single()
        assertEquals(name, item.materialName)
        assertEquals("Pediatrics", item.subject)
        assertEquals(listOf(4, 0, 0, 2, 1), listOf(item.questionCount, item.answeredCount, item.gotItCount, item.recallCount, item.vignetteCount))
        val tf = repository.getQuestionsForMaterialFlow(name).first().single { it.type == "multiple_tf" }
        assertEquals("TTFT", tf.correctOption)
        val exported = repository.exportMaterialJson(name)
        assertTrue(exported, exported.contains("\"material_name\":\"$name\"") && exported.contains("\"correct_option\":\"TTFT\""))

        // Hiding takes the material out of the core library; the combined list still shows it, flagged.
        repository.hideCoreMaterial(name)
        repository.getUnifiedMaterialsWithStatsFlow(LibrarySource.CORE).map { it.size }.settlesTo(0)
        repository.getAllUnifiedMaterialsWithStatsFlow().map { list -> list.map { it.isHidden } }.settlesTo(listOf(true))
    }

    @Test fun answeringUpdatesLibraryStatsAndReimportKeepsProgress() = runBlocking {
        repository.seedBundledMaterials(context.assets)
        val (first, second) = repository.getQuestionsForMaterialFlow(name).first().sortedBy { it.id }
        repository.updateQuestion(first.copy(studyStatus = "got_it"))
        repository.updateQuestion(second.copy(studyStatus = "missed"))

        val item = library().single()
        assertEquals(2, item.answeredCount)
        assertEquals(1, item.gotItCount)
        repository.globalStats.settlesTo(GlobalStats(1, 4, 2, 1, 1))

        // An unchanged question keeps its progress on re-import; an edited one starts again.
        val json = context.assets.open("quizzes/pediatrics.json").bufferedReader().readText()
        repository.importMaterialJson(json.replace("Influenza B", "Rhinovirus"), "Pediatrics", false)
        repository.globalStats.settlesTo(GlobalStats(1, 4, 3, 1, 0))
    }

    @Test fun answeringAWorkspaceQuestionKeepsItInItsWorkspace() = runBlocking {
        val question = WorkspaceQuestion("Stroke", 1, workspaceId = "ws_stroke", question = "Q?", optionA = "a", optionB = "b", correctOption = "A", answer = "a")
        repository.insertWorkspaceQuestions(listOf(question))
        repository.updateQuestion(question.toQuizQuestion().copy(studyStatus = "got_it", lastSelectedOption = "A"))
        val stored = repository.getWorkspaceQuestionsForMaterial("Stroke").single()
        assertEquals(listOf("ws_stroke", "got_it"), listOf(stored.workspaceId, stored.studyStatus))
    }

    @Test fun refusesMalformedJsonAndInvalidQuestions() = runBlocking {
        val bad = listOf(
            "{ \"material_name\": \"X\", \"questions\": [" to "Invalid JSON syntax",
            """{"material_name":"X","questions":[{"id":1,"type":"multiple_tf","question":"Q","options":["a","b"],"correct_option":"T","answer":"a"}]}""" to "is 'multiple_tf'",
            """{"material_name":"X","questions":[{"id":1,"question":"Q","options":["a","b"],"correct_option":"C","answer":"a"}]}""" to "invalid 'correct_option' 'C'",
            "   " to "Input is empty."
        )
        for ((json, message) in bad) {
            try {
                repository.importMaterialJson(json, "Surgery", false)
                fail("accepted: $json")
            } catch (e: IllegalArgumentException) {
                assertTrue(e.message, e.message!!.contains(message))
            }
        }
        assertTrue(db.quizDao().getAllMaterials().isEmpty())
    }
}
