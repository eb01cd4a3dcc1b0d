/*
 * Passes a picked file to AppUpdateManager's APK inspection and preflight checks and returns their
 * report.
 */
package com.example.ui.components

import android.content.Context
import com.example.util.AppUpdateManager
import com.example.util.UpdatePreflightReport
import java.io.File

fun inspectPickedPackage(context: Context, file: File): UpdatePreflightReport {
    return AppUpdateManager.inspectApkAndRunPreflight(context, file)
}
