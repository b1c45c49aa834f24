package com.example

import com.example.data.QuizDatabase
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Each test opens its own app database. QuizDatabase keeps its instance in a static field,
 * which Robolectric does not reset, so one test's materials and answers would reach the next.
 * The old instance is dropped, not closed: the repository's shared queries outlive the last test
 * by a few seconds, and a query on a closed database fails in the next compose test.
 * Registered in src/test/resources/META-INF/services.
 */
class FreshDatabase : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val instance = QuizDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        instance.set(null, null)
    }
}
