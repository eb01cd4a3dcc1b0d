/*
 * Lists the QR share destinations, each with a short label and a longer uppercase badge text.
 */
package com.example.util

enum class QrShareTarget(val label: String, val badgeText: String) {
    WEB_DOWNLOAD("Web de Descarga", "WEB OFICIAL DE DESCARGA"),
    GOOGLE_PLAY("Google Play Store", "GOOGLE PLAY • PRÓXIMAMENTE"),
    CUSTOM("Enlace Manual", "ENLACE PERSONALIZADO")
}
