/*
 * Shows one material's local PDF. The file comes from the view model, and an engine is built for
 * that file. Each page composable asks the engine for a bitmap. The theme is applied as a colour
 * filter when the bitmap is drawn, so changing it never re-renders a page. Vertical scroll and
 * page swipe each keep their own position state: listState for one and pagerState for the other.
 * The page counter, the jump dialog and the scroll target all pick between the two by the current
 * viewMode. Screen state lives in remember, so it lasts only while this composable stays in
 * composition.
 */
package com.example.ui.reader

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.ui.QuizViewModel
import com.example.ui.ShowMessageToast
import java.io.File
import kotlinx.coroutines.launch
import com.example.ui.reader.PdfReaderIconsAndLabels as Pieces

/**
 * The in-app PDF reader: the material's local PDF drawn page by page by [EmbeddedPdfEngine], as a
 * vertical scroll or page swipe, in a light, sepia, night or high-contrast rendering. A tap hides
 * or shows the controls. From the menu the PDF (or the Word/PowerPoint file it was made from)
 * opens in another app, and a copy can be saved where the user chooses.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmbeddedInAppPdfReader(viewModel: QuizViewModel, subjectName: String, quizFileName: String, materialName: String) {
    // Display metrics give the engine the density and pixel width to render pages at.
    val context = LocalContext.current
    val metrics = context.resources.displayMetrics
    // The remember is keyed only on subject and quiz file name, so a new materialName alone reuses
    // the same File.
    val file = remember(subjectName, quizFileName) { viewModel.getLocalPdfFile(subjectName, quizFileName) }
    // The engine is keyed on the file alone. Density and width are captured when the engine is
    // made, so a change in them alone does not build a new engine.
    val engine = remember(file) { EmbeddedPdfEngine(file, metrics.densityDpi, metrics.widthPixels) }
    // The returned disposer's cleanup runs when the engine key changes or this screen leaves
    // composition, before a replacement engine is used.
    DisposableEffect(engine) { PdfEngineDisposer(engine) }
    // This stays a MutableState object rather than a delegated var, because toggleControlsOnTap
    // receives and flips the state itself.
    val controlsVisible = remember { mutableStateOf(true) }
    var viewMode by remember { mutableStateOf(PdfViewMode.CONTINUOUS_VERTICAL) }
    var themeMode by remember { mutableStateOf(PdfThemeMode.DEFAULT) }
    var menuOpen by remember { mutableStateOf(false) }
    var jumpOpen by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // The page count is passed as a lambda, so the pager reads it when it needs it instead of
    // fixing it here.
    val pagerState = rememberPagerState { engine.pageCount }
    val scope = rememberCoroutineScope()
    val toast = ShowMessageToast(context)
    // The Word or PowerPoint original saved beside a converted PDF, if there is one.
    val originals = listOf("pptx", "docx").map { File(file.parentFile, "${file.nameWithoutExtension}.$it") }.filter { it.exists() }
    // The string given to launch becomes the suggested file name, and a null uri means the user
    // cancelled, so nothing is written.
    val saveCopy = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        if (uri != null) {
            // A null output stream fails the !!, and that failure, like any copy error, is caught
            // by runCatching and reported as not saved; use closes both streams either way.
            val saved = runCatching { context.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } } }.isSuccess
            showDownloadToast(context, if (saved) "Saved ${file.name}" else "Could not save ${file.name}", saved)
        }
    }
    // This is a 0-based index: in vertical mode it is the first item even partly visible, so index
    // 2 shows as "Page 3".
    val currentPage = if (viewMode == PdfViewMode.CONTINUOUS_VERTICAL) listState.firstVisibleItemIndex else pagerState.currentPage

    Scaffold(topBar = {
        if (controlsVisible.value) {
            TopAppBar(
                title = {
                    Column {
                        Text(viewModel.formatDisplayName(materialName), maxLines = 1)
                        // The counter appears only once the engine reports it is initialized.
                        if (engine.isInitialized) Text("Page ${currentPage + 1} of ${engine.pageCount}", style = MaterialTheme.typography.labelSmall)
                    }
                },
                navigationIcon = { IconButton(onClick = { viewModel.navigateBack() }, content = Pieces.backIcon) },
                actions = {
                    IconButton(onClick = { saveCopy.launch(file.name) }, content = Pieces.downloadIcon)
                    IconButton(onClick = { jumpOpen = true }, enabled = engine.isInitialized, content = Pieces.jumpToPageIcon)
                    Box {
                        // The Box gives the DropdownMenu this button as its anchor.
                        IconButton(onClick = { menuOpen = true }, content = Pieces.moreOptionsIcon)
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // Only CONTINUOUS_VERTICAL is labelled "Vertical Scroll"; every other
                            // mode is labelled "Page Swipe". Every item closes the menu before
                            // applying its choice.
                            PdfViewMode.entries.forEach { mode ->
                                DropdownMenuItem(
                                    text = { Text(if (mode == PdfViewMode.CONTINUOUS_VERTICAL) "Vertical Scroll" else "Page Swipe") },
                                    onClick = { menuOpen = false; viewMode = mode }
                                )
                            }
                            PdfThemeMode.entries.forEach { mode ->
                                DropdownMenuItem(text = { Text(mode.title) }, onClick = { menuOpen = false; themeMode = mode })
                            }
                            // This adds one entry per original found beside the PDF, so the menu
                            // has zero, one or two of these.
                            originals.forEach { original ->
                                val isSlides = original.extension == "pptx"
                                DropdownMenuItem(
                                    text = if (isSlides) Pieces.openInSlidesAppLabel else Pieces.openInDocsAppLabel,
                                    leadingIcon = if (isSlides) Pieces.slideshowIcon else Pieces.documentIcon,
                                    onClick = { menuOpen = false; viewModel.openOfficeDocument(context, original, null, toast) }
                                )
                            }
                            // The external-app entry is always present, even when the engine
                            // failed.
                            DropdownMenuItem(
                                text = Pieces.openInExternalAppLabel,
                                leadingIcon = Pieces.openInNewIcon,
                                onClick = { menuOpen = false; viewModel.launchPdfIntent(context, file, toast) }
                            )
                        }
                    }
                }
            )
        }
    }) { padding ->
        Box(
            Modifier.fillMaxSize().padding(padding).pointerInput(Unit) { toggleControlsOnTap(controlsVisible) },
            contentAlignment = Alignment.Center
        ) {
            // An init error is checked before the initialized flag, so a failed engine shows the
            // message and a way out instead of a spinner that never ends.
            val error = engine.initError
            when {
                error != null -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                    Button(onClick = { viewModel.launchPdfIntent(context, file, toast) }, content = Pieces.openInExternalPdfAppButtonContent)
                }
                !engine.isInitialized -> CircularProgressIndicator()
                // LazyColumn composes only pages near the viewport, so rendering starts as pages
                // scroll into view.
                viewMode == PdfViewMode.CONTINUOUS_VERTICAL -> LazyColumn(Modifier.fillMaxSize(), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(engine.pageCount) { PdfPage(engine, it, themeMode) }
                }
                else -> HorizontalPager(pagerState, Modifier.fillMaxSize()) { PdfPage(engine, it, themeMode) }
            }
        }
    }

    // pageText is remembered inside this branch, so it is forgotten when the dialog closes and
    // starts empty each time it opens.
    if (jumpOpen) {
        var pageText by remember { mutableStateOf("") }
        // On confirm, an empty entry, or a digit string too long for Int, goes to page 1.
        // Otherwise the entry is made 0-based and clamped: with 10 pages, "25" gives 24 then 9
        // (page 10), and "0" gives -1 then 0. The upper bound is floored at 0, so a 0-page
        // document does not make coerceIn throw.
        AlertDialog(
            onDismissRequest = { jumpOpen = false },
            icon = Pieces.jumpDialogIcon,
            title = Pieces.jumpDialogTitle,
            text = { OutlinedTextField(pageText, { pageText = it.filter(Char::isDigit) }, label = { Text("Page (1–${engine.pageCount})") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    jumpOpen = false
                    val target = ((pageText.toIntOrNull() ?: 1) - 1).coerceIn(0, (engine.pageCount - 1).coerceAtLeast(0))
                    scope.launch { if (viewMode == PdfViewMode.CONTINUOUS_VERTICAL) listState.scrollToItem(target) else pagerState.scrollToPage(target) }
                }, content = Pieces.goButtonContent)
            },
            dismissButton = { TextButton(onClick = { jumpOpen = false }, content = Pieces.cancelButtonContent) }
        )
    }
}

/** One page, rendered off the main thread; the next page is prefetched once it shows. */
@Composable
private fun PdfPage(engine: EmbeddedPdfEngine, index: Int, themeMode: PdfThemeMode) {
    // The cached bitmap is the initial value, so a page already in the cache shows at once. The
    // producer restarts when the engine or index changes.
    val bitmap by produceState(engine.getCachedBitmap(index), engine, index) {
        value = engine.renderPage(index)
        // The next page is prefetched only after this page's render returns.
        engine.prefetch(index + 1)
    }
    // The delegated value is copied to a local so the null check can smart-cast it.
    val page = bitmap
    if (page == null) {
        // Until the bitmap arrives, an empty box with the page's aspect ratio holds the page's
        // space, so the content below does not jump when it loads.
        Box(Modifier.fillMaxWidth().aspectRatio(engine.getPageAspectRatio(index)))
    } else {
        // The colour filter is applied at draw time, so switching theme reuses the same bitmap.
        Image(
            page.asImageBitmap(),
            contentDescription = "Page ${index + 1}",
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
            colorFilter = themeMode.colorFilter()
        )
    }
}

// Sepia tones the page, night inverts it, contrast stretches it around mid-grey.
private fun PdfThemeMode.colorFilter(): ColorFilter? = when (this) {
    // A null filter draws the page unchanged.
    PdfThemeMode.DEFAULT -> null
    // Applied to white (255, 255, 255), the red and green rows sum above 255 and clamp to 255,
    // while blue gives about 239, a warm off-white. The last row keeps alpha as it is.
    PdfThemeMode.SEPIA -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(
        0.393f, 0.769f, 0.189f, 0f, 0f, 0.349f, 0.686f, 0.168f, 0f, 0f, 0.272f, 0.534f, 0.131f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)))
    // Each channel becomes 255 − c: white becomes black, black becomes white, and 100 becomes 155.
    // Alpha is kept.
    PdfThemeMode.DARK -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(
        -1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f)))
    // Each channel becomes 2c − 128 and is clamped: 64 becomes 0, 128 stays 128, and 200 becomes
    // 272 then 255. So anything at or below 64 turns black, and anything at or above 192 turns
    // white.
    PdfThemeMode.HIGH_CONTRAST -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(
        2f, 0f, 0f, 0f, -128f, 0f, 2f, 0f, 0f, -128f, 0f, 0f, 2f, 0f, -128f, 0f, 0f, 0f, 1f, 0f)))
}
