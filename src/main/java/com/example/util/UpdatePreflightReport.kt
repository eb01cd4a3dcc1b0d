/*
 * Bundles a pre-install check: whether installation can proceed now, the issues found, nullable
 * APK details, and the installed version.
 */
package com.example.util

data class UpdatePreflightReport(
    val canInstallNow: Boolean,
    val issues: List<UpdateInstallIssue>,
    val apkInfo: com.example.util.ApkInspectionInfo?,
    val installedInfo: com.example.util.InstalledAppVersionInfo
)
