/*
 * Packages the staged APK into a zip for sharing and reports the outcome through two Compose
 * states. The Result from AppUpdateManager.shareInstallerAsZip chooses a success message naming
 * the produced file, or an error message.
 */
package com.example.ui.components

import android.content.Context
import com.example.util.AppUpdateManager
import java.io.File

suspend fun packageInstallerAsZip(
    context: Context,
    isErrorState: androidx.compose.runtime.MutableState<Boolean>,
    installStatusMessage: androidx.compose.runtime.MutableState<String?>,
    stagedApkFile: androidx.compose.runtime.MutableState<File?>,
) {
    isErrorState.value = false
    installStatusMessage.value = "Empaquetando instalador MIAPP.zip para compartir sin errores..."
    // The staged file may be null, and shareInstallerAsZip decides how to handle that.
    val result = AppUpdateManager.shareInstallerAsZip(
        context,
        stagedApkFile.value
    )
    result.onSuccess {
        installStatusMessage.value = "✅ Archivo ${it.name} generado y listo para compartir o subir a tu web de descarga."
    }.onFailure {
        isErrorState.value = true
        // Uses a fixed message when the failure has no localized message.
        installStatusMessage.value = it.localizedMessage ?: "No se pudo empaquetar el archivo .zip."
    }
}
