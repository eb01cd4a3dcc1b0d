/*
 * Holds the selectable colour palettes as enum entries, each giving a string id, Spanish display
 * labels and a full set of colours for primary, secondary, container, accent, light background and
 * surface roles plus a gradient list. Every colour is a literal and no field has a default, so a
 * new entry must supply all of them. fromId is the only logic: it maps a string back to an entry,
 * tolerating case and surrounding whitespace, accepting either the id or the constant name, and
 * falling back to the navy entry when nothing matches.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Roles come in pairs: onPrimary is meant for content drawn on primary, onPrimaryContainer for
 * content on primaryContainer. In every entry onPrimary and surfaceLight are white, and only light
 * background and surface values exist. gradientColors always holds two stops; in all entries but
 * TERRACOTTA it runs from primary to secondary, while TERRACOTTA ends on its primaryLight, and
 * since each stop is its own literal, editing primary or secondary never updates the gradient.
 */
enum class AppThemePalette(
    val id: String,
    val displayName: String,
    val subtitle: String,
    val primary: Color,
    val onPrimary: Color,
    val primaryLight: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val secondary: Color,
    val secondaryContainer: Color,
    val accent: Color,
    val backgroundLight: Color,
    val surfaceLight: Color,
    val gradientColors: List<Color>
) {
    /**
     * Declared first and returned by fromId for null, blank or unknown input; its id "navy"
     * differs from the constant name, so both strings resolve here.
     */
    SOLUHOGAR_NAVY(
        id = "navy",
        displayName = "Azul Domivia",
        subtitle = "Identidad corporativa clásica de DOMIVIA",
        primary = Color(0xFF0B2545),
        onPrimary = Color.White,
        primaryLight = Color(0xFF133E87),
        primaryContainer = Color(0xFFE0F2FE),
        onPrimaryContainer = Color(0xFF0369A1),
        secondary = Color(0xFF0284C7),
        secondaryContainer = Color(0xFFF1F5F9),
        accent = Color(0xFFD97706),
        backgroundLight = Color(0xFFF8FAFC),
        surfaceLight = Color.White,
        gradientColors = listOf(Color(0xFF0B2545), Color(0xFF0284C7))
    ),
    EMERALD_GREEN(
        id = "emerald",
        displayName = "Verde Esmeralda",
        subtitle = "Estilo fresco, ecológico y sostenible",
        primary = Color(0xFF064E3B),
        onPrimary = Color.White,
        primaryLight = Color(0xFF047857),
        primaryContainer = Color(0xFFD1FAE5),
        onPrimaryContainer = Color(0xFF065F46),
        secondary = Color(0xFF059669),
        secondaryContainer = Color(0xFFECFDF5),
        accent = Color(0xFF10B981),
        backgroundLight = Color(0xFFF7FDF9),
        surfaceLight = Color.White,
        gradientColors = listOf(Color(0xFF064E3B), Color(0xFF059669))
    ),
    INDIGO_TECH(
        id = "indigo",
        displayName = "Índigo Ejecutivo",
        subtitle = "Diseño tecnológico y contemporáneo",
        primary = Color(0xFF1E1B4B),
        onPrimary = Color.White,
        primaryLight = Color(0xFF3730A3),
        primaryContainer = Color(0xFFEDE9FE),
        onPrimaryContainer = Color(0xFF4338CA),
        secondary = Color(0xFF4F46E5),
        secondaryContainer = Color(0xFFF5F3FF),
        accent = Color(0xFF8B5CF6),
        backgroundLight = Color(0xFFF8F7FF),
        surfaceLight = Color.White,
        gradientColors = listOf(Color(0xFF1E1B4B), Color(0xFF4F46E5))
    ),
    AMBER_WARM(
        id = "amber",
        displayName = "Ámbar & Madera",
        subtitle = "Tonalidad cálida de reformas y confort hogareño",
        primary = Color(0xFF78350F),
        onPrimary = Color.White,
        primaryLight = Color(0xFFB45309),
        primaryContainer = Color(0xFFFEF3C7),
        onPrimaryContainer = Color(0xFF92400E),
        secondary = Color(0xFFD97706),
        secondaryContainer = Color(0xFFFFFBEB),
        accent = Color(0xFFF59E0B),
        backgroundLight = Color(0xFFFFFDF5),
        surfaceLight = Color.White,
        gradientColors = listOf(Color(0xFF78350F), Color(0xFFD97706))
    ),
    /**
     * Here secondaryContainer and backgroundLight hold the same value, as they also do in
     * MIDNIGHT_COPPER; changing one does not change the other.
     */
    SLATE_GRAPHITE(
        id = "graphite",
        displayName = "Grafito Minimalista",
        subtitle = "Líneas sobrias, elegantes y de alta gama",
        primary = Color(0xFF0F172A),
        onPrimary = Color.White,
        primaryLight = Color(0xFF334155),
        primaryContainer = Color(0xFFE2E8F0),
        onPrimaryContainer = Color(0xFF1E293B),
        secondary = Color(0xFF475569),
        secondaryContainer = Color(0xFFF8FAFC),
        accent = Color(0xFF38BDF8),
        backgroundLight = Color(0xFFF8FAFC),
        surfaceLight = Color.White,
        gradientColors = listOf(Color(0xFF0F172A), Color(0xFF475569))
    ),
    RUBY_PASSION(
        id = "ruby",
        displayName = "Rubí Dinámico",
        subtitle = "Color audaz para máxima visibilidad de urgencias",
        primary = Color(0xFF881337),
        onPrimary = Color.White,
        primaryLight = Color(0xFFBE123C),
        primaryContainer = Color(0xFFFFE4E6),
        onPrimaryContainer = Color(0xFF9F1239),
        secondary = Color(0xFFE11D48),
        secondaryContainer = Color(0xFFFFF1F2),
        accent = Color(0xFFFB7185),
        backgroundLight = Color(0xFFFFF5F6),
        surfaceLight = Color.White,
        gradientColors = listOf(Color(0xFF881337), Color(0xFFE11D48))
    ),
    /**
     * primaryLight and secondary share one value here, so the gradient's second stop also equals
     * primaryLight.
     */
    OCEAN_TEAL(
        id = "teal",
        displayName = "Turquesa Océano",
        subtitle = "Frescura luminosa ideal para clima, agua y piscinas",
        primary = Color(0xFF115E59),
        onPrimary = Color.White,
        primaryLight = Color(0xFF0D9488),
        primaryContainer = Color(0xFFCCFBF1),
        onPrimaryContainer = Color(0xFF134E4A),
        secondary = Color(0xFF0D9488),
        secondaryContainer = Color(0xFFF0FDFA),
        accent = Color(0xFF2DD4BF),
        backgroundLight = Color(0xFFF4FCFB),
        surfaceLight = Color.White,
        gradientColors = listOf(Color(0xFF115E59), Color(0xFF0D9488))
    ),
    TERRACOTTA(
        id = "terracotta",
        displayName = "Terracota Hogar",
        subtitle = "Tonos arcilla cálidos inspirados en arquitectura y obra",
        primary = Color(0xFF9A3412),
        onPrimary = Color.White,
        primaryLight = Color(0xFFEA580C),
        primaryContainer = Color(0xFFFFEDD5),
        onPrimaryContainer = Color(0xFF7C2D12),
        secondary = Color(0xFFC2410C),
        secondaryContainer = Color(0xFFFFF7ED),
        accent = Color(0xFFFB923C),
        backgroundLight = Color(0xFFFFFAF5),
        surfaceLight = Color.White,
        gradientColors = listOf(Color(0xFF9A3412), Color(0xFFEA580C))
    ),
    FOREST_OLIVE(
        id = "olive",
        displayName = "Bosque & Oliva",
        subtitle = "Elegancia orgánica y contraste suave en jornadas largas",
        primary = Color(0xFF365314),
        onPrimary = Color.White,
        primaryLight = Color(0xFF4D7C0F),
        primaryContainer = Color(0xFFECFCCB),
        onPrimaryContainer = Color(0xFF3F6212),
        secondary = Color(0xFF65A30D),
        secondaryContainer = Color(0xFFF7FEE7),
        accent = Color(0xFF84CC16),
        backgroundLight = Color(0xFFF9FCF4),
        surfaceLight = Color.White,
        gradientColors = listOf(Color(0xFF365314), Color(0xFF65A30D))
    ),
    ROYAL_VIOLET(
        id = "violet",
        displayName = "Púrpura Creativo",
        subtitle = "Contrastes modernos con gran legibilidad en pantalla",
        primary = Color(0xFF581C87),
        onPrimary = Color.White,
        primaryLight = Color(0xFF7E22CE),
        primaryContainer = Color(0xFFF3E8FF),
        onPrimaryContainer = Color(0xFF6B21A8),
        secondary = Color(0xFF9333EA),
        secondaryContainer = Color(0xFFFAF5FF),
        accent = Color(0xFFC084FC),
        backgroundLight = Color(0xFFFCF9FF),
        surfaceLight = Color.White,
        gradientColors = listOf(Color(0xFF581C87), Color(0xFF9333EA))
    ),
    /**
     * Its primaryContainer repeats TERRACOTTA's primaryContainer, its onPrimaryContainer repeats
     * TERRACOTTA's primary and its accent repeats the navy entry's accent; these are separate
     * literals, so editing one palette leaves the others unchanged.
     */
    MIDNIGHT_COPPER(
        id = "copper",
        displayName = "Medianoche & Cobre",
        subtitle = "Contraste premium técnico con acentos metálicos",
        primary = Color(0xFF1E293B),
        onPrimary = Color.White,
        primaryLight = Color(0xFF334155),
        primaryContainer = Color(0xFFFFEDD5),
        onPrimaryContainer = Color(0xFF9A3412),
        secondary = Color(0xFFB45309),
        secondaryContainer = Color(0xFFF8FAFC),
        accent = Color(0xFFD97706),
        backgroundLight = Color(0xFFF8FAFC),
        surfaceLight = Color.White,
        gradientColors = listOf(Color(0xFF1E293B), Color(0xFFB45309))
    );

    companion object {
        fun fromId(rawId: String?): AppThemePalette {
            // Null becomes an empty string after the safe trim, so it matches nothing and yields
            // the navy entry.
            val cleanId = rawId?.trim().orEmpty()
            // Entries are scanned in declaration order and the first whose id or constant name
            // equals the input ignoring case wins: " Teal " trims to "Teal" and matches OCEAN_TEAL
            // by id, while "ocean_teal" matches it by name. A new id must not equal another
            // entry's id or name, or the earlier entry is returned.
            return entries.firstOrNull { it.id.equals(cleanId, ignoreCase = true) || it.name.equals(cleanId, ignoreCase = true) }
                ?: SOLUHOGAR_NAVY
        }
    }
}
