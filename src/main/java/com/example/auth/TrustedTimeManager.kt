package com.example.auth

import android.content.Context
import android.os.SystemClock

object TrustedTimeManager {
    private const val PREFS_NAME = "mbbs_trusted_time_prefs"
    private const val KEY_SERVER_TIME = "trusted_server_time"
    private const val KEY_ELAPSED_REALTIME = "trusted_elapsed_realtime"
    private const val KEY_LAST_KNOWN_TIME = "trusted_last_known_time"

    /**
     * Returns the current system clock time in milliseconds.
     */
    fun getCurrentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    /**
     * Returns the current system clock time in milliseconds.
     */
    fun getTrustedTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    /**
     * Saves a server timestamp together with the elapsed-realtime anchor and
     * raises the last known time if needed.
     */
    fun recordTrustedServerTime(context: Context, serverTimestamp: Long) {
        // Zero or negative values are ignored, so a stored 0 keeps meaning "never synced" in
        // getTrustedTime.
        if (serverTimestamp <= 0L) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastKnown = prefs.getLong(KEY_LAST_KNOWN_TIME, 0L)
        prefs.edit()
            .putLong(KEY_SERVER_TIME, serverTimestamp)
            .putLong(KEY_ELAPSED_REALTIME, SystemClock.elapsedRealtime())
            .putLong(KEY_LAST_KNOWN_TIME, Math.max(lastKnown, serverTimestamp))
            .apply()
    }

    /**
     * Computes the current time from the last recorded server time plus elapsed
     * realtime, never going below the highest time seen before.
     */
    fun getTrustedTime(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastServerSync = prefs.getLong(KEY_SERVER_TIME, 0L)
        val lastElapsedSync = prefs.getLong(KEY_ELAPSED_REALTIME, 0L)
        val lastKnownTime = prefs.getLong(KEY_LAST_KNOWN_TIME, 0L)

        val computedTime = if (lastServerSync > 0L && lastElapsedSync > 0L) {
            // Elapsed time since the server time was recorded
            val currentElapsed = SystemClock.elapsedRealtime()
            // Example: server time 1,000,000 recorded at elapsed 5,000, with elapsed now 65,000,
            // gives 1,060,000.
            val durationSinceSyncElapsed = currentElapsed - lastElapsedSync
            if (durationSinceSyncElapsed >= 0L) {
                lastServerSync + durationSinceSyncElapsed
            } else {
                // Elapsed realtime went backwards (e.g. reboot). Fall back to the wall clock.
                System.currentTimeMillis()
            }
        } else {
            // No server time recorded yet. Use the wall clock.
            System.currentTimeMillis()
        }

        // Tamper Prevention: never accept time readings that are earlier than the highest timestamp previously observed!
        val finalEffectiveTime = if (computedTime < lastKnownTime) {
            lastKnownTime
        } else {
            computedTime
        }

        // Persist the new highest time only once it is more than a minute ahead
        if (finalEffectiveTime > lastKnownTime + 60000L) {
            prefs.edit().putLong(KEY_LAST_KNOWN_TIME, finalEffectiveTime).apply()
        }

        return finalEffectiveTime
    }

    /**
     * Checks if the clock is running behind the highest observed timestamp, signaling clock manipulation.
     */
    fun isClockTampered(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastKnownTime = prefs.getLong(KEY_LAST_KNOWN_TIME, 0L)
        val currentWallClock = System.currentTimeMillis()

        // Allow a 60s grace window
        return lastKnownTime > 0L && currentWallClock + 60000L < lastKnownTime
    }

    /**
     * Raises the last known time to the current wall clock if the wall clock is ahead.
     */
    suspend fun syncWithNetworkTime(context: Context) {
        val wallClock = System.currentTimeMillis()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastKnownTime = prefs.getLong(KEY_LAST_KNOWN_TIME, 0L)
        // This only raises the floor. A wall clock set backwards leaves it unchanged.
        if (wallClock > lastKnownTime) {
            prefs.edit().putLong(KEY_LAST_KNOWN_TIME, wallClock).apply()
        }
    }
}
