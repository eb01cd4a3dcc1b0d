/*
 * Shares an installer ZIP by turning it into a FileProvider content URI, wrapping it in a send
 * intent with a chooser, and handing that to PlatformActionHelper; any failure is swallowed.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Comparte el ZIP del instalador APK por FileProvider.
 */
suspend fun shareInstallerAsZip(context: Context, zipFile: File) {
    // runCatching discards exceptions, such as getUriForFile rejecting a file outside the
    // provider's configured paths, so callers get no error.
    runCatching {
        val authority = context.packageName + ".fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, zipFile)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Instalador CASAFIX (CASAFIX.zip)")
            putExtra(
                Intent.EXTRA_TEXT,
                "Paquete CASAFIX en formato .zip para descarga e instalación segura sin bloqueos. Ábrelo desde el Actualizador de CASAFIX o extrae CASAFIX.apk.",
            )
            // Without this grant, the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, "Compartir instalador CASAFIX.zip")
        PlatformActionHelper.safeStartActivity(context, chooser)
    }
}
