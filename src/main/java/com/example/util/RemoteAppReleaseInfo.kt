/*
 * Describes a release offered remotely; the checksum is optional, isMandatory defaults to false,
 * and sourceLabel has a fixed default.
 */
package com.example.util

data class RemoteAppReleaseInfo(
    val versionCode: Long,
    val versionName: String,
    val downloadUrl: String,
    val releaseNotes: String,
    val expectedSha256: String? = null,
    val isMandatory: Boolean = false,
    val sourceLabel: String = "Servidor de Actualizaciones"
)
