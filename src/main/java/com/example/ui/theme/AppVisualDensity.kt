/*
 * Lists three reading densities with a font scale each and maps a stored identifier back to one,
 * defaulting to standard.
 */
package com.example.ui.theme

/**
 * Ritmo visual de la app: ajusta la escala tipográfica para una lectura más compacta o más amplia.
 */
enum class AppVisualDensity(
    val id: String,
    val displayName: String,
    val subtitle: String,
    val fontScale: Float
) {
    COMPACT(
        id = "compact",
        displayName = "Compacto",
        subtitle = "Más datos visibles en pantalla",
        fontScale = 0.94f
    ),
    STANDARD(
        id = "standard",
        displayName = "Estándar",
        subtitle = "Balance recomendado de lectura",
        fontScale = 1.00f
    ),
    COMFORTABLE(
        id = "comfortable",
        displayName = "Amplio",
        subtitle = "Tipografía más grande y legible",
        fontScale = 1.08f
    );

    companion object {
        /**
         * Compares the trimmed input with each entry's id or enum name, ignoring case, so "
         * COMPACT " resolves to COMPACT; null, blank or unknown input gives STANDARD.
         */
        fun fromId(rawId: String?): AppVisualDensity {
            val clean = rawId?.trim().orEmpty()
            return entries.firstOrNull { item ->
                item.id.equals(clean, ignoreCase = true) || item.name.equals(clean, ignoreCase = true)
            } ?: STANDARD
        }
    }
}
