/*
 * Defines three preset corner-radius sets and turns the chosen one into Material 3 Shapes for
 * small, medium and large components, with fromId mapping a string back to a preset.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

enum class AppCornerStyle(
    val id: String,
    val displayName: String,
    val subtitle: String,
    val smallDp: Int,
    val mediumDp: Int,
    val largeDp: Int
) {
    BALANCED("balanced", "Equilibrado", "Bordes clásicos Domivia", 8, 14, 20),
    SOFT("soft", "Suave / Cápsula", "Tarjetas y botones muy redondeados", 14, 22, 28),
    SHARP("sharp", "Técnico / Recto", "Líneas arquitectónicas compactas", 4, 6, 10);

    /**
     * Radii are whole dp values; extraSmall and extraLarge are not passed, so they keep the Shapes
     * defaults.
     */
    fun toShapes(): Shapes = Shapes(
        small = RoundedCornerShape(smallDp.dp),
        medium = RoundedCornerShape(mediumDp.dp),
        large = RoundedCornerShape(largeDp.dp)
    )

    companion object {
        fun fromId(rawId: String?): AppCornerStyle {
            // Null, blank or unmatched input falls back to BALANCED; the id or constant name
            // matches ignoring case, so "SOFT" and " soft " both give SOFT.
            val clean = rawId?.trim().orEmpty()
            return entries.firstOrNull { it.id.equals(clean, ignoreCase = true) || it.name.equals(clean, ignoreCase = true) }
                ?: BALANCED
        }
    }
}
