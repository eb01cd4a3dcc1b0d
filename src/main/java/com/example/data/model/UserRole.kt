/*
 * Lists the three selectable user roles. Each pairs a display label with a subtitle that describes
 * that area.
 */
package com.example.data.model

// ─── Role Selection Types ──────────────────────────────────────────────────────

enum class UserRole(val label: String, val subtitle: String) {
    B2C_CLIENT("Área Cliente", "Particulares • Solicitar reparaciones gratis"),
    B2B_PRO("Área Profesionales", "Profesionales • 0% comisiones • Suscripción"),
    EXECUTIVE_DASHBOARD("Estadísticas", "Panel de control • Ingresos y objetivos")
}
