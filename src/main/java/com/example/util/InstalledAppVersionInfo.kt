package com.example.util

/**
 * Información de versión y plataforma de la app en ejecución.
 */
data class InstalledAppVersionInfo(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val signingSha256: String?,
    val androidApiLevel: Int,
    val androidReleaseName: String,
    val freeStorageMb: Long,
)
