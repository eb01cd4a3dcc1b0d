/*
 * Runs one APK update install from Compose UI through five observed states. It resets the flags,
 * calls AppUpdateManager.installApkWithSelfHealing, and maps each UpdateInstallResult variant to a
 * status message, an error flag and a suggested issue. It then clears the busy flag.
 */
package com.example.ui.components

import android.content.Context
import com.example.util.AppUpdateManager
import com.example.util.PlatformActionHelper
import com.example.util.RemoteAppReleaseInfo
import com.example.util.UpdateInstallIssue
import com.example.util.UpdateInstallResult
import java.io.File

suspend fun installAppUpdate(
    context: Context,
    apkFile: File,
    isInstalling: androidx.compose.runtime.MutableState<Boolean>,
    isErrorState: androidx.compose.runtime.MutableState<Boolean>,
    lastErrorIssue: androidx.compose.runtime.MutableState<UpdateInstallIssue?>,
    installStatusMessage: androidx.compose.runtime.MutableState<String?>,
    remoteRelease: androidx.compose.runtime.MutableState<RemoteAppReleaseInfo?>,
) {
    // Clears any error left by an earlier attempt, so the UI shows only this run's outcome.
    isInstalling.value = true
    isErrorState.value = false
    lastErrorIssue.value = null
    installStatusMessage.value = "Iniciando sesión de actualización segura en Android..."

    // Passes the release's download URL when a remote release is known, and null otherwise.
    when (val result = AppUpdateManager.installApkWithSelfHealing(
        context,
        apkFile,
        remoteRelease.value?.downloadUrl
    )) {
        is UpdateInstallResult.Success -> {
            installStatusMessage.value = "✅ ¡Actualización instalada correctamente!"
        }
        is UpdateInstallResult.NeedsUserAction -> {
            installStatusMessage.value = "Confirma la actualización en la ventana del sistema."
            // Opens the system confirmation intent through the helper, which gets a message to use
            // if it cannot open. The install itself finishes outside this function.
            PlatformActionHelper.safeStartActivity(
                context,
                result.intent,
                "No se pudo abrir el diálogo de confirmación del sistema."
            )
        }
        is UpdateInstallResult.FallbackViewLaunched -> {
            installStatusMessage.value = result.message
        }
        is UpdateInstallResult.Error -> {
            isErrorState.value = true
            installStatusMessage.value = "${result.code}: ${result.message}"
            lastErrorIssue.value = result.suggestedIssue
        }
    }
    // Every branch reaches this line, NeedsUserAction included, so the busy flag clears once the
    // dialog opens and not when the user confirms.
    isInstalling.value = false
}
