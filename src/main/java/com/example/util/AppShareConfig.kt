/*
 * Holds share links and resolves the link a QR target should encode. CUSTOM uses the caller's URL
 * but falls back to the web download link when that text is blank or whitespace.
 */
package com.example.util

data class AppShareConfig(
    val webDownloadUrl: String = "https://www.downloads.example/",
    val playStoreUrl: String = AppShareManager.defaultPlayStoreUrl(),
    val preferredTarget: QrShareTarget = QrShareTarget.WEB_DOWNLOAD
) {
    fun urlForTarget(target: QrShareTarget, customUrl: String = ""): String {
        return when (target) {
            QrShareTarget.WEB_DOWNLOAD -> webDownloadUrl
            QrShareTarget.GOOGLE_PLAY -> playStoreUrl
            QrShareTarget.CUSTOM -> customUrl.ifBlank { webDownloadUrl }
        }
    }
}
