/*
 * Wraps content in a Material theme built from a palette, font style, corner style and density,
 * and also exposes those four choices through static composition locals. The function builds a
 * light and a dark scheme from the palette, picks one or the system's dynamic scheme, and memoizes
 * typography and shapes before providing everything to descendants.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/** Paleta de colores activa. */
val LocalAppThemePalette = staticCompositionLocalOf<AppThemePalette> {
    AppThemePalette.SOLUHOGAR_NAVY
}

/** Estilo tipográfico activo. */
val LocalAppFontStyle = staticCompositionLocalOf<AppFontStyle> { AppFontStyle.CLASSIC }

/** Estilo de esquinas activo. */
val LocalAppCornerStyle = staticCompositionLocalOf<AppCornerStyle> { AppCornerStyle.BALANCED }

/** Densidad visual activa. */
val LocalAppVisualDensity = staticCompositionLocalOf<AppVisualDensity> { AppVisualDensity.STANDARD }

/**
 * The parameter defaults match the locals' defaults, so leaving out an argument gives the same
 * value as reading that local outside any provider.
 */
@Composable
fun SoluhogarTheme(
    palette: AppThemePalette = AppThemePalette.SOLUHOGAR_NAVY,
    darkTheme: Boolean = isSystemInDarkTheme(),
    fontStyle: AppFontStyle = AppFontStyle.CLASSIC,
    cornerStyle: AppCornerStyle = AppCornerStyle.BALANCED,
    visualDensity: AppVisualDensity = AppVisualDensity.STANDARD,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // The light scheme maps palette roles directly; on-secondary is fixed white and
    // on-secondary-container reuses the primary color.
    val customLightColorScheme = lightColorScheme(
        primary = palette.primary,
        onPrimary = palette.onPrimary,
        primaryContainer = palette.primaryContainer,
        onPrimaryContainer = palette.onPrimaryContainer,
        secondary = palette.secondary,
        onSecondary = Color.White,
        secondaryContainer = palette.secondaryContainer,
        onSecondaryContainer = palette.primary,
        background = palette.backgroundLight,
        onBackground = SoluTextPrimaryLight,
        surface = palette.surfaceLight,
        onSurface = SoluTextPrimaryLight,
        surfaceVariant = palette.secondaryContainer,
        onSurfaceVariant = SoluTextSecondaryLight,
        tertiary = palette.accent
    )

    // In dark mode the lighter primary variant becomes primary and the base primary becomes the
    // container, while backgrounds and surfaces use fixed dark values instead of palette colors.
    val customDarkColorScheme = darkColorScheme(
        primary = palette.primaryLight,
        onPrimary = SoluNavyDark,
        primaryContainer = palette.primary,
        onPrimaryContainer = Color.White,
        secondary = palette.secondary,
        onSecondary = Color.Black,
        secondaryContainer = Color(0xFF1E293B),
        onSecondaryContainer = Color.White,
        tertiary = palette.accent,
        background = Color(0xFF090D16),
        surface = Color(0xFF131D2E),
        onBackground = SoluTextPrimaryDark,
        onSurface = SoluTextPrimaryDark,
        surfaceVariant = Color(0xFF1E293B),
        onSurfaceVariant = SoluTextSecondaryDark
    )

    val colorScheme = when {
        // Dynamic color needs API 31 (Android 12) and applies only when requested; on older
        // devices the flag has no effect and the custom scheme is used.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The context is read only on this branch, since only the wallpaper-based schemes need
            // it.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> customDarkColorScheme
        else -> customLightColorScheme
    }

    // Keyed on both inputs, so typography is rebuilt only when the font style or density changes;
    // for example, COMFORTABLE passes a scale of 1.08.
    val appTypography = remember(fontStyle, visualDensity) {
        buildAppTypography(fontStyle, visualDensity.fontScale)
    }
    val appShapes = remember(cornerStyle) { cornerStyle.toShapes() }

    CompositionLocalProvider(
        LocalAppThemePalette provides palette,
        LocalAppFontStyle provides fontStyle,
        LocalAppCornerStyle provides cornerStyle,
        LocalAppVisualDensity provides visualDensity
    ) {
        // Placed inside the provider so the content sees both the custom locals and the Material
        // theme.
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = appShapes,
            typography = appTypography,
            content = content
        )
    }
}
