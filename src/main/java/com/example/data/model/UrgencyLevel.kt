/*
 * Lists request urgency options, each with a display label and badge colour.
 */
package com.example.data.model

enum class UrgencyLevel(val label: String, val badgeColorHex: Long) {
    URGENT_24H("Urgente 24h", 0xFFDC2626),
    THIS_WEEK("Esta semana", 0xFFD97706),
    FLEXIBLE("Flexible", 0xFF0284C7)
}
