/*
 * The personalisation dialog opened from the menu's language and colour rows: the app language,
 * then 1. light, dark or automatic mode, 2. typeface, 3. corners and density, 4. the colour
 * palettes. Each choice goes straight to the view model, which stores it and re-themes (or
 * re-translates) the app at once, so the dialog itself shows the result; the save button only
 * closes it. The close icon, the mode labels and icons, the palette
 * header and the save label are the lambdas of ThemeColorPickerDialogComposables.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.MainViewModel
import com.example.ui.localization.AppLocalization
import com.example.ui.localization.tr
import com.example.ui.theme.AppCornerStyle
import com.example.ui.theme.AppFontStyle
import com.example.ui.theme.AppThemePalette
import com.example.ui.theme.AppVisualDensity
import com.example.ui.theme.soluNavy

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ThemeColorPickerDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    val palette by viewModel.currentPalette.collectAsState()
    val darkMode by viewModel.isDarkMode.collectAsState()
    val fontStyle by viewModel.currentFontStyle.collectAsState()
    val cornerStyle by viewModel.currentCornerStyle.collectAsState()
    val density by viewModel.currentVisualDensity.collectAsState()
    val language by viewModel.appLanguage.collectAsState()

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("dialog_theme_color_picker"),
            shape = RoundedCornerShape(18.dp)
        ) {
            Column(modifier = Modifier.padding(18.dp)) {
                // The list scrolls; the save button stays under it.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false).heightIn(max = 580.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Personalizar Apariencia",
                                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                                color = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.weight(1f)
                            )
                            IconButton(onClick = onDismiss, content = ThemeColorPickerDialogComposables.CloseIcon)
                        }
                    }
                    item {
                        Column {
                            SectionTitle("${tr("select_language")} • ${tr("available_languages_count")}")
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                AppLocalization.languages.forEach { option ->
                                    FilterChip(
                                        selected = option.code.equals(language, ignoreCase = true),
                                        onClick = { viewModel.setAppLanguage(option.code) },
                                        label = { Text("${option.flag} ${option.nativeName}") },
                                        modifier = Modifier.testTag("chip_language_${option.code}")
                                    )
                                }
                            }
                            Text(tr("lang_dialog_footer"), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    item {
                        Column {
                            SectionTitle("1. Modo de Visualización")
                            // A null dark mode follows the system setting.
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                FilterChip(
                                    selected = darkMode == false,
                                    onClick = { viewModel.setDarkMode(false) },
                                    label = ThemeColorPickerDialogComposables.LightLabel,
                                    leadingIcon = ThemeColorPickerDialogComposables.LightModeIcon,
                                    modifier = Modifier.weight(1f).testTag("chip_mode_light")
                                )
                                FilterChip(
                                    selected = darkMode == true,
                                    onClick = { viewModel.setDarkMode(true) },
                                    label = ThemeColorPickerDialogComposables.DarkLabel,
                                    leadingIcon = ThemeColorPickerDialogComposables.DarkModeIcon,
                                    modifier = Modifier.weight(1f).testTag("chip_mode_dark")
                                )
                                FilterChip(
                                    selected = darkMode == null,
                                    onClick = { viewModel.setDarkMode(null) },
                                    label = ThemeColorPickerDialogComposables.AutoLabel,
                                    leadingIcon = ThemeColorPickerDialogComposables.AutoModeIcon,
                                    modifier = Modifier.weight(1f).testTag("chip_mode_auto")
                                )
                            }
                        }
                    }
                    item {
                        Column {
                            SectionTitle("2. Tipografía")
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                AppFontStyle.entries.forEach { style ->
                                    FilterChip(
                                        selected = fontStyle == style,
                                        onClick = { viewModel.setFontStyle(style) },
                                        label = { Text(style.displayName) }
                                    )
                                }
                            }
                        }
                    }
                    item {
                        Column {
                            SectionTitle("3. Bordes y Densidad")
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                AppCornerStyle.entries.forEach { style ->
                                    FilterChip(
                                        selected = cornerStyle == style,
                                        onClick = { viewModel.setCornerStyle(style) },
                                        label = { Text(style.displayName) }
                                    )
                                }
                            }
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                AppVisualDensity.entries.forEach { option ->
                                    FilterChip(
                                        selected = density == option,
                                        onClick = { viewModel.setVisualDensity(option) },
                                        label = { Text(option.displayName) }
                                    )
                                }
                            }
                        }
                    }
                    item(content = ThemeColorPickerDialogComposables.PaletteSectionHeader)
                    items(AppThemePalette.entries) { option ->
                        PaletteRow(option, selected = option == palette) { viewModel.setThemePalette(option) }
                    }
                }
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 48.dp).testTag("btn_theme_save"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = soluNavy),
                    content = ThemeColorPickerDialogComposables.SaveButtonLabel
                )
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.padding(bottom = 4.dp)
    )
}

@Composable
private fun PaletteRow(palette: AppThemePalette, selected: Boolean, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).testTag("palette_${palette.id}"),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = palette.backgroundLight),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) palette.primary else palette.secondaryContainer)
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(palette.gradientColors))
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(palette.displayName, fontWeight = FontWeight.Bold, color = palette.primary)
                Text(palette.subtitle, style = MaterialTheme.typography.labelSmall, color = palette.onPrimaryContainer)
            }
            if (selected) {
                Text("✓", fontWeight = FontWeight.Black, color = palette.primary)
            }
        }
    }
}
