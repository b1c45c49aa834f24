/*
 * Composable lambdas for two icons and a label, meant to be passed into slots that take content.
 * Each one reads MaterialTheme when it composes, so its colors and text style come from the
 * nearest enclosing theme, such as MyApplicationTheme.
 */
package com.example.ui.workspace

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderSpecial
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The null contentDescription marks the icon as decorative, so accessibility services skip it. The
 * 18.dp size matches storefrontIcon.
 */
val folderSpecialIcon: @Composable () -> Unit = {
    Icon(Icons.Default.FolderSpecial, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
}

/**
 * The tertiary color matches storefrontIcon's tint; maxLines = 1 keeps the label from
 * wrapping.
 */
val exploreMarketplaceLabel: @Composable () -> Unit = {
    Text("Explore Marketplace", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.tertiary, maxLines = 1)
}

/**
 * The null contentDescription leaves any text next to the icon to describe it.
 */
val storefrontIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Storefront, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.tertiary)
}
