package com.example.rag

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.QuizDatabase
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import com.example.stubs.GeminiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RagPipelineEngineTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val gemini = GeminiStandIn()
    private lateinit var db: QuizDatabase
    private lateinit var engine: RagPipelineEngine

    private val questions = listOf(
        "Which drug relieves pulmonary congestion in acute heart failure?" to "Furosemide",
        "Which hormone is raised in primary hypothyroidism?" to "TSH",
        "Which organism causes lobar pneumonia most often?" to "Streptococcus pneumoniae",
    ).mapIndexed { i, (stem, answer) ->
        WorkspaceQuestion(materialName = "Medicine Past 2020", id = i + 1, question = stem, optionA = answer,
            optionB = "Other", correctOption = "A", answer = answer)
    }

    @Before
    fun setUp() = runBlocking {
        gemini.start()
        app.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE).edit()
            .putString("gemini_url", gemini.baseUrl).commit()
        db = Room.inMemoryDatabaseBuilder(app, QuizDatabase::class.java).build()
        engine = RagPipelineEngine(app, db.quizDao(), db.ragDao())
        db.quizDao().insertWorkspaceMaterial(WorkspaceMaterial("Medicine Past 2020", subject = "Medicine", isPastQuestion = true))
        db.quizDao().insertWorkspaceQuestions(questions)
    }

    @After
    fun tearDown() {
        gemini.stop()
    }

    @Test
    fun indexedQuestionsAreFoundByMeaning() = runBlocking {
        engine.ensureWorkspaceQuestionsIndexed(questions, "key")
        assertEquals(3, engine.getVectorIndex().size)

        val hits = engine.findRelatedQuestions(
            RagPipelineEngine.SemanticQuery.Text("thyroid hormone TSH raised"), topK = 10, geminiApiKey = "key",
        )!!
        assertEquals(2, hits.first().workspaceQuestion?.id)
        assertTrue(hits.first().relevanceTier != null)
    }

    @Test
    fun withoutEmbeddingsSearchIsBm25() = runBlocking {
        // No key: nothing is embedded, the related search has no index, the bank search ranks by words.
        assertEquals(0, engine.indexWorkspaceMaterial("Medicine Past 2020", "", questions, apiKey = ""))
        assertEquals(null, engine.findRelatedQuestions(RagPipelineEngine.SemanticQuery.Text("pneumonia"), 10, geminiApiKey = ""))

        val hits = engine.searchSemanticBank("lobar pneumonia organism", geminiApiKey = "", subjectFilter = "medicine")
        assertEquals(listOf(3), hits.map { it.questionId })
        assertTrue(engine.searchSemanticBank("pneumonia", geminiApiKey = "", subjectFilter = "Surgery").isEmpty())
    }

    @Test
    fun generationDraftsQuestionsNumberedAfterTheMaterials() = runBlocking {
        val notes = "Loop diuretics act on the thick ascending limb of the loop of Henle.\n" +
            "Thiazide diuretics act on the distal convoluted tubule of the nephron.\n" +
            "Spironolactone blocks aldosterone receptors in the collecting duct."
        val draft = engine.generateTopicQuizChunk(
            noteText = notes, topicName = "Medicine Past 2020", subject = "Medicine",
            level = MedicalDifficultyLevel.INTERMEDIATE, customPrompt = "", isPastQuestion = false, apiKey = "key",
            chunkIndex = 0, targetQuestionCount = 5, currentQuestionsCount = 3, existingTags = emptyList(),
        )
        assertTrue(draft.questions.isNotEmpty())
        assertEquals(4, draft.questions.first().id)
        assertEquals(1 to 1, draft.processedChunkIndex to draft.totalChunks)
        for (q in draft.questions) {
            assertEquals("Medicine Past 2020", q.materialName)
            val correct = listOf(q.optionA, q.optionB, q.optionC, q.optionD)["ABCD".indexOf(q.correctOption)]
            assertEquals(q.answer, correct)
        }
    }

    @Test
    fun rateLimitIsRetriedOnceThenRaised() = runBlocking {
        gemini.rateLimited = true
        val states = mutableListOf<GenerationProgressState>()
        try {
            engine.generatePost100PercentQuiz("Medicine", "Medicine Past 2020", listOf("heart failure", "diuretics"),
                5, 3, "key") { states += it }
            fail("a 429 must raise")
        } catch (e: GeminiRateLimitException) {
            assertTrue(e.message!!.contains("429"))
        }
        assertTrue(states.any { it is GenerationProgressState.RateLimiting })
    }

    @Test
    fun answeredExamQuestionWithoutAnswerLineIsReportedNotMerged() {
        val result = PreAnsweredExamParser.parse("1. First question?\nA. one\nB. two\nQuestion 2 - Second question?\nA. three\nB. four\nAnswer: B", "Exam")
        assertEquals(listOf("Second question?|three|B"), result.questions.map { "${it.question}|${it.optionA}|${it.correctOption}" })
        assertEquals(1, result.validationErrors.size)
    }

    @Test
    fun pastPapersAreBatchedByWholeQuestions() {
        val paper = (1..45).joinToString("\n") { "$it. Question $it stem?\nA) yes\nB) no" }
        val batches = engine.partitionMaterialIntoBatches(paper, isPast = true)
        assertEquals(3, batches.size)
        assertEquals(listOf("1. ", "21. ", "41. "), batches.map { it.substringBefore("Question") })
    }
}
