/*
 * A message callback that shows each received string as a short Android toast.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast

internal class ShowMessageToast(private val context: Context) : (String) -> Unit {
    override fun invoke(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
