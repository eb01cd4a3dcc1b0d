/*
 * Downloads the APK of a given release with a SHA-256 check and streams progress into
 * downloadProgress. On success it stages the file and runs AppUpdateManager's preflight
 * inspection, so the status text tells whether install can go ahead. On failure it sets the error
 * flag and records an UpdateInstallIssue whose fix action offers a re-download or a manual APK
 * pick.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.example.util.AppUpdateManager
import com.example.util.RemoteAppReleaseInfo
import com.example.util.UpdateFixAction
import com.example.util.UpdateInstallIssue
import com.example.util.UpdatePreflightReport

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runAppUpdateDownload(
    context: Context,
    release: RemoteAppReleaseInfo,
    isDownloading: MutableState<Boolean>,
    isErrorState: MutableState<Boolean>,
    lastErrorIssue: MutableState<UpdateInstallIssue?>,
    downloadProgress: MutableFloatState,
    stagedApkFile: MutableState<File?>,
    preflightReport: MutableState<UpdatePreflightReport?>,
    installStatusMessage: MutableState<String?>
) {
    isDownloading.value = true
    isErrorState.value = false
    lastErrorIssue.value = null
    // Restart the bar from zero so a value left by an earlier attempt is not shown.
    downloadProgress.floatValue = 0f
    val result = AppUpdateManager.downloadApk(
        context = context,
        downloadUrl = release.downloadUrl,
        expectedSha256 = release.expectedSha256,
        onProgress = { progress ->
            downloadProgress.floatValue = progress
        }
    )
    // Cleared before the preflight step, so the downloading state ends even while the APK is still
    // being inspected.
    isDownloading.value = false
    if (result.isSuccess) {
        val downloadedFile = result.getOrThrow()
        stagedApkFile.value = downloadedFile
        // Inmediatamente escanear y correr verificador preventivo
        val preflight = withContext(Dispatchers.IO) { AppUpdateManager.inspectApkAndRunPreflight(context, downloadedFile) }
        preflightReport.value = preflight
        installStatusMessage.value = if (preflight.canInstallNow) {
            "Descarga verificada sin errores. Pulsa 'Instalar Actualización'."
        } else {
            "Descargado, pero se detectaron problemas previos que puedes corregir abajo."
        }
    }
    result.exceptionOrNull()?.let {
        isErrorState.value = true
        // localizedMessage can be null; the fixed text is used then, and it is also copied into
        // the issue description below.
        installStatusMessage.value = it.localizedMessage ?: "Error descargando el paquete APK."
        lastErrorIssue.value = UpdateInstallIssue(
            code = "DOWNLOAD_OR_CHECKSUM_FAILED",
            title = "Fallo en la descarga o integridad del APK",
            explanation = installStatusMessage.value ?: "",
            autoFixLabel = "Limpiar Caché y Reintentar",
            fixAction = UpdateFixAction.REDOWNLOAD_OR_PICK_APK
        )
    }
}
