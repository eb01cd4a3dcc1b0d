/*
 * Models the three availability states of a professional, each holding Spanish text for a title, a
 * badge and a description, plus a hex color string. Each state also supplies Compose colors for a
 * status dot, a light container background and darker content, all in the same hue. fromId turns
 * incoming id strings, including Spanish and alternative words, into a state.
 */
package com.example.data.model

import androidx.compose.ui.graphics.Color

enum class ProAvailabilityStatus(
    val id: String,
    val title: String,
    val badgeLabel: String,
    val description: String,
    val hexColor: String
) {
    AVAILABLE(
        id = "AVAILABLE",
        title = "Disponible / En línea",
        badgeLabel = "En línea",
        description = "Disponible para atender avisos y llamadas inmediatamente",
        hexColor = "#10B981"
    ),
    BUSY(
        id = "BUSY",
        title = "Realizando un trabajo",
        badgeLabel = "En trabajo",
        description = "Realizando un trabajo en el domicilio de un cliente",
        hexColor = "#F59E0B"
    ),
    OFFLINE(
        id = "OFFLINE",
        title = "Jornada finalizada",
        badgeLabel = "Jornada terminada",
        description = "Fuera de jornada laboral o inactivo en la app",
        hexColor = "#EF4444"
    );

    /**
     * Each value equals the state's hexColor string with a full alpha byte in front, so the two
     * must be edited together.
     */
    val dotColor: Color
        get() = when (this) {
            AVAILABLE -> Color(0xFF10B981) // Vibrant Emerald
            BUSY -> Color(0xFFF59E0B)      // Vibrant Amber
            OFFLINE -> Color(0xFFEF4444)   // Vibrant Red
        }

    val containerColor: Color
        get() = when (this) {
            AVAILABLE -> Color(0xFFECFDF5) // Mint Bg
            BUSY -> Color(0xFFFFFBEB)      // Warm Bg
            OFFLINE -> Color(0xFFFEF2F2)   // Rose Bg
        }

    val contentColor: Color
        get() = when (this) {
            AVAILABLE -> Color(0xFF047857) // Dark Emerald
            BUSY -> Color(0xFFB45309)      // Dark Amber
            OFFLINE -> Color(0xFFB91C1C)   // Dark Red
        }

    companion object {
        // Unknown or null ids fall back to AVAILABLE
        fun fromId(id: String?): ProAvailabilityStatus {
            // Uppercasing first makes matching case-insensitive, so "trabajo" becomes "TRABAJO"
            // and maps to BUSY; a null id matches no listed string.
            return when (id?.uppercase()) {
                "AVAILABLE", "ONLINE", "DISPONIBLE" -> AVAILABLE
                "BUSY", "IN_PROGRESS", "TRABAJANDO", "TRABAJO" -> BUSY
                "OFFLINE", "FINALIZADA", "TERMINADA", "DESCONECTADO", "INACTIVE" -> OFFLINE
                else -> AVAILABLE
            }
        }
    }
}
