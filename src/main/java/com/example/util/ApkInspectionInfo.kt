/*
 * Holds facts read from one APK: identity, version, optional signing digest and size in megabytes.
 */
package com.example.util

import java.io.File

data class ApkInspectionInfo(
    val file: File,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val signingSha256: String?,
    val sizeMb: Double
)
