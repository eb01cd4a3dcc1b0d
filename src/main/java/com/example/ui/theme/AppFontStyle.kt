/*
 * Lists the selectable font choices, each pairing a string id and Spanish labels with a Compose
 * FontFamily, and resolves a string back to a choice.
 */
package com.example.ui.theme

import androidx.compose.ui.text.font.FontFamily

enum class AppFontStyle(
    val id: String,
    val displayName: String,
    val subtitle: String,
    val fontFamily: FontFamily
) {
    CLASSIC(
        id = "classic",
        displayName = "Sistema Estándar",
        subtitle = "Lectura neutra nativa de Android",
        fontFamily = FontFamily.Default
    ),
    /**
     * The id "jakarta" differs from the constant name, so both "jakarta" and "MODERN_JAKARTA"
     * resolve to this entry, ignoring case.
     */
    MODERN_JAKARTA(
        id = "jakarta",
        displayName = "Moderna (Jakarta)",
        subtitle = "Geométrica limpia y actual para gestión",
        fontFamily = PlusJakartaSansFamily
    ),
    TECH_GROTESK(
        id = "grotesk",
        displayName = "Técnica (Space Grotesk)",
        subtitle = "Característica profesional de precisión",
        fontFamily = SpaceGroteskFamily
    ),
    EDITORIAL_SERIF(
        id = "merriweather",
        displayName = "Editorial (Merriweather)",
        subtitle = "Clásica con remates para máxima lectura",
        fontFamily = MerriweatherFamily
    );

    companion object {
        fun fromId(rawId: String?): AppFontStyle {
            // Null, blank or unknown ids resolve to CLASSIC, which uses the platform default
            // family rather than a custom one.
            val clean = rawId?.trim().orEmpty()
            return entries.firstOrNull { it.id.equals(clean, ignoreCase = true) || it.name.equals(clean, ignoreCase = true) }
                ?: CLASSIC
        }
    }
}
