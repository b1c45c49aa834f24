package com.example.workspace.storage

import java.io.File

/**
 * Local-only LRU document cache.
 *
 * This manager only tracks **which raw document binaries are on disk** and how recently each one
 * was accessed. It exposes eviction operations that remove file bytes (and their size accounting)
 * to stay within local capacity.
 *
 * # Thread safety
 * All public methods are `@Synchronized` on the manager instance.
 */
class LruDocumentCacheManager(
    private val maxCacheSizeBytes: Long = DEFAULT_MAX_CACHE_BYTES,
    private val maxAgeMillis: Long = DEFAULT_MAX_AGE_MILLIS,
    private val fileDeleter: (File) -> Boolean = { it.delete() }
) {
    // Running sum of sizeBytes over the records in accessMap. Every insert and removal adjusts it
    // in step.
    private var currentTotalSizeBytes: Long = 0L

    // accessOrder = true → iteration order is least-recently-accessed first.
    private val accessMap: LinkedHashMap<String, CachedDocumentRecord> =
        LinkedHashMap(16, 0.75f, true)

    @get:Synchronized
    val totalCachedSizeBytes: Long
        get() = currentTotalSizeBytes

    @get:Synchronized
    val cachedItemCount: Int
        get() = accessMap.size

    /**
     * Register a document that is now present on disk. Does **not** perform download logic.
     * Preserves access order; triggers overflow eviction if max local capacity is exceeded.
     */
    @Synchronized
    fun registerDocument(docId: String, file: File) {
        // An access-ordered get moves the entry to most recent. A known docId only has its
        // timestamp refreshed, and its size is not re-read.
        val existing = accessMap[docId]
        if (existing != null) {
            existing.lastAccessedEpoch = System.currentTimeMillis()
            return
        }

        // File.length() gives 0 for a missing file, so an absent file registers with zero size.
        val size = file.length().coerceAtLeast(0L)
        val record = CachedDocumentRecord(
            docId = docId,
            filePath = file.absolutePath,
            sizeBytes = size,
            lastAccessedEpoch = System.currentTimeMillis()
        )
        currentTotalSizeBytes += size
        accessMap[docId] = record
        // The new entry is most recent, so it is evicted last. If it alone exceeds the cap, it is
        // evicted too.
        evictOverflow()
    }

    /**
     * Resolve a cached file, bumping its LRU position. Returns null if unknown or missing on disk.
     */
    @Synchronized
    fun getDocument(docId: String): File? {
        val record = accessMap[docId] ?: return null
        record.lastAccessedEpoch = System.currentTimeMillis()
        val file = File(record.filePath)
        return if (file.exists()) {
            file
        } else {
            // Stale record — drop it so the size accounting stays accurate.
            currentTotalSizeBytes -= record.sizeBytes
            accessMap.remove(docId)
            null
        }
    }

    /**
     * Evict least-recently-used **files** until [currentTotalSizeBytes] <= [maxCacheSizeBytes].
     * Returns the list of `docId`s whose cached files were removed.
     */
    @Synchronized
    fun evictOverflow(): List<String> {
        val removed = mutableListOf<String>()
        val iterator = accessMap.entries.iterator()
        // Walks least recently accessed first and stops once the total is within the cap.
        while (iterator.hasNext() && currentTotalSizeBytes > maxCacheSizeBytes) {
            val entry = iterator.next()
            val record = entry.value
            val file = File(record.filePath)
            // The deleter's result is ignored. The record and its size are dropped even if the
            // file remains.
            fileDeleter(file)
            currentTotalSizeBytes -= record.sizeBytes
            removed.add(record.docId)
            // Removing through the iterator keeps the loop valid. accessMap.remove here would
            // throw ConcurrentModificationException.
            iterator.remove()
        }
        return removed
    }

    /**
     * Purge cached files for records older than [maxAgeMillis] (based on last access).
     */
    @Synchronized
    fun purgeStaleDocuments(nowEpoch: Long = System.currentTimeMillis()): List<String> {
        val removed = mutableListOf<String>()
        val iterator = accessMap.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val record = entry.value
            val age = nowEpoch - record.lastAccessedEpoch
            // The check is strictly greater, so a record exactly maxAgeMillis old is kept. The
            // default is 1,209,600,000 ms.
            if (age > maxAgeMillis) {
                val file = File(record.filePath)
                fileDeleter(file)
                currentTotalSizeBytes -= record.sizeBytes
                removed.add(record.docId)
                iterator.remove()
            }
        }
        return removed
    }

    companion object {
        /** 200 MB ceiling. */
        const val DEFAULT_MAX_CACHE_BYTES: Long = 200L * 1024L * 1024L

        /** 14 days. */
        const val DEFAULT_MAX_AGE_MILLIS: Long = 14L * 24L * 60L * 60L * 1000L
    }
}
