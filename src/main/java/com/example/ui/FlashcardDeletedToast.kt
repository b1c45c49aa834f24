/*
 * Shows a short "Flashcard deleted" toast in the given context whenever invoked.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast

class FlashcardDeletedToast(private val context: Context) : () -> Unit {
    override fun invoke() {
        Toast.makeText(context, "Flashcard deleted", Toast.LENGTH_SHORT).show()
    }
}
