/*
 * Imports each .json asset under quizzes into the repository as non-past-question material, using
 * the file name without .json as the subject.
 */
package com.example.data

import android.content.res.AssetManager

import kotlin.io.readText
import kotlin.io.use
import kotlin.text.endsWith
import kotlin.text.substringBeforeLast

internal suspend fun seedBundledMaterialsFromAssets(assetManager: AssetManager, repository: QuizRepository) {
    val files = try {
        // A null listing or a listing failure ends seeding before any import.
        assetManager.list("quizzes") ?: return
    } catch (e: Exception) {
        e.printStackTrace()
        return
    }

    for (filename in files) {
        if (!filename.endsWith(".json")) continue
        try {
            // The asset stream stays open until the import has finished
            assetManager.open("quizzes/$filename").use { inputStream ->
                val jsonStr = inputStream.bufferedReader().use { it.readText() }
                // For example, algebra.json gives the subject algebra.
                val materialName = filename.substringBeforeLast(".json")
                repository.importMaterialJson(
                    jsonString = jsonStr,
                    subject = materialName,
                    isPastQuestion = false
                )
            }
        } catch (e: Exception) {
            // A failing file is logged and skipped, so later files are still tried.
            e.printStackTrace()
        }
    }
}
