/*
 * Download lifecycle states; Success carries no payload, so only Error holds data.
 */
package com.example.ui

sealed class DownloadState {
    object Idle : DownloadState()
    object Downloading : DownloadState()
    object Success : DownloadState()
    data class Error(val message: String) : DownloadState()
}
