/*
 * Shows a toast whose duration follows the outcome: long on success, short on failure.
 */
package com.example.ui.reader

import android.content.Context

internal fun showDownloadToast(context: Context, message: String, success: Boolean) { android.widget.Toast.makeText(context, message, if (success) android.widget.Toast.LENGTH_LONG else android.widget.Toast.LENGTH_SHORT).show() }
