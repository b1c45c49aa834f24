/*
 * Reports through onProgress how many entries questionsArray holds; only the array's length is
 * read.
 */
package com.example.ui.coordinator

import org.json.JSONArray

internal class UnlockSavingCoroutine(
    private val onProgress: (String) -> Unit,
    private val questionsArray: JSONArray
) {
    suspend operator fun invoke() {
        onProgress("Saving ${questionsArray.length()} clinical questions to local vault...")
    }
}
