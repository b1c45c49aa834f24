package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class QuizRepository(private val quizDao: QuizDao) {

    private val moshi: Moshi = Moshi.Builder().build()
    private val materialAdapter: JsonAdapter<MaterialJson> = moshi.adapter(MaterialJson::class.java)

    // Exports a material (falling back to the workspace copy) with all its questions as JSON.
    suspend fun exportMaterialJson(materialName: String): String = withContext(Dispatchers.IO) {
        // Throws IllegalArgumentException when neither table has the name.
        val mat = quizDao.getMaterialByName(materialName) ?: quizDao.getWorkspaceMaterialByName(materialName)?.let {
            QuizMaterial(
                materialName = it.materialName,
                subject = it.subject,
                isPastQuestion = it.isPastQuestion,
                coverageSectionsJson = it.coverageSectionsJson,
                skipped = it.skipped,
                isPriority = it.isPriority,
                lastPassAccuracy = it.lastPassAccuracy,
                lastStudiedDate = it.lastStudiedDate,
                totalAttempts = it.totalAttempts,
                correctAttempts = it.correctAttempts,
                studyText = it.studyText,
                quizFileName = it.quizFileName,
                pdfLastOpened = it.pdfLastOpened
            )
        } ?: throw IllegalArgumentException("Material not found: $materialName")

        // Falls back to workspace questions only when the main table has none for this name,
        // independently of which table supplied the material, so the two can come from different
        // tables.
        val questions = quizDao.getQuestionsForMaterial(materialName).ifEmpty {
            quizDao.getWorkspaceQuestionsForMaterial(materialName).map { it.toQuizQuestion() }
        }

        // A null or malformed coverage string exports as an empty list instead of failing the
        // whole export.
        val coverageSections = try {
            val type = Types.newParameterizedType(List::class.java, String::class.java)
            val adapter = moshi.adapter<List<String>>(type)
            adapter.fromJson(mat.coverageSectionsJson) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }

        // A and B are always kept, even when empty, while blank C–F (and null E/F) are dropped, so
        // later options shift left: a blank C with D set yields [A, B, D].
        val qJsonList = questions.map { q ->
            QuestionJson(
                id = q.id,
                type = q.type,
                source_section_name = q.sourceSection,
                question = q.question,
                options = listOfNotNull(
                    q.optionA,
                    q.optionB,
                    q.optionC.takeIf { it.isNotEmpty() },
                    q.optionD.takeIf { it.isNotEmpty() },
                    q.optionE?.takeIf { it.isNotEmpty() },
                    q.optionF?.takeIf { it.isNotEmpty() },
                ),
                correct_option = q.correctOption,
                answer = q.answer,
                explanation = q.explanation
            )
        }

        // The coverage sections are written under course_title.
        val matJson = MaterialJson(
            material = mat.materialName,
            course_title = coverageSections,
            skipped = mat.skipped,
            study_text = mat.studyText,
            questions = qJsonList
        )

        materialAdapter.toJson(matJson)
    }

    // ===== FLASHCARD OPERATIONS =====
    fun getFlashcardsForSubjectFlow(subjectName: String): Flow<List<Flashcard>> {
        // The subject name is used as the deck key.
        return quizDao.getFlashcardsForDeckFlow(subjectName)
    }

    suspend fun getFlashcardsForSubject(subjectName: String): List<Flashcard> = withContext(Dispatchers.IO) {
        quizDao.getFlashcardsForDeck(subjectName)
    }

    suspend fun getAllFlashcards(): List<Flashcard> = withContext(Dispatchers.IO) {
        quizDao.getAllFlashcards()
    }

    suspend fun insertFlashcard(flashcard: Flashcard): Unit = withContext(Dispatchers.IO) {
        quizDao.insertFlashcard(flashcard)
    }

    suspend fun deleteFlashcard(id: String): Unit = withContext(Dispatchers.IO) {
        quizDao.deleteFlashcardById(id)
    }

}
