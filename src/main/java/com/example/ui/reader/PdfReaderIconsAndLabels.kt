/*
 * Keeps ready-made composable icons and one-line text labels as fixed lambda values that callers
 * pass straight into slot parameters. The plain () -> Unit values fit icon, title and menu-text
 * slots, and the RowScope receiver values fit a button's content row. Each value is built once
 * when the object initialises, so every use gets the same lambda instance.
 */
package com.example.ui.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas (icons and labels) used by the embedded PDF reader screen.
internal object PdfReaderIconsAndLabels {
    internal val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
    /**
     * The primary tint is read from MaterialTheme when the icon composes, so it follows whichever
     * theme is in effect there rather than being fixed here.
     */
    internal val downloadIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Download, contentDescription = "Download to Phone Storage", tint = MaterialTheme.colorScheme.primary) }
    internal val jumpToPageIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.MenuBook, contentDescription = "Jump to Page") }
    internal val moreOptionsIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.MoreVert, contentDescription = "More Options") }
    /**
     * softWrap false with maxLines 1 keeps the label on a single line, so text wider than its
     * space is cut off instead of wrapping. Every label below does the same.
     */
    internal val openInSlidesAppLabel: @Composable () -> Unit = { Text("Open in PowerPoint / Slides App", softWrap = false, maxLines = 1) }
    /**
     * A null contentDescription marks the icon as decorative, so screen readers skip it. The same
     * applies to the other icons here with null descriptions.
     */
    internal val slideshowIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Slideshow, contentDescription = null, tint = MaterialTheme.colorScheme.primary) }
    internal val openInDocsAppLabel: @Composable () -> Unit = { Text("Open in Word / Docs App", softWrap = false, maxLines = 1) }
    internal val documentIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Description, contentDescription = null, tint = MaterialTheme.colorScheme.primary) }
    internal val openInExternalAppLabel: @Composable () -> Unit = { Text("Open in External App", softWrap = false, maxLines = 1) }
    internal val openInNewIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.OpenInNew, contentDescription = null) }
    /**
     * The RowScope receiver lets this content fill a Row-based slot. The 8 dp Spacer is the only
     * gap between the icon and the text.
     */
    internal val openInExternalPdfAppButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.OpenInNew, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text("Open in External PDF App", softWrap = false, maxLines = 1)
    }
    internal val goButtonContent: @Composable RowScope.() -> Unit = { Text("Go", softWrap = false, maxLines = 1) }
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Cancel", softWrap = false, maxLines = 1) }
    internal val jumpDialogIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.MenuBook, contentDescription = null) }
    internal val jumpDialogTitle: @Composable () -> Unit = { Text("Jump to Page", softWrap = false, maxLines = 1) }
}
