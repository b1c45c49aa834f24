/*
 * Converts a class exam between its Room row and the ClassExam model, and keeps the exam's
 * questions in the row as a JSON array string. toModel and fromModel copy the shared metadata
 * fields, while the question list travels separately through questionsJson. serializeQuestions
 * builds that string, and parseQuestions turns it back into QuizQuestion objects, using defaults
 * for missing keys. fromModel must be given the serialized string to keep the questions, because
 * toModel leaves them out.
 */
package com.example.classexam

import androidx.room.Entity
import com.example.data.QuizQuestion
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The table's key is the id column alone.
 */
@Entity(tableName = "class_exams", primaryKeys = ["id"])
data class ClassExamEntity(
    val id: String,
    val classId: String,
    val title: String,
    val durationMinutes: Int,
    val questionPoolSource: String,
    val targetSubject: String?,
    val coreMaterialName: String?,
    val workspaceMaterialName: String?,
    val totalQuestionsCount: Int,
    val isOpen: Boolean,
    val createdAt: Long,
    // Serialized JSON array of QuizQuestion items
    val questionsJson: String = ""
) {
    /**
     * The model carries no questions, so callers who need them call parseQuestions on this same
     * entity.
     */
    fun toModel(): ClassExam = ClassExam(
        id = id,
        classId = classId,
        title = title,
        durationMinutes = durationMinutes,
        questionPoolSource = questionPoolSource,
        targetSubject = targetSubject,
        coreMaterialName = coreMaterialName,
        workspaceMaterialName = workspaceMaterialName,
        totalQuestionsCount = totalQuestionsCount,
        isOpen = isOpen,
        createdAt = createdAt
    )

    /**
     * Rebuilds the questions in array order, and each missing key falls back to a default, so a
     * sparse object still yields a question.
     */
    fun parseQuestions(): List<QuizQuestion> {
        // A blank string covers the default "" that fromModel stores when it is given no questions
        // string.
        if (questionsJson.isBlank()) return emptyList()
        val questions = mutableListOf<QuizQuestion>()
        // One bad element, such as a non-object entry, throws away every question already parsed,
        // not just that element.
        try {
            val jsonArray = JSONArray(questionsJson)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // A missing id becomes the 1-based position, so the third element gets 3. A
                // missing answer falls back to correctOption and then to "A", and an empty optionE
                // becomes null.
                questions.add(
                    QuizQuestion(
                        id = obj.optInt("id", i + 1),
                        materialName = obj.optString("materialName", title),
                        question = obj.optString("question", ""),
                        optionA = obj.optString("optionA", ""),
                        optionB = obj.optString("optionB", ""),
                        optionC = obj.optString("optionC", ""),
                        optionD = obj.optString("optionD", ""),
                        optionE = obj.optString("optionE", "").takeIf { it.isNotBlank() },
                        correctOption = obj.optString("correctOption", "A"),
                        answer = obj.optString("answer", obj.optString("correctOption", "A")),
                        explanation = obj.optString("explanation", ""),
                        type = obj.optString("type", "recall"),
                        sourceSection = obj.optString("sourceSection", "")
                    )
                )
            }
        } catch (_: Exception) {
            // Malformed JSON yields no questions at all
            return emptyList()
        }
        return questions
    }

    companion object {
        @Throws(JSONException::class)
        fun serializeQuestions(questions: List<QuizQuestion>): String {
            val jsonArray = JSONArray()
            for (q in questions) {
                val obj = JSONObject().apply {
                    put("id", q.id)
                    put("materialName", q.materialName)
                    put("question", q.question)
                    put("optionA", q.optionA)
                    put("optionB", q.optionB)
                    put("optionC", q.optionC ?: "")
                    put("optionD", q.optionD ?: "")
                    // A null optionE is written as "", and parseQuestions turns that back into
                    // null.
                    put("optionE", q.optionE ?: "")
                    put("correctOption", q.correctOption)
                    put("answer", q.answer)
                    put("explanation", q.explanation)
                    put("type", q.type)
                    // A null sourceSection is stored as "" and comes back as "" rather than null.
                    put("sourceSection", q.sourceSection ?: "")
                }
                jsonArray.put(obj)
            }
            return jsonArray.toString()
        }

        /**
         * Leaving out questionsJson stores "", so parseQuestions on the saved row returns an empty
         * list.
         */
        fun fromModel(model: ClassExam, questionsJson: String = ""): ClassExamEntity =
            ClassExamEntity(
                id = model.id,
                classId = model.classId,
                title = model.title,
                durationMinutes = model.durationMinutes,
                questionPoolSource = model.questionPoolSource,
                targetSubject = model.targetSubject,
                coreMaterialName = model.coreMaterialName,
                workspaceMaterialName = model.workspaceMaterialName,
                totalQuestionsCount = model.totalQuestionsCount,
                isOpen = model.isOpen,
                createdAt = model.createdAt,
                questionsJson = questionsJson
            )
    }
}
