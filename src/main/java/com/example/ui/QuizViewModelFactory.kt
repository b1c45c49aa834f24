/*
 * Builds QuizViewModel instances for ViewModelProvider, handing each one the Application passed to
 * this factory; any other requested class is rejected with IllegalArgumentException.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Factory for creating the QuizViewModel with the Application Context.
 */
class QuizViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The check passes for QuizViewModel itself and for any of its supertypes, such as
        // ViewModel.
        if (modelClass.isAssignableFrom(QuizViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return QuizViewModel(application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
