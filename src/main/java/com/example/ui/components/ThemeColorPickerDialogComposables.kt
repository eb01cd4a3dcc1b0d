/*
 * Holds ready-made composable lambdas for a theme colour picker dialog: a close icon, label and
 * icon pairs for light, dark and automatic modes, a header for the palette list, and the save
 * button's text. Each one is a val on an object, so every caller gets the same lambda instance
 * rather than building a new one at each call site.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AppThemePalette

object ThemeColorPickerDialogComposables {
    /**
     * This is the only icon with a content description, so screen readers announce it; the mode
     * icons pass null because their text labels already name them.
     */
    val CloseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Cerrar")
    }

    /**
     * One line with an ellipsis makes a narrow mode option cut its text short instead of wrapping
     * onto a second line.
     */
    val LightLabel: @Composable () -> Unit = {
        Text(text = "Claro", maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    /**
     * All three mode icons share the 16dp size so they line up beside their labels.
     */
    val LightModeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.LightMode, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    val DarkLabel: @Composable () -> Unit = {
        Text(text = "Oscuro", maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    val DarkModeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.DarkMode, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    val AutoLabel: @Composable () -> Unit = {
        Text(text = "Auto", maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    val AutoModeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.BrightnessAuto, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    /**
     * The LazyItemScope receiver means this is meant to run inside a lazy list item. The count is
     * read from AppThemePalette.entries at composition, so a palette enum with 12 entries shows
     * "(12)".
     */
    val PaletteSectionHeader: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "4. Paletas de Color Disponibles (${AppThemePalette.entries.size})",
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
            color = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * The RowScope receiver matches a Material3 Button's content slot.
     */
    val SaveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Guardar y Continuar",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

}
