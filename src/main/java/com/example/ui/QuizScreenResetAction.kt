/*
 * Offers a short undo snackbar after material progress is reset. If Undo is tapped, the saved
 * question list and index go back to the view model, and a toast confirms it.
 */
package com.example.ui

import androidx.compose.material3.SnackbarHostState
import com.example.data.QuizQuestion
import kotlinx.coroutines.CoroutineScope

internal class QuizScreenResetAction(
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: QuizViewModel,
    private val previousQuestions: List<QuizQuestion>,
    private val previousIndex: Int,
    private val context: android.content.Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Dismissing the current snackbar first lets this message show at once instead of queuing
        // behind an older one.
        snackbarHostState.currentSnackbarData?.dismiss()
        val result = snackbarHostState.showSnackbar(
            message = "Material progress reset to question 1",
            actionLabel = "Undo",
            withDismissAction = false,
            duration = androidx.compose.material3.SnackbarDuration.Short
        )
        // showSnackbar suspends until the snackbar closes. Only an Undo tap restores progress; a
        // timeout keeps the reset.
        if (result == androidx.compose.material3.SnackbarResult.ActionPerformed) {
            viewModel.restoreMaterialProgress(previousQuestions, previousIndex)
            android.widget.Toast.makeText(context, "Progress restored", android.widget.Toast.LENGTH_SHORT)
                .show()
        }
    }
}
