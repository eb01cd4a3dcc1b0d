package com.example.util

/**
 * Preferencias del motor de actualizaciones OTA.
 */
data class AutoUpdateSettings(
    val autoInstallOnDetect: Boolean = true,
    /** URL completa del manifiesto JSON. */
    val customManifestUrl: String = "",
)
