package com.example.ui

import com.example.sync.DiscoveredSender

/**
 * The Connect button of one discovered sender: downloads what it shares (one quiz or a bundle)
 * and imports it.
 */
internal class WirelessSyncScreenOnClick(
    private val viewModel: QuizViewModel,
    private val sender: DiscoveredSender
) : () -> Unit {
    override fun invoke() {
        viewModel.downloadAndImportQuiz(sender)
    }
}
