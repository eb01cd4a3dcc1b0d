package com.example.util

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun AppUpdateManager.downloadApk(
    context: Context,
    downloadUrl: String,
    onProgress: (Float) -> Unit,
    expectedSha256: String? = null
): Result<File> = withContext(Dispatchers.IO) {
    runCatching {
        AppUpdateManager.cleanUpdateCache(context)
        // Refuse to start the download when less than 50 MB are free.
        val availableMb = AppUpdateManager.getAvailableStorageMb(context)
        if (availableMb < 50) {
            error("INSUFFICIENT_STORAGE: Solo quedan $availableMb MB libres.")
        }

        val req = Request.Builder()
            .url(downloadUrl.trim())
            .get()
            .build()

        AppUpdateManager.httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code} al descargar APK")
            val body = resp.body ?: error("Archivo vacío del servidor")
            val total = body.contentLength()

            val updatesDir = AppUpdateManager.getUpdatesDirectory(context)
            val tempFile = File(updatesDir, "exampleapp-update.apk.tmp")
            val apkFile = File(updatesDir, "exampleapp-update.apk")
            if (tempFile.exists()) tempFile.delete()

            var downloaded = 0L
            body.byteStream().use { input ->
                tempFile.outputStream().use { output ->
                    val buffer = ByteArray(16_384)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        if (total > 0) onProgress((downloaded.toFloat() / total.toFloat()).coerceIn(0f, 1f))
                    }
                    output.flush()
                }
            }

            if (total > 0 && downloaded != total) {
                tempFile.delete()
                error("INCOMPLETE_DOWNLOAD: Descarga interrumpida ($downloaded de $total bytes).")
            }

            onProgress(1f)

            if (!AppUpdateManager.isValidZipApkHeader(tempFile)) {
                tempFile.delete()
                error("CORRUPT_APK: El archivo descargado no es un paquete APK ni ZIP válido (cabecera dañada).")
            }

            if (!expectedSha256.isNullOrBlank()) {
                val actual = AppUpdateManager.fileSha256Hex(tempFile)
                if (!actual.equals(expectedSha256.trim(), ignoreCase = true)) {
                    tempFile.delete()
                    error("CHECKSUM_MISMATCH: La firma SHA-256 del paquete descargado no coincide.")
                }
            }

            val resolved = AppUpdateManager.resolveApkOrExtractFromZip(tempFile, apkFile, updatesDir)
                .onFailure { tempFile.delete() }
                .getOrThrow()
            if (tempFile.exists() && tempFile.absolutePath != apkFile.absolutePath) tempFile.delete()
            resolved
        }
    }
}
