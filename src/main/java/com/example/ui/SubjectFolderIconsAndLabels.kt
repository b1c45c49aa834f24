/*
 * Holds ready-made composable lambdas that draw icons, menu labels, a small badge, button content
 * and a banner row, so callers can pass them straight into slot parameters. Each one is a val on
 * an object, so it is built once and the same lambda instance is handed over on every use. None of
 * them reads or writes shared state. Colours and text styles are looked up from MaterialTheme when
 * they compose, so they follow whatever theme surrounds the caller. examModeCard is the only entry
 * that uses another member: it passes schoolIcon to a Surface as its content.
 */
package com.example.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, state-free composable lambdas used by the subject folder components.
internal object SubjectFolderIconsAndLabels {
    /**
     * Has no size modifier, so it takes the Icon default of 24dp. The content description lets
     * screen readers announce the options control.
     */
    internal val subjectOptionsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert,
            contentDescription = "Subject options",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * A bare Text picks up its style from the surrounding LocalTextStyle, so it matches whichever
     * menu or dialog shows it.
     */
    internal val renameSubjectText: @Composable () -> Unit = {
        Text("Rename Subject")
    }

    /**
     * The null content description marks the icon as decorative, because the label next to it
     * already says what the item does.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(20.dp))
    }

    /**
     * The error colour marks a destructive action, and deleteIcon uses the same colour so the icon
     * and the label match.
     */
    internal val deleteSubjectText: @Composable () -> Unit = {
        Text("Delete Subject", color = MaterialTheme.colorScheme.error)
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.DeleteOutline,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Emits nothing, for slots that need a lambda but should show no content.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    /**
     * Same as subjectOptionsIcon, but drawn at 18dp instead of the 24dp default.
     */
    internal val subjectOptionsIconSmall: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert,
            contentDescription = "Subject options",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Same text as renameSubjectText, kept as a separate instance.
     */
    internal val renameSubjectText2: @Composable () -> Unit = {
        Text("Rename Subject")
    }

    internal val editIcon2: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(20.dp))
    }

    internal val deleteSubjectText2: @Composable () -> Unit = {
        Text("Delete Subject", color = MaterialTheme.colorScheme.error)
    }

    internal val deleteIcon2: @Composable () -> Unit = {
        Icon(
            Icons.Default.DeleteOutline,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Padding is applied before size, so the layout is 12 + 28 + 12 = 52dp square with a 28dp icon
     * inside. This is the size of the tile the Surface in examModeCard wraps.
     */
    internal val schoolIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.School,
            contentDescription = null,
            modifier = Modifier.padding(12.dp).size(28.dp),
            tint = MaterialTheme.colorScheme.onPrimary
        )
    }

    /**
     * The ColumnScope receiver fits a Column-based content slot. Every text and icon inside is
     * drawn in onPrimary colours, which read against a primary-coloured background.
     */
    internal val examModeCard: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(20.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 20%-alpha onPrimary fill gives the icon a light rounded tile, and its shape clips
            // to 12dp corners.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.2f),
                content = schoolIcon
            )
            Spacer(Modifier.width(16.dp))
            // weight(1f) comes from the Row's scope and takes all the width left after the 52dp
            // tile, the 16dp spacer and the arrow. This keeps the arrow pinned to the end edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Global Exam Mode",
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // The 0.8 alpha makes the subtitle read as secondary to the bold title.
                Text(
                    "Mix all subjects for a real exam simulation",
                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The auto-mirrored arrow flips in right-to-left layouts, so it always points toward
            // the end edge.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimary
            )
        }
    }

    /**
     * The explicit 9.sp overrides the labelSmall font size, because direct parameters take
     * precedence over the style. onErrorContainer is the Material pairing for text on an
     * errorContainer fill.
     */
    internal val hiddenBadge: @Composable () -> Unit = {
        Text(
            "Hidden",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * Carries its own description, unlike the edit and delete icons, so it is announced even
     * without a visible label.
     */
    internal val fastCramModeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.MenuBook,
            contentDescription = "Fast Cram Mode",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val infoIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Info,
            contentDescription = "Info",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val hiddenBadge2: @Composable () -> Unit = {
        Text(
            "Hidden",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * Has no size modifier, so it renders at the 24dp Icon default rather than the 20dp used by
     * fastCramModeIcon.
     */
    internal val fastCramModeIcon2: @Composable () -> Unit = {
        Icon(
            Icons.Default.MenuBook,
            contentDescription = "Fast Cram Mode",
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Like infoIcon, but at the default 24dp size.
     */
    internal val infoIcon2: @Composable () -> Unit = {
        Icon(
            Icons.Default.Info,
            contentDescription = "Info",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * The RowScope receiver matches the content slot of a Material3 Button. It shows a 16dp play
     * icon, then a 6dp gap, then the label.
     */
    internal val practiceQuizButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Practice Quiz")
    }

    /**
     * Same content as practiceQuizButtonContent. This and the next two vals are separate instances
     * with identical output.
     */
    internal val practiceQuizButtonContent2: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Practice Quiz")
    }

    internal val practiceQuizButtonContent3: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Practice Quiz")
    }

    internal val practiceQuizButtonContent4: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Practice Quiz")
    }
}
