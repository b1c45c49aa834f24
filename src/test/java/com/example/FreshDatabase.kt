package com.example

import com.example.data.QuizDatabase
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Each test starts with no app database open. QuizDatabase keeps its instance in a static field,
 * which Robolectric does not reset, so one test's materials and answers would reach the next.
 * Registered in src/test/resources/META-INF/services.
 */
class FreshDatabase : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val instance = QuizDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as QuizDatabase?)?.close()
        instance.set(null, null)
    }
}
