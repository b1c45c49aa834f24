/*
 * Prebuilt composable lambdas for paywall and study material screens, kept as vals in nested
 * singleton objects so each lambda is created once, when its object is first used, and the same
 * instance is shared by every caller. Entries typed `() -> Unit` fit ordinary content slots, while
 * `RowScope.() -> Unit` entries fit slots whose children the caller lays out in a row. Colors and
 * typography are read from MaterialTheme when each lambda composes, so they follow the theme
 * around the call site. Nothing here holds mutable state, so the order of use does not matter.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletons {
    object PaywallComponentsKt {
        /**
         * The star icon has a null content description, so accessibility services announce only
         * the text. The icon is 14dp wide and followed by a 4dp gap.
         */
        val lifetimeLicenseLabel: @Composable () -> Unit = {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Default.Stars,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = "LIFETIME MEDICAL LICENSE",
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        /**
         * The icon has no visible text beside it, so its "Close" content description is the only
         * label accessibility services can announce.
         */
        val closeIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Close,
                contentDescription = "Close",
                modifier = Modifier.size(20.dp)
            )
        }

        val flexibleLabel: @Composable () -> Unit = {
            Text(
                text = "FLEXIBLE",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }

        /**
         * The text color is onPrimary, so it reads correctly only on a primary-colored background
         * supplied by the caller.
         */
        val bestValueLabel: @Composable () -> Unit = {
            Text(
                "BEST VALUE",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                fontSize = 9.sp,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.labelSmall
            )
        }

        /**
         * The percentage is fixed text and is not computed from any price. The onErrorContainer
         * color expects an errorContainer background around it.
         */
        val saveLabel: @Composable () -> Unit = {
            Text(
                "SAVE 38%",
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }

        /**
         * The RowScope receiver lets these children sit in the caller's row, in this order: an
         * 18dp card icon, an 8dp gap, then the label. The price in the label is fixed text.
         */
        val subscribeButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.CreditCard, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text("Subscribe to Full Access (from ₦2,000)", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }

        /**
         * The plain `() -> Unit` type means this composes in any ordinary slot and does not depend
         * on a row layout.
         */
        val keyPrompt: @Composable () -> Unit = { Text("Enter 24-char Key or Passcode", fontSize = 12.sp) }

        val redeemKeyContent: @Composable RowScope.() -> Unit = {
            Text("Redeem Key", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

        /**
         * The icon carries its own content description beside the visible "Copy ID" text, so
         * accessibility services may announce both.
         */
        val copyIdContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.ContentCopy, contentDescription = "Copy Device ID", modifier = Modifier.size(14.dp))
            Spacer(modifier = Modifier.width(4.dp))
            Text("Copy ID", fontSize = 12.sp)
        }

        /**
         * Center alignment only shows when this long label wraps onto more than one line within
         * the caller's width.
         */
        val continueFreeContent: @Composable RowScope.() -> Unit = {
            Text(
                "Continue with Free Workspace & OSCE Companion",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }

        val unlockDeckContent: @Composable RowScope.() -> Unit = {
            Text("Unlock Full Deck (₦7,500)", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

        val unlockAllContent: @Composable RowScope.() -> Unit = {
            Text("Unlock All", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

        /**
         * This follows the same icon, 8dp gap and label pattern as subscribeButtonContent, with a
         * lock icon and centered text that matters when the label wraps.
         */
        val unlockSubjectsContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.LockOpen, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text("Subscribe to Unlock All Subjects (from ₦2,000)", fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }

        val returnLibraryContent: @Composable RowScope.() -> Unit = {
            Text("Return to Library", fontSize = 13.sp)
        }

        val statusContent: @Composable RowScope.() -> Unit = {
            Text("Status", fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }

    // Content of a study material card's delete, read-PDF and find-past-questions buttons.
    object StudyMaterialCardButtonContent {
        /**
         * Unlike the two text labels in this object, this is icon-only, so its content description
         * is its only accessible label. The error tint comes from the current theme.
         */
        val deleteDocumentIcon: @Composable () -> Unit = {
            Icon(Icons.Default.DeleteOutline, contentDescription = "Delete document", tint = MaterialTheme.colorScheme.error)
        }
        val readPdfLabel: @Composable () -> Unit = { Text("Read PDF") }
        val findRelatedPastQuestionsLabel: @Composable () -> Unit = { Text("Find Related Past Questions") }
    }
}
