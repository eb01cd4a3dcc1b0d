/*
 * Severity levels, each carrying a display label and a packed ARGB badge color.
 */
package com.example.data.security

enum class SecurityLevel(val label: String, val badgeColorHex: Long) {
    INFO("INFO", 0xFF0284C7),
    SUCCESS("SEGURO", 0xFF16A34A),
    WARNING("ALERTA", 0xFFD97706),
    DANGER("BLOQUEADO", 0xFFDC2626)
}
