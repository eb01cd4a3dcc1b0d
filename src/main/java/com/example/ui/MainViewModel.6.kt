/*
 * Holds the screen's shared state as StateFlows: the legal company profile, the signed-in account,
 * progress for the self-update installer, and the configuration for QR link sharing. The updater
 * runs in one coroutine. It downloads the release with progress between 0.05 and 0.85, falls back
 * to the browser if the download fails, and otherwise installs the APK and turns the result into a
 * status message. Both save methods write locally first and publish the result. They then sync to
 * the cloud in viewModelScope, log a security event for director admin sessions, and finally call
 * onResult.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.UserAccountEntity
import com.example.data.repository.SoluhogarRepository
import com.example.util.AppShareConfig
import com.example.util.AppShareManager
import com.example.util.AppUpdateManager
import com.example.util.LegalCompanyConfig
import com.example.util.LegalConfigManager
import com.example.util.QrShareTarget
import com.example.util.RemoteAppReleaseInfo
import com.example.util.UpdateInstallResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: SoluhogarRepository
    
    // --- Legal Company Profile Configuration StateFlow ---
    private val _legalCompanyConfig = MutableStateFlow(LegalConfigManager.getConfig(application))

    // --- Account and Automatic Updater State Flows ---
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    private val _isAutoUpdating = MutableStateFlow(false)
    private val _autoUpdateProgress = MutableStateFlow(0f)
    private val _autoUpdateStatusMessage = MutableStateFlow("")
    private val _autoUpdatePendingIntent = MutableStateFlow<Intent?>(null)
    /**
     * Version code of the last release this view model started installing; it is written before
     * each launch and never cleared, so it only matters together with _isAutoUpdating.
     */
    private var autoInstallInFlightVersionCode: Long? = null

    /**
     * Apps installed from Google Play only get a status message and download nothing; every other
     * install path ends with _isAutoUpdating back at false.
     */
    fun runAutomaticUpdateInstaller(context: Context, release: RemoteAppReleaseInfo) {
        if (AppUpdateManager.isInstalledFromGooglePlay(context)) {
            _autoUpdateStatusMessage.value = "Nueva versión v${release.versionName} disponible en Google Play Store."
            return
        }
        // A repeat call is ignored only while a run is active for the same version code; a
        // different version code launches another coroutine alongside the first.
        if (_isAutoUpdating.value && autoInstallInFlightVersionCode == release.versionCode) {
            return
        }
        autoInstallInFlightVersionCode = release.versionCode
        viewModelScope.launch {
            _isAutoUpdating.value = true
            _autoUpdateProgress.value = 0.05f
            _autoUpdateStatusMessage.value = "Descargando actualización v${release.versionName}..."

            val downloadRes = AppUpdateManager.downloadApk(
                context = context,
                apkUrl = release.downloadUrl,
                expectedSha256 = release.expectedSha256,
            ) { progress ->
                _autoUpdateProgress.value = (progress * 0.85f).coerceIn(0.05f, 0.85f)
            }

            if (downloadRes.isFailure) {
                val reason = downloadRes.exceptionOrNull()
                // Download failed: fall back to opening the download in the browser on the main thread
                val outcome = withContext(Dispatchers.Main) {
                    AppUpdateManager.openDownloadInBrowser(context, release.downloadUrl)
                }
                // On a browser-launch error the message comes from the original download
                // exception, not from the fallback, and a generic manual-update prompt is used
                // when that exception has no message.
                val finalMessage = when (outcome) {
                    is UpdateInstallResult.FallbackViewLaunched -> outcome.message
                    is UpdateInstallResult.Error -> reason?.localizedMessage ?: "Pulsa para completar la actualización manualmente."
                    else -> "Descarga lista."
                }
                _autoUpdateStatusMessage.value = finalMessage
                _isAutoUpdating.value = false
                return@launch
            }

            // Cannot throw here, because the failure case returned above.
            val apkFile = downloadRes.getOrThrow()
            _autoUpdateProgress.value = 0.92f
            _autoUpdateStatusMessage.value = "Verificando integridad del paquete v${release.versionName}..."

            val installResult = AppUpdateManager.installApkWithSelfHealing(
                context = context,
                verifiedApk = apkFile,
                downloadUrl = release.downloadUrl,
            )
            // Only the Error branch leaves progress unchanged, so it stays at 0.92; the other
            // three outcomes mark it complete at 1.
            when (installResult) {
                is UpdateInstallResult.Success -> {
                    _autoUpdateProgress.value = 1f
                    _autoUpdateStatusMessage.value = "✅ Actualización v${release.versionName} instalada automáticamente."
                    _isAutoUpdating.value = false
                }
                is UpdateInstallResult.NeedsUserAction -> {
                    _autoUpdateProgress.value = 1f
                    // The system installer intent is only published here for the UI to start; this
                    // class never resets it.
                    _autoUpdatePendingIntent.value = installResult.intent
                    _autoUpdateStatusMessage.value = "Paquete v${release.versionName} verificado. Confirma la actualización en el instalador del sistema."
                    _isAutoUpdating.value = false
                }
                is UpdateInstallResult.FallbackViewLaunched -> {
                    _autoUpdateProgress.value = 1f
                    _autoUpdateStatusMessage.value = "Instalador del sistema abierto para v${release.versionName}."
                    _isAutoUpdating.value = false
                }
                is UpdateInstallResult.Error -> {
                    _autoUpdateStatusMessage.value = "${installResult.code}: ${installResult.message}"
                    _isAutoUpdating.value = false
                }
            }
        }
    }

    // --- Official Web Link QR Sharing State Flows ---
    private val _appShareConfig = MutableStateFlow(AppShareManager.loadConfig(application))
    val appShareConfig: StateFlow<AppShareConfig> = _appShareConfig

    private val _showShareQrDialog = MutableStateFlow(false)
    val showShareQrDialog: StateFlow<Boolean> = _showShareQrDialog

    private val _shareQrInitialTarget = MutableStateFlow<QrShareTarget>(QrShareTarget.WEB_DOWNLOAD)
    val shareQrInitialTarget: StateFlow<QrShareTarget> = _shareQrInitialTarget

    /**
     * Reloads the stored config on every open, so saved changes appear. An explicit initialTarget
     * takes precedence over the stored preferred target.
     */
    fun openShareQrDialog(initialTarget: QrShareTarget? = null) {
        _appShareConfig.value = AppShareManager.loadConfig(getApplication())
        _shareQrInitialTarget.value = initialTarget ?: _appShareConfig.value.preferredTarget
        _showShareQrDialog.value = true
    }

    fun closeShareQrDialog() {
        _showShareQrDialog.value = false
    }

    fun saveOfficialShareUrls(
        webDownloadUrl: String,
        preferredTarget: QrShareTarget = QrShareTarget.WEB_DOWNLOAD,
        onResult: (Boolean, String) -> Unit = { _, _ -> },
    ) {
        // An invalid URL reports failure synchronously and returns before anything is saved or
        // synced.
        val validatedUrl = AppShareManager.normalizeAndValidateUrl(webDownloadUrl) ?: run {
            onResult(false, "Introduce una URL web válida (ej. https://www.empresa.example/).")
            return
        }
        val updated = AppShareManager.saveConfig(
            context = getApplication(),
            webDownloadUrl = validatedUrl,
            playStoreUrl = _appShareConfig.value.playStoreUrl,
            preferredTarget = preferredTarget,
        )
        // Local state is updated before the cloud sync starts, so the dialog shows the new link
        // whatever the sync does; onResult always reports success after the sync call returns.
        _appShareConfig.value = updated
        viewModelScope.launch {
            AppShareManager.syncConfigToCloudNonBlocking(getApplication(), updated)
            val actor = _currentAccount.value?.email
            // The security event is written only for a director admin session, using a fixed actor
            // email when the account has none.
            if (isDirectorAdminSession(_currentAccount.value)) {
                repository.logSecurityEvent(
                    "SHARE_WEB_URL_UPDATED",
                    actor ?: "director@empresa.example",
                    "127.0.0.1",
                    "Enlace web oficial para compartir por QR guardado: ${updated.webDownloadUrl}",
                )
            }
            onResult(
                true,
                "✅ Enlace web oficial guardado para generar códigos QR: ${updated.webDownloadUrl}",
            )
        }
    }

    fun saveLegalCompanyConfig(config: LegalCompanyConfig, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        // The value returned by saveConfig, not the caller's config, is what gets published,
        // synced and logged.
        val clean = LegalConfigManager.saveConfig(getApplication(), config)
        _legalCompanyConfig.value = clean
        viewModelScope.launch {
            val cloudResult = LegalConfigManager.syncConfigToCloud(getApplication(), clean)
            if (isDirectorAdminSession(_currentAccount.value)) {
                repository.logSecurityEvent(
                    "LEGAL_CONFIG_UPDATED",
                    _currentAccount.value?.email ?: "director@empresa.example",
                    "127.0.0.1",
                    "Datos legales actualizados: ${clean.companyName} (${clean.taxId})",
                )
            }
            // A failed cloud sync still counts as success, because the data was saved locally;
            // only the message changes to ask the user to sign in for cloud sync.
            val msg = if (cloudResult.isSuccess) {
                "✅ Datos legales y fiscales guardados localmente y sincronizados en la nube."
            } else {
                "✅ Datos legales guardados en el dispositivo (inicia sesión con Google Director para sincronizar en la nube)."
            }
            onResult(true, msg)
        }
    }

}
