/*
 * Asks AppUpdateManager to package the installer as a zip, then shows a toast with the zip's file
 * name on success, or on failure the exception's localized message or a fallback text.
 */
package com.example.ui.components

import android.content.Context
import android.widget.Toast

import com.example.util.AppUpdateManager

suspend fun shareInstallerZip(context: Context) {
    AppUpdateManager.shareInstallerAsZip(context).onSuccess { zipFile ->
        Toast.makeText(
            context,
            "Paquete ${zipFile.name} listo en formato .zip para compartir e instalar sin bloqueos.",
            Toast.LENGTH_LONG,
        ).show()
    }.onFailure { throwable ->
        Toast.makeText(
            context,
            throwable.localizedMessage ?: "No se pudo empaquetar en .zip.",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
