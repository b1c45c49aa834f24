/*
 * Unpacks an untyped argument array into typed fields by fixed position.
 */
package com.example.ui.coordinator

import com.example.ui.QuizFilter

/**
 * Every field is read during construction, so a short array or a mistyped slot fails right away.
 */
class CombinedParams internal constructor(params: Array<Any?>) {
    val filter = params[0] as QuizFilter
    val shuffle = params[1] as Boolean
    val order = params[2] as List<Pair<String, Int>>
    val examLimit = params[3] as Int?
    val quizLimit = params[4] as Int?
    val activeName = params[5] as String?
}
