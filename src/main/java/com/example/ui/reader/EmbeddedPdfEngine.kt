package com.example.ui.reader

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Completely embedded offline PDF Engine utilizing Android's native PdfRenderer.
 * Features memory-limited LruCache and background rendering.
 */
class EmbeddedPdfEngine(
    val file: File,
    private val densityDpi: Int,
    private val screenWidthPx: Int
) {
    private var pfd: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null
    private val renderMutex = Mutex()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Use up to 1/8th of the max memory limit for cache, capped between 16MB and 80MB
    private val cacheSizeInBytes = (Runtime.getRuntime().maxMemory() / 8).toInt()
        .coerceIn(16 * 1024 * 1024, 80 * 1024 * 1024)

    /**
     * Sized in bytes rather than entries because sizeOf returns each bitmap's byteCount. For
     * example, a 1080x1397 ARGB_8888 page is about 6 MB, so a 32 MB cache holds roughly five
     * pages.
     */
    private val lruCache = object : LruCache<Int, Bitmap>(cacheSizeInBytes) {
        override fun sizeOf(key: Int, value: Bitmap): Int {
            return value.byteCount
        }
    }

    var pageCount: Int = 0
        private set

    // Width and height of each page, used for aspect-ratio scaling in Compose
    private val pageDimensions = ConcurrentHashMap<Int, Pair<Int, Int>>()

    /**
     * Held in Compose state so the UI recomposes when opening succeeds or fails.
     */
    var isInitialized by mutableStateOf(false)
        private set

    var initError by mutableStateOf<String?>(null)
        private set

    /**
     * Opening runs on IO, so the constructor returns at once. Until it finishes, pageCount stays
     * 0, so renderPage returns null and prefetch does nothing.
     */
    init {
        scope.launch {
            try {
                if (!file.exists() || file.length() == 0L) {
                    initError = "PDF file does not exist or is empty (${file.name})"
                    return@launch
                }

                renderMutex.withLock {
                    // Nothing is opened once the engine has been closed
                    ensureActive()
                    pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                    renderer = PdfRenderer(pfd!!)
                    pageCount = renderer!!.pageCount

                    if (pageCount > 0) {
                        // Preload dimensions of the first page immediately to adjust layout
                        val page = renderer!!.openPage(0)
                        pageDimensions[0] = page.width to page.height
                        page.close()
                    }
                }

                isInitialized = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("EmbeddedPdfEngine", "Failed to initialize PdfRenderer for ${file.absolutePath}", e)
                initError = e.message ?: "Failed to open PDF document"
            }
        }
    }

    /**
     * Gets the aspect ratio (width/height) of a specific page.
     */
    fun getPageAspectRatio(pageIndex: Int): Float {
        // Only page 0 is measured up front; other pages have no dimensions until they are first
        // rendered.
        val dims = pageDimensions[pageIndex] ?: return 0.707f // fallback to standard A4 portrait ratio
        // Guards against dividing by a zero height.
        if (dims.second <= 0) return 0.707f
        return dims.first.toFloat() / dims.second.toFloat()
    }

    /**
     * Retrieves a cached bitmap if available in memory, without triggering rendering.
     */
    fun getCachedBitmap(pageIndex: Int): Bitmap? {
        return lruCache.get(pageIndex)
    }

    /**
     * Renders a specific page content into a Bitmap.
     * Safely synchronized across concurrent prefetch and actual UI requests.
     */
    suspend fun renderPage(pageIndex: Int, targetWidthPx: Int = screenWidthPx): Bitmap? {
        if (pageIndex < 0 || pageIndex >= pageCount) return null

        // Fast check of the LRU Cache outside of mutex lock for performance
        lruCache.get(pageIndex)?.let { return it }

        return withContext(Dispatchers.IO) {
            renderMutex.withLock {
                // Double-check after acquiring lock (in case another coroutine just rendered it)
                lruCache.get(pageIndex)?.let { return@withLock it }

                // The renderer is null if opening failed or has not finished; the result is then
                // null.
                renderer?.let { r ->
                    var pdfPage: PdfRenderer.Page? = null
                    try {
                        pdfPage = r.openPage(pageIndex)
                        pageDimensions[pageIndex] = pdfPage.width to pdfPage.height

                        val width = pdfPage.width
                        val height = pdfPage.height

                        // Scale to the target width, keeping the page's aspect ratio
                        val scaledWidth = targetWidthPx.coerceIn(400, 2400)
                        // For example, a target of 1080 and a 612x792 page gives 1080 / 612 * 792
                        // = 1397. Widths are clamped to 400..2400 first.
                        val scaledHeight = (scaledWidth.toFloat() / width * height).toInt()

                        val bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)
                        // Clear background to white
                        bitmap.eraseColor(android.graphics.Color.WHITE)

                        pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                        lruCache.put(pageIndex, bitmap)
                        bitmap
                    } catch (e: Exception) {
                        Log.e("EmbeddedPdfEngine", "Error rendering page $pageIndex", e)
                        null
                    } finally {
                        pdfPage?.close()
                    }
                }
            }
        }
    }

    /**
     * Preloads page in background for instant next/previous screen navigation.
     */
    fun prefetch(pageIndex: Int, targetWidthPx: Int = screenWidthPx) {
        if (pageIndex < 0 || pageIndex >= pageCount) return
        if (lruCache.get(pageIndex) != null) return

        scope.launch {
            renderPage(pageIndex, targetWidthPx)
        }
    }

    fun close() {
        // Cancelling first stops queued prefetches from starting new renders. The renderer is
        // closed before the descriptor it reads, once any render in progress releases the lock.
        scope.cancel()
        lruCache.evictAll()
        CoroutineScope(Dispatchers.IO).launch {
            renderMutex.withLock {
                runCatching { renderer?.close() }
                runCatching { pfd?.close() }
                renderer = null
                pfd = null
            }
        }
    }
}
