/*
 * Holds the translation icons as top-level composable values, so each lambda is created once and
 * shared by every caller rather than rebuilt at each call site. Callers pass these values into
 * slots that take a composable lambda. The hide and copy icons share a 16 dp size and the same
 * fixed tint.
 */
package com.example.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Singleton instances for ChatTranslatorComponents.kt composable lambdas.
 */
internal val hideTranslationIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Ocultar",
        modifier = Modifier.size(16.dp),
        tint = Color(0xFF64748B),
    )
}

/**
 * Matches hideTranslationIcon in size and tint so the two sit together as a pair. The content
 * description is what accessibility services read aloud.
 */
internal val copyTranslationIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.ContentCopy,
        contentDescription = "Copiar traducción",
        modifier = Modifier.size(16.dp),
        tint = Color(0xFF64748B),
    )
}

/**
 * Passes no modifier or tint, so it draws at Icon's default size and takes its color from the
 * surrounding LocalContentColor.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Cerrar")
}
