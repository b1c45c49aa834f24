/*
 * Keeps the app's local PDFs under a file-count limit and a 150 MB byte budget by deleting the
 * least recently touched files, and publishes their count and total size through a StateFlow.
 * Recency is the file's lastModified time, which recordAccess bumps before it launches an eviction
 * pass on the IO dispatcher. The workspace and core PDF folders are scanned together as one pool.
 * The count limit is stored in SharedPreferences, and the constructor, enforceLru and clearCache
 * each refresh the stats after reading or changing the disk.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LruStorageManager(
    private val context: Context,
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "LruStorageManager"
        private const val PREFS_NAME = "lru_storage_prefs"
        private const val KEY_MAX_CACHED_FILES = "max_cached_files"
        
        const val DEFAULT_MAX_CACHED_FILES = 10
        const val MAX_CACHE_SIZE_BYTES = 150L * 1024 * 1024 // 150 MB
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    data class CacheStats(
        val fileCount: Int = 0,
        val totalSizeBytes: Long = 0,
        val maxLimitCount: Int = DEFAULT_MAX_CACHED_FILES,
        val formattedSize: String = "0 KB"
    )

    private val _cacheStats = MutableStateFlow(CacheStats(maxLimitCount = getMaxCachedFiles()))
    val cacheStats: StateFlow<CacheStats> = _cacheStats.asStateFlow()

    /**
     * Runs after prefs and _cacheStats are set up, since initialisation follows declaration order,
     * and replaces the placeholder zero stats with a real disk scan done on the constructing
     * thread.
     */
    init {
        updateStats()
    }

    fun getMaxCachedFiles(): Int {
        return prefs.getInt(KEY_MAX_CACHED_FILES, DEFAULT_MAX_CACHED_FILES)
    }

    fun setMaxCachedFiles(limit: Int) {
        // A request of 1 is stored as 3 and a request of 80 as 50; the clamped value is both saved
        // and enforced at once on the caller's thread.
        val safeLimit = limit.coerceIn(3, 50) // Min 3, max 50
        prefs.edit().putInt(KEY_MAX_CACHED_FILES, safeLimit).apply()
        enforceLru(safeLimit, MAX_CACHE_SIZE_BYTES)
    }

    fun recordAccess(file: File) {
        if (file.exists()) {
            // Update access timestamp/last modified to activate LRU ordering
            file.setLastModified(System.currentTimeMillis())
        }
        // The pass starts after the timestamp bump, so the file just touched sorts as newest and
        // is kept.
        scope.launch(Dispatchers.IO) {
            enforceLru()
        }
    }

    fun getAllCachedPdfFiles(): List<File> {
        val filesDir = context.filesDir
        val workspaceDir = File(filesDir, "workspace_study_materials")
        val coreDir = File(filesDir, "study_materials_pdf")

        val pdfList = mutableListOf<File>()
        if (workspaceDir.exists()) {
            // The walk is recursive, and the extension test ignores case, so .pdf and .PDF both
            // count; a missing folder adds nothing.
            workspaceDir.walkTopDown().filter { it.isFile && it.extension.equals("pdf", ignoreCase = true) }.forEach { pdfList.add(it) }
        }
        if (coreDir.exists()) {
            coreDir.walkTopDown().filter { it.isFile && it.extension.equals("pdf", ignoreCase = true) }.forEach { pdfList.add(it) }
        }
        return pdfList
    }

    fun enforceLru(
        maxFiles: Int = getMaxCachedFiles(),
        maxSizeBytes: Long = MAX_CACHE_SIZE_BYTES
    ) {
        // Locking on this manager serialises passes, so several passes launched by recordAccess
        // run one at a time.
        synchronized(this) {
            try {
                val allFiles = getAllCachedPdfFiles()
                if (allFiles.isEmpty()) {
                    updateStats()
                    return
                }

                // Sort by lastModified timestamp (descending: newest first)
                val sortedFiles = allFiles.sortedByDescending { it.lastModified() }

                var cumulativeSize = 0L
                var keptCount = 0
                val filesToDelete = mutableListOf<File>()

                for (file in sortedFiles) {
                    val fileSize = file.length()
                    val withinCount = keptCount < maxFiles
                    // The byte test is per file: with a 150 MB budget and files of 80, 80, 80 and
                    // 1 MB, newest first, the first three are kept (240 MB) because keptCount is
                    // below 3, then the 1 MB file is evicted since 241 MB is over budget; a small
                    // file can still be kept after a larger one was rejected.
                    val withinBytes = (cumulativeSize + fileSize <= maxSizeBytes) || keptCount < 3 // Always keep at least 3 files regardless of size limit

                    if (withinCount && withinBytes) {
                        keptCount++
                        cumulativeSize += fileSize
                    } else {
                        filesToDelete.add(file)
                    }
                }

                var deletedSize = 0L
                for (file in filesToDelete) {
                    val sz = file.length()
                    // Only successful deletes add to deletedSize, while the evicted count logged
                    // below is filesToDelete.size, which also counts failed deletes.
                    if (file.delete()) {
                        deletedSize += sz
                        Log.d(TAG, "LRU Eviction: pruned local copy of ${file.name} (${formatBytes(sz)})")
                    }
                }

                Log.i(TAG, "LRU Enforcement complete. Retained: $keptCount files (${formatBytes(cumulativeSize)}), Evicted: ${filesToDelete.size} files (${formatBytes(deletedSize)})")
                updateStats()
            } catch (e: Exception) {
                Log.e(TAG, "Error enforcing LRU cache policy", e)
            }
        }
    }

    /**
     * Deletes every PDF in both folders regardless of limits and returns the bytes actually freed,
     * which is 0 if nothing was deleted.
     */
    fun clearCache(): Long {
        var totalFreed = 0L
        try {
            val pdfs = getAllCachedPdfFiles()
            for (file in pdfs) {
                val sz = file.length()
                if (file.delete()) {
                    totalFreed += sz
                }
            }
            updateStats()
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing PDF cache", e)
        }
        return totalFreed
    }

    fun updateStats() {
        try {
            val pdfs = getAllCachedPdfFiles()
            var totalSize = 0L
            for (f in pdfs) {
                totalSize += f.length()
            }
            val count = pdfs.size
            _cacheStats.value = CacheStats(
                fileCount = count,
                totalSizeBytes = totalSize,
                maxLimitCount = getMaxCachedFiles(),
                formattedSize = formatBytes(totalSize)
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error updating cache stats", e)
        }
    }

    private fun formatBytes(bytes: Long): String {
        // For example 1536 bytes gives "1.5 KB"; String.format uses the default locale, so the
        // decimal separator may be a comma.
        if (bytes < 1024) return "$bytes B"
        val kb = bytes / 1024.0
        if (kb < 1024) return String.format("%.1f KB", kb)
        val mb = kb / 1024.0
        if (mb < 1024) return String.format("%.1f MB", mb)
        val gb = mb / 1024.0
        return String.format("%.2f GB", gb)
    }
}
