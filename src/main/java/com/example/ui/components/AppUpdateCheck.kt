/*
 * Runs one update check against the shared Compose state holders. It clears the error and status
 * flags, picks a release source and publishes what it found. When auto-install is on and the
 * release is newer, it hands off to downloadAndAutoInstallRelease with the same download and
 * install state. A typed custom manifest URL takes priority and is saved through both the optional
 * callback and AppUpdateManager before it is fetched; otherwise Firestore is asked first and a
 * fixed manifest URL is the fallback. isCheckingRemote is set on entry and cleared on each exit
 * path.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.example.util.AppUpdateManager
import com.example.util.InstalledAppVersionInfo
import com.example.util.RemoteAppReleaseInfo
import com.example.util.UpdateInstallIssue
import com.example.util.UpdatePreflightReport

import java.io.File

internal suspend fun runAppUpdateCheck(
    onSaveManifestUrl: ((String) -> Unit)?,
    context: Context,
    isCheckingRemote: MutableState<Boolean>,
    isErrorState: MutableState<Boolean>,
    installStatusMessage: MutableState<String?>,
    customUrlInput: MutableState<String>,
    remoteRelease: MutableState<RemoteAppReleaseInfo?>,
    autoInstallOnDetect: MutableState<Boolean>,
    installedInfo: MutableState<InstalledAppVersionInfo>,
    lastErrorIssue: MutableState<UpdateInstallIssue?>,
    isDownloading: MutableState<Boolean>,
    downloadProgress: MutableFloatState,
    stagedApkFile: MutableState<File?>,
    preflightReport: MutableState<UpdatePreflightReport?>,
    isInstalling: MutableState<Boolean>
) {
    // Reset before any awaits so a previous failure or message is not shown while this check runs.
    isCheckingRemote.value = true
    isErrorState.value = false
    installStatusMessage.value = null
    
    // If custom URL manifest is typed, verify and load that file first
    if (customUrlInput.value.isNotBlank()) {
        onSaveManifestUrl?.invoke(customUrlInput.value.trim())
        AppUpdateManager.saveAutoUpdateSettings(context, customManifestUrl = customUrlInput.value.trim())
        val result = AppUpdateManager.fetchRemoteManifestFromUrl(customUrlInput.value)
        if (result.isSuccess) {
            val release = result.getOrThrow()
            remoteRelease.value = release
            installStatusMessage.value = "Versión encontrada: v${release.versionName} (${release.sourceLabel})."
            
            // Check if auto install on detect is enabled
            if (autoInstallOnDetect.value && release.versionCode > installedInfo.value.versionCode) {
                downloadAndAutoInstallRelease(
                    context = context,
                    isErrorState = isErrorState,
                    installStatusMessage = installStatusMessage,
                    lastErrorIssue = lastErrorIssue,
                    release = release,
                    isDownloading = isDownloading,
                    downloadProgress = downloadProgress,
                    stagedApkFile = stagedApkFile,
                    preflightReport = preflightReport,
                    isInstalling = isInstalling
                )
            }
        }
        // A Result is either success or failure, so exactly one of this block and the success
        // block above runs.
        result.exceptionOrNull()?.let {
            isErrorState.value = true
            installStatusMessage.value = "No se pudo consultar la URL: ${it.localizedMessage}"
        }
        // Cleared only after any auto-install call returns, and before the early return so the
        // Firestore path below is skipped.
        isCheckingRemote.value = false
        return
    }

    // Directamente consultamos la última versión en Firestore y caídas en el manifest
    val firestoreRelease = AppUpdateManager.checkFirestoreLatestRelease(context)
    // The manifest result is kept so a failed fetch can be reported apart from having no release.
    val fallbackResult = if (firestoreRelease == null) AppUpdateManager.fetchRemoteManifestFromUrl("https://updates.example/update-manifest.json") else null
    val finalRelease = firestoreRelease ?: fallbackResult?.getOrNull()
    
    remoteRelease.value = finalRelease
    if (finalRelease != null) {
        installStatusMessage.value = "Última versión disponible: v${finalRelease.versionName}"
        
        // --- Auto-install Orchestration ---
        if (autoInstallOnDetect.value && finalRelease.versionCode > installedInfo.value.versionCode) {
            downloadAndAutoInstallRelease(
                context = context,
                isErrorState = isErrorState,
                installStatusMessage = installStatusMessage,
                lastErrorIssue = lastErrorIssue,
                release = finalRelease,
                isDownloading = isDownloading,
                downloadProgress = downloadProgress,
                stagedApkFile = stagedApkFile,
                preflightReport = preflightReport,
                isInstalling = isInstalling
            )
        }
    } else {
        // Reached whenever neither source produced a release; unless the manifest fetch failed,
        // the message quotes the installed versionName.
        val fallbackError = fallbackResult?.exceptionOrNull()
        if (fallbackError != null) {
            isErrorState.value = true
            installStatusMessage.value = "No se pudo consultar la URL: ${fallbackError.localizedMessage}"
        } else {
            installStatusMessage.value = "Tu app está en la versión más reciente disponible (v${installedInfo.value.versionName}). También puedes seleccionar un archivo .apk o .zip descargado."
        }
    }
    isCheckingRemote.value = false
}

/**
 * The auto-install step of a check: downloads and verifies the release, then installs it at once
 * when the preflight found nothing blocking; otherwise the dialog shows the preflight issues.
 */
internal suspend fun downloadAndAutoInstallRelease(
    context: Context,
    isErrorState: MutableState<Boolean>,
    installStatusMessage: MutableState<String?>,
    lastErrorIssue: MutableState<UpdateInstallIssue?>,
    release: RemoteAppReleaseInfo,
    isDownloading: MutableState<Boolean>,
    downloadProgress: MutableFloatState,
    stagedApkFile: MutableState<File?>,
    preflightReport: MutableState<UpdatePreflightReport?>,
    isInstalling: MutableState<Boolean>
) {
    runAppUpdateDownload(
        context = context,
        release = release,
        isDownloading = isDownloading,
        isErrorState = isErrorState,
        lastErrorIssue = lastErrorIssue,
        downloadProgress = downloadProgress,
        stagedApkFile = stagedApkFile,
        preflightReport = preflightReport,
        installStatusMessage = installStatusMessage
    )
    val apk = stagedApkFile.value ?: return
    if (isErrorState.value || preflightReport.value?.canInstallNow != true) return
    installAppUpdate(
        context = context,
        apkFile = apk,
        isInstalling = isInstalling,
        isErrorState = isErrorState,
        lastErrorIssue = lastErrorIssue,
        installStatusMessage = installStatusMessage,
        remoteRelease = androidx.compose.runtime.mutableStateOf<RemoteAppReleaseInfo?>(release)
    )
}
