/*
 * Keeps the links used to invite people to install the app and turns them into share actions. Link
 * settings live in a private SharedPreferences file: loadConfig reads them with fallbacks, and
 * saveConfig normalizes them through normalizeAndValidateUrl before writing. fetchConfigFromCloud
 * pulls one Firestore document, normalizes it and writes it locally through saveConfig, while
 * syncConfigToCloudNonBlocking pushes the same fields the other way. Both cloud calls run on the
 * IO dispatcher with a time limit and report failure as null or a failed Result instead of
 * throwing. For sharing, shareQrPosterImage validates the link, renders a QR poster to a cached
 * PNG and opens a chooser, falling back to the clipboard or a text share.
 */
package com.example.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.tasks.await

object AppShareManager {
    private const val PREFS_NAME = "soluhogar_share_links"
    private const val KEY_WEB_DOWNLOAD_URL = "web_download_url"
    private const val KEY_PLAY_STORE_URL = "play_store_url"
    /**
     * The target is stored by its enum constant name, so renaming a QrShareTarget constant makes
     * previously saved values fall back to WEB_DOWNLOAD on the next load.
     */
    private const val KEY_PREFERRED_TARGET = "preferred_target"

    const val DEFAULT_WEB_DOWNLOAD_URL = "https://www.homefix.example/"
    /**
     * Builds the store details link by appending the application id as the id query parameter;
     * callers that pass nothing get the built-in id.
     */
    fun defaultPlayStoreUrl(applicationId: String = "com.aistudio.soluhogar.khyz"): String {
        return "https://play.google.com/store/apps/details?id=$applicationId"
    }

    /**
     * Never returns missing values: an absent or blank stored URL is replaced by its default, and
     * a stored target name that matches no QrShareTarget constant becomes WEB_DOWNLOAD. Stored
     * URLs are not re-validated here, because saveConfig only ever writes normalized ones.
     */
    fun loadConfig(context: Context): AppShareConfig {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val webUrl = prefs.getString(KEY_WEB_DOWNLOAD_URL, null)
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_WEB_DOWNLOAD_URL
        val playUrl = prefs.getString(KEY_PLAY_STORE_URL, null)
            ?.takeIf { it.isNotBlank() }
            ?: defaultPlayStoreUrl()
        val preferredTargetName = prefs.getString(KEY_PREFERRED_TARGET, null)
        val preferredTarget = QrShareTarget.entries.find { it.name == preferredTargetName }
            ?: QrShareTarget.WEB_DOWNLOAD

        return AppShareConfig(
            webDownloadUrl = webUrl,
            playStoreUrl = playUrl,
            preferredTarget = preferredTarget
        )
    }

    fun normalizeAndValidateUrl(rawUrl: String): String? {
        val trimmed = rawUrl.trim()
        if (trimmed.isBlank()) return null

        // Prevent spaces inside URL
        if (trimmed.contains(" ")) return null

        // Ensure protocol exists if omitted
        val finalUrl = if (trimmed.startsWith("https://", ignoreCase = true) || 
            trimmed.startsWith("http://", ignoreCase = true)) {
            trimmed
        } else {
            "https://$trimmed"
        }

        // Minimal validation - ensure it has a domain part (e.g. "something.com")
        val domain = finalUrl.substringAfter("://")
            .substringBefore("/")
            .substringBefore("?")
            .substringBefore(":")
        // The host is cut at the first slash, question mark and colon, so "a.b:80/x?y" yields
        // "a.b" and passes. ".b" or "a." fail on the leading or trailing dot.
        if (domain.isBlank() || !domain.contains(".") || domain.startsWith(".") || domain.endsWith(".")) {
            return null
        }

        return finalUrl
    }

    /**
     * Invalid links are not rejected but replaced by their defaults, so the returned config, which
     * is what was actually stored, can differ from the arguments.
     */
    fun saveConfig(
        context: Context,
        webDownloadUrl: String,
        playStoreUrl: String = defaultPlayStoreUrl(),
        preferredTarget: QrShareTarget = QrShareTarget.WEB_DOWNLOAD
    ): AppShareConfig {
        val webNormalized = normalizeAndValidateUrl(webDownloadUrl) ?: DEFAULT_WEB_DOWNLOAD_URL
        val playNormalized = normalizeAndValidateUrl(playStoreUrl) ?: defaultPlayStoreUrl()

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a loadConfig right after this call already sees the new values.
        prefs.edit()
            .putString(KEY_WEB_DOWNLOAD_URL, webNormalized)
            .putString(KEY_PLAY_STORE_URL, playNormalized)
            .putString(KEY_PREFERRED_TARGET, preferredTarget.name)
            .apply()

        return AppShareConfig(webNormalized, playNormalized, preferredTarget)
    }

    /**
     * Yields null whenever cloud access is unavailable: a blank database id resource, or any
     * Throwable during app initialization or instance lookup. Callers treat null as having no
     * cloud.
     */
    private fun getNamedFirestore(context: Context): com.google.firebase.firestore.FirebaseFirestore? {
        return try {
            val appContext = context.applicationContext
            // Initializes the default Firebase app only if none exists yet, so repeated calls do
            // not initialize it twice.
            if (com.google.firebase.FirebaseApp.getApps(appContext).isEmpty()) {
                com.google.firebase.FirebaseApp.initializeApp(appContext)
            }
            val dbId = appContext.getString(com.example.R.string.firestore_database_id)
            if (dbId.isNotBlank()) {
                com.google.firebase.firestore.FirebaseFirestore.getInstance(dbId)
            } else {
                null
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * A null result means the 3.5-second limit ran out; a failed Result carries the exception.
     * When no Firestore instance is available, the call still succeeds without writing anything.
     */
    suspend fun syncConfigToCloudNonBlocking(
        context: Context,
        config: AppShareConfig
    ): Result<Unit>? {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            kotlinx.coroutines.withTimeoutOrNull(3500L) {
                runCatching {
                    val firestore = getNamedFirestore(context)
                    if (firestore != null) {
                        val data = mapOf(
                            "webDownloadUrl" to config.webDownloadUrl,
                            "playStoreUrl" to config.playStoreUrl,
                            "preferredTarget" to config.preferredTarget.name,
                            "updatedAt" to com.google.firebase.firestore.FieldValue.serverTimestamp()
                        )
                        // The merge option updates only these four fields and leaves any other
                        // fields in the shared document untouched; fetchConfigFromCloud reads the
                        // same path.
                        firestore.collection("app_updates")
                            .document("share_links")
                            .set(data, com.google.firebase.firestore.SetOptions.merge())
                            .await()
                    }
                }
            }
        }
    }

    /**
     * Returns null on timeout, on any exception, when no Firestore instance is available, or when
     * the document does not exist. Otherwise the cloud values replace the local settings and the
     * saved config is returned.
     */
    suspend fun fetchConfigFromCloud(
        context: Context
    ): AppShareConfig? {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            kotlinx.coroutines.withTimeoutOrNull(3500L) {
                val result = runCatching {
                    // Leaving runCatching with null here makes a missing Firestore instance look
                    // the same as a missing document to the caller.
                    val firestore = getNamedFirestore(context) ?: return@runCatching null
                    val doc = firestore.collection("app_updates")
                        .document("share_links")
                        .get()
                        .await()
                    if (doc.exists()) {
                        val webUrlRaw = doc.getString("webDownloadUrl")
                        val playUrlRaw = doc.getString("playStoreUrl")
                        val prefTargetName = doc.getString("preferredTarget")

                        // Each cloud field is checked on its own: a missing or invalid web URL
                        // falls back to its default without affecting the Play URL or the target.
                        val webUrl = if (webUrlRaw != null) {
                            normalizeAndValidateUrl(webUrlRaw) ?: DEFAULT_WEB_DOWNLOAD_URL
                        } else DEFAULT_WEB_DOWNLOAD_URL

                        val playUrl = if (playUrlRaw != null) {
                            normalizeAndValidateUrl(playUrlRaw) ?: defaultPlayStoreUrl()
                        } else defaultPlayStoreUrl()

                        val target = QrShareTarget.entries.find { it.name == prefTargetName } 
                            ?: QrShareTarget.WEB_DOWNLOAD

                        // Update local cache config immediately
                        saveConfig(context, webUrl, playUrl, target)
                    } else {
                        null
                    }
                }.getOrNull()
                result
            }
        }
    }

    /**
     * The when covers every QrShareTarget, so adding a target stops compilation until a text is
     * given here and in the poster subtitle below.
     */
    fun buildShareInvitationText(url: String, target: QrShareTarget): String {
        return when (target) {
            QrShareTarget.GOOGLE_PLAY -> {
                "🔧 Descarga SOLUHOGAR en Google Play (reparaciones del hogar 0% comisiones): $url"
            }
            QrShareTarget.WEB_DOWNLOAD -> {
                "🔧 Descarga SOLUHOGAR desde nuestra web oficial mientras llega a Google Play (reparaciones del hogar sin comisiones): $url"
            }
            QrShareTarget.CUSTOM -> {
                "🔧 Descarga la app SOLUHOGAR aquí (reparaciones y servicios del hogar 0% comisiones): $url"
            }
        }
    }

    /**
     * The toast is shown whether or not a clipboard service was obtained.
     */
    fun copyLinkToClipboard(context: Context, url: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clip = ClipData.newPlainText("Enlace SOLUHOGAR", url)
        clipboard?.setPrimaryClip(clip)
        Toast.makeText(context, "Enlace copiado al portapapeles.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Encoding, rendering and file writing all run on the calling thread; an IOException from the
     * file stream reaches the caller.
     */
    @Throws(IOException::class)
    fun exportQrPosterToCache(
        context: Context,
        url: String,
        target: QrShareTarget
    ): File {
        val matrix = QrCodeGenerator.encode(url)
        val label = target.badgeText
        val subtitle = when (target) {
            QrShareTarget.GOOGLE_PLAY -> "Escanea para abrir SOLUHOGAR en Google Play"
            QrShareTarget.WEB_DOWNLOAD -> "Escanea para descargar desde la web oficial"
            QrShareTarget.CUSTOM -> "Escanea con la cámara para descargar SOLUHOGAR"
        }

        val posterBitmap = QrCodeGenerator.renderBrandedPosterBitmap(
            matrix = matrix,
            title = "SOLUHOGAR",
            subtitle = subtitle,
            urlText = url,
            badgeLabel = label
        )

        val cacheDir = File(context.cacheDir, "qr_share")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        // The fixed file name means each export overwrites the previous poster, so the cache holds
        // at most one.
        val outFile = File(cacheDir, "soluhogar_qr_descarga.png")

        try {
            FileOutputStream(outFile).use { out ->
                posterBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
            }
        } finally {
            // Recycling in finally frees the bitmap even when compress or the stream throws;
            // wrapping it in runCatching keeps a recycle error from hiding that original
            // exception.
            runCatching { posterBitmap.recycle() }
        }

        return outFile
    }

    /**
     * Returns true only when the chooser was started. An invalid URL returns false before anything
     * is rendered. A failed start copies the link to the clipboard, and any exception along the
     * way falls back to a WhatsApp text share; both of these also return false.
     */
    fun shareQrPosterImage(
        context: Context,
        url: String,
        target: QrShareTarget
    ): Boolean {
        val finalUrl = normalizeAndValidateUrl(url) ?: return false
        val shareText = buildShareInvitationText(finalUrl, target)

        return runCatching {
            val imgFile = exportQrPosterToCache(context, finalUrl, target)
            // getUriForFile throws when no provider with this authority covers the cache file,
            // which sends the flow to the WhatsApp fallback.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                imgFile
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, shareText)
                putExtra(Intent.EXTRA_SUBJECT, "Descarga SOLUHOGAR")
                // The read grant lets the receiving app open the content URI without file
                // permissions of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val choose = Intent.createChooser(shareIntent, "Compartir Código QR SOLUHOGAR")
            if (PlatformActionHelper.safeStartActivity(context, choose)) {
                true
            } else {
                copyLinkToClipboard(context, finalUrl)
                false
            }
        }.getOrElse {
            // This fallback shares only the invitation text; the poster is not attached.
            PlatformActionHelper.shareViaWhatsApp(context, shareText, "Compartir SOLUHOGAR")
            false
        }
    }
}
