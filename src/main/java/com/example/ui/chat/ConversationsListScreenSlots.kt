/*
 * Defines search-bar slot content as top-level composable values, each created once and shared by
 * every caller. Both icons pass a null content description, which marks them as decorative for
 * accessibility. Their tint comes from MaterialTheme when they compose, so they follow the active
 * color scheme.
 */
package com.example.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Singleton instances for ConversationsListScreen.kt composable lambdas.
 */
internal val searchLeadingIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Search,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Uses the same icon as searchLeadingIcon, but it is fixed at 18 dp instead of Icon's default
 * size.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Search,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Sets no style of its own, so the text takes whatever LocalTextStyle the enclosing slot provides.
 */
internal val searchPlaceholder: @Composable () -> Unit = {
    Text("Buscar conversación...")
}
