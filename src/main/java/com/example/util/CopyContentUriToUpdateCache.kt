/*
 * Imports a user-picked APK or ZIP into the updates directory so it can be installed. The update
 * cache is cleared first, then the content is copied to a fixed temporary name and rejected unless
 * its header looks like ZIP/APK. The temporary file is then turned into the final APK by
 * AppUpdateManager. Any thrown exception ends as Result.failure instead of escaping.
 */
package com.example.util

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/**
 * Copies the file behind the given content URI into the updates directory, checks its ZIP/APK header
 * and resolves the final `.apk` (extracting it from a ZIP when needed).
 */
fun copyContentUriToUpdateCache(context: Context, uri: Uri): Result<File> {
    return try {
        AppUpdateManager.cleanUpdateCache(context) // Limpiar caché anterior de forma automática

        val dir = AppUpdateManager.getUpdatesDirectory(context)
        val sourceFile = File(dir, "soluhogar-local-picked.tmp")
        val apkFile = File(dir, "soluhogar-local-update.apk")

        // If openInputStream gives null, the elvis returns a failure. The use blocks close both
        // streams even if the copy throws.
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(sourceFile).use { output ->
                input.copyTo(output)
                output.flush()
            }
        } ?: return Result.failure(IllegalStateException("No se pudo abrir el archivo APK o ZIP seleccionado."))

        // A bad header stops the file before extraction, and the rejected copy is deleted.
        if (!AppUpdateManager.isValidZipApkHeader(sourceFile)) {
            sourceFile.delete()
            return Result.failure(IllegalStateException("CORRUPT_APK: El archivo seleccionado está corrupto o no es un .apk ni .zip válido."))
        }

        val resolved = AppUpdateManager.resolveApkOrExtractFromZip(
            picked = sourceFile,
            destApkFile = apkFile,
            workDir = dir
        )

        // Limpiar el temporal si es distinto del APK final
        if (sourceFile.exists() && sourceFile.absolutePath != apkFile.absolutePath) {
            // The temporary and final names always differ, so a leftover temporary file is always
            // removed here.
            sourceFile.delete()
        }
        // The result of the resolution step, success or failure, is returned unchanged.
        resolved
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
