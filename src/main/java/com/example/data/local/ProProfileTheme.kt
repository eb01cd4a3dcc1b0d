/*
 * Maps stored profile-theme strings to a fixed set of gradient themes, each with a display name
 * and a start and end color. fromId is the way back from a persisted string to a theme, and every
 * id here equals its constant name.
 */
package com.example.data.local

/**
 * Colores de identidad del perfil profesional.
 * Cada perfil tiene un ID en la base de datos, un nombre descriptivo
 * y un par de colores para un gradiente.
 */
enum class ProProfileTheme(
    val id: String,
    val displayName: String,
    val startColorHex: Long,
    val endColorHex: Long
) {
    NAVY(
        id = "NAVY",
        displayName = "Azul Ejecutivo",
        startColorHex = 0xFF0A244D,
        endColorHex = 0xFF0284C7
    ),
    EMERALD(
        id = "EMERALD",
        displayName = "Esmeralda Confianza",
        startColorHex = 0xFF064E3B,
        endColorHex = 0xFF059669
    ),
    AMBER(
        id = "AMBER",
        displayName = "Oro Premium",
        startColorHex = 0xFF78350F,
        endColorHex = 0xFFD97706
    ),
    SLATE(
        id = "SLATE",
        displayName = "Grafito Técnico",
        startColorHex = 0xFF0F172A,
        endColorHex = 0xFF475569
    ),
    ROYAL(
        id = "ROYAL",
        displayName = "Índigo Hogar",
        startColorHex = 0xFF312E81,
        endColorHex = 0xFF4F46E5
    ),
    CRIMSON(
        id = "CRIMSON",
        displayName = "Urgencias 24h",
        startColorHex = 0xFF7F1D1D,
        endColorHex = 0xFFDC2626
    );

    companion object {
        /**
         * Recupera el enum correspondiente desde un string en base de datos.
         * Si está vacío o el ID no es reconocido, devuelve NAVY.
         */
        fun fromId(rawId: String?): ProProfileTheme {
            val clean = rawId?.trim() ?: ""
            // Trimming and case-insensitive matching against either id or name mean " emerald "
            // resolves to EMERALD; null, blank or unrecognised values fall back to NAVY, so this
            // lookup always returns a theme.
            return entries.find { it.id.equals(clean, ignoreCase = true) || it.name.equals(clean, ignoreCase = true) } ?: NAVY
        }
    }
}
