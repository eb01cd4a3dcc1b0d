/*
 * Exposes the active language code through a composition local, which falls back to "ES" when
 * nothing provides it, and offers a composable that translates a key into that language.
 */
package com.example.ui.localization

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

// Compose-managed language local reference
val LocalAppLanguage: ProvidableCompositionLocal<String> = compositionLocalOf { "ES" }

/**
 * Reads the currently active language from the CompositionLocal and resolves the
 * specified translation key for it.
 */
@Composable
fun tr(key: String): String {
    // Reading the local makes this call recompose when a provider changes the language.
    val currentLang = LocalAppLanguage.current
    return com.example.ui.localization.AppLocalization.tr(key, currentLang)
}
