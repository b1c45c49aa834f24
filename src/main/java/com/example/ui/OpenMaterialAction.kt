/*
 * A no-argument click handler that asks the view model to open the material's PDF and shows its
 * messages as toasts.
 */
package com.example.ui

import android.content.Context

import com.example.data.MaterialWithStats

internal class OpenMaterialAction(
    private val item: MaterialWithStats,
    private val viewModel: QuizViewModel,
    private val context: Context,
    private val subjectName: String,
) : () -> Unit {
    override fun invoke() {
        // With no quiz file name set, the material name is used.
        val fName = item.quizFileName ?: item.materialName
        viewModel.openPdfMaterial(context, item.materialName, subjectName, fName, ShowMessageToast(context))
    }
}
