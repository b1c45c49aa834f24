/*
 * Holds the data for one hub exam: the exam, its public question list, an answer key string and a
 * string-to-string roster map.
 */
package com.example.sync

import com.example.classexam.ClassExam
import com.example.data.QuizQuestion

data class HubExamConfig(
        val exam:            ClassExam,
        val publicQuestions: List<QuizQuestion>,
        val answerKey:       String,
        val roster:          Map<String, String>
    )
