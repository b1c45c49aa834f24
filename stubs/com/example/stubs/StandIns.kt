package com.example.stubs

import android.content.Context
import java.io.File

/**
 * Starts the web stand-ins (worker API, Google Drive, Gemini, catalogue and marketplace hosts) on
 * loopback and points the app's address settings (cloud_sync_prefs) at them, with the Wi-Fi
 * address set to loopback so that a sweep stays on 127.0.0.x. [stop] ends them all.
 */
class StandIns(catalogRoot: File) {
    val worker = WorkerApiStandIn()
    val drive = DriveStandIn()
    val gemini = GeminiStandIn()
    val catalog = CatalogStandIn(catalogRoot)

    fun start(context: Context): StandIns = apply {
        listOf(worker, drive, gemini, catalog).forEach { it.start() }
        context.getSharedPreferences("cloud_sync_prefs", Context.MODE_PRIVATE).edit()
            .putString("worker_url", worker.baseUrl)
            .putString("drive_url", drive.baseUrl)
            .putString("gemini_url", gemini.baseUrl)
            .putString("catalog_url", "${catalog.baseUrl}/catalog.json")
            .putString("marketplace_url", catalog.baseUrl)
            .putString("publisher_url", catalog.baseUrl)
            .putString("creator_url", catalog.baseUrl)
            .putString("deck_url", catalog.baseUrl)
            .putString("local_ip", "127.0.0.1")
            .commit()
    }

    fun stop() = listOf(worker, drive, gemini, catalog).forEach { it.stop() }
}
