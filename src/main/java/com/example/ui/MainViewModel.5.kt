/*
 * Holds the main screen's state as read-only StateFlows, each backed by a private mutable flow
 * that only this class writes. It covers the signed-in role and account, session restore, demo
 * mode, and the in-app update workflow. Saving a session writes it to preferences and then
 * schedules periodic background sync. Stopping cloud sync cancels the collected jobs. For updates,
 * a one-time automatic check hands any remote release to handleDetectedRemoteRelease, which
 * publishes it only if it is newer than the installed build, sends notifications, and can start
 * the installer.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.background.SoluhogarBackgroundEngine
import com.example.data.local.UserAccountEntity
import com.example.data.model.UserRole
import com.example.data.preferences.AppPreferencesManager
import com.example.data.repository.SoluhogarRepository
import com.example.util.AppUpdateManager
import com.example.util.RemoteAppReleaseInfo
import com.example.util.SystemNotificationHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Cleared together with cloudSyncJobs when realtime sync stops, so a null value goes with an
     * empty job list.
     */
    private var activeCloudSyncUid: String? = null
    /**
     * Marked volatile so that writes made from one thread are seen by readers on other threads;
     * persistActiveSession sets it to true.
     */
    @Volatile
    private var hasExplicitSessionAction = false
    /**
     * Guard that lets the automatic update check run once per view model instance unless a caller
     * forces it.
     */
    private var autoUpdateCheckStarted = false
    private lateinit var repository: SoluhogarRepository
    private var cloudSyncJobs: List<Job> = emptyList()

    private lateinit var _currentRole: MutableStateFlow<UserRole>
    lateinit var currentRole: StateFlow<UserRole>
        private set
    private lateinit var _currentAccount: MutableStateFlow<UserAccountEntity?>
    lateinit var currentAccount: StateFlow<UserAccountEntity?>
        private set
    private lateinit var _isRestoringSession: MutableStateFlow<Boolean>
    lateinit var isRestoringSession: StateFlow<Boolean>
        private set
    lateinit var isAdminLoggedIn: StateFlow<Boolean>
        private set
    lateinit var showAccountAuthDialog: StateFlow<Boolean>
        private set
    lateinit var socialPrefill: StateFlow<SocialRegistrationPrefill>
        private set
    lateinit var isDemoModeEnabled: StateFlow<Boolean>
        private set

    private val _showAppUpdateDialog = MutableStateFlow(false)
    lateinit var showAppUpdateDialog: StateFlow<Boolean>
        private set
    private lateinit var _autoInstallUpdatesEnabled: MutableStateFlow<Boolean>
    lateinit var autoInstallUpdatesEnabled: StateFlow<Boolean>
        private set
    private lateinit var _customUpdateManifestUrl: MutableStateFlow<String>
    lateinit var customUpdateManifestUrl: StateFlow<String>
        private set
    /**
     * Set only to a release whose versionCode is higher than the installed one, and reset to null
     * when the user dismisses it.
     */
    private val _availableAppUpdate = MutableStateFlow<RemoteAppReleaseInfo?>(null)
    lateinit var availableAppUpdate: StateFlow<RemoteAppReleaseInfo?>
        private set
    private val _isAutoUpdating = MutableStateFlow(false)
    lateinit var isAutoUpdating: StateFlow<Boolean>
        private set
    lateinit var autoUpdateProgress: StateFlow<Float>
        private set
    private val _autoUpdateStatusMessage = MutableStateFlow<String?>(null)
    lateinit var autoUpdateStatusMessage: StateFlow<String?>
        private set
    private val _autoUpdatePendingIntent = MutableStateFlow<Intent?>(null)
    lateinit var autoUpdatePendingIntent: StateFlow<Intent?>
        private set

    /**
     * Detiene la sincronización en tiempo real con la nube cancelando sus trabajos activos.
     */
    private fun stopCloudRealtimeSync() {
        // The uid is cleared and the jobs are cancelled before refreshIntegrationsStatus runs, so
        // the refreshed status already sees sync as stopped.
        activeCloudSyncUid = null
        cloudSyncJobs.forEach { it.cancel() }
        cloudSyncJobs = emptyList()
        refreshIntegrationsStatus()
    }

    /**
     * Verifica si la sesión activa pertenece al usuario directivo con rol de administrador.
     */
    fun isDirectorAdminSession(account: UserAccountEntity? = _currentAccount.value): Boolean {
        // The role must equal "ADMIN" exactly, with case counting, while the email match ignores
        // case; a null account yields false through the safe call.
        return account?.role == "ADMIN" &&
            ("director@soluhogar-admin.example".equals(account.email, ignoreCase = true))
    }

    /**
     * Guarda la sesión activa en las preferencias y programa la sincronización periódica.
     */
    private fun persistActiveSession(account: UserAccountEntity, uiRole: UserRole = _currentRole.value) {
        // The UI leaves its restoring state as soon as a session is saved explicitly.
        hasExplicitSessionAction = true
        _isRestoringSession.value = false
        val app = getApplication<Application>()
        // The UI role is stored by its enum name; when no role is passed, the role currently shown
        // is used.
        AppPreferencesManager.saveActiveSession(
            app,
            account.id,
            account.email,
            account.role,
            uiRole.name
        )
        // Catching Throwable also covers Errors, so the session stays saved even if scheduling
        // fails.
        try {
            SoluhogarBackgroundEngine.schedulePeriodicSync(app)
        } catch (e: Throwable) {
            // Un fallo al programar la sincronización no invalida la sesión guardada.
        }
    }

    fun openAppUpdateDialog() {
        _showAppUpdateDialog.value = true
    }

    fun closeAppUpdateDialog() {
        _showAppUpdateDialog.value = false
    }

    fun clearAutoUpdatePendingIntent() {
        _autoUpdatePendingIntent.value = null
    }

    fun dismissAvailableAppUpdate() {
        _availableAppUpdate.value = null
        _autoUpdateStatusMessage.value = null
    }

    fun setAutoInstallUpdatesEnabled(enabled: Boolean) {
        _autoInstallUpdatesEnabled.value = enabled
        AppUpdateManager.saveAutoUpdateSettings(getApplication(), autoUpdateEnabled = enabled)
        val pendingRelease = _availableAppUpdate.value
        // The installer starts only when auto-install is being turned on, a release is waiting and
        // no install is running, which avoids a second run alongside an active one.
        if (enabled && pendingRelease != null && !_isAutoUpdating.value) {
            runAutomaticUpdateInstaller(getApplication(), pendingRelease)
        }
    }

    fun setCustomUpdateManifestUrl(url: String) {
        // Surrounding whitespace is removed before the URL reaches both the flow and stored
        // settings, so " url " is stored as "url".
        val clean = url.trim()
        _customUpdateManifestUrl.value = clean
        AppUpdateManager.saveAutoUpdateSettings(getApplication(), customManifestUrl = clean)
    }

    fun checkForAppUpdatesAutomatically(
        context: Context = getApplication(),
        forceCheck: Boolean = false
    ) {
        // The flag is set before the coroutine launches, so a second call made while the first
        // check is still running also returns early.
        if (autoUpdateCheckStarted && !forceCheck) return
        autoUpdateCheckStarted = true
        viewModelScope.launch {
            checkForAppUpdatesAutomaticallyBlock(context)
        }
    }

    /**
     * The default for autoRunInstaller is read from the current auto-install flag at the moment of
     * each call.
     */
    suspend fun handleDetectedRemoteRelease(
        context: Context = getApplication(),
        release: RemoteAppReleaseInfo,
        autoRunInstaller: Boolean = _autoInstallUpdatesEnabled.value
    ): Boolean {
        val installed = AppUpdateManager.getInstalledVersionInfo(context)
        // With an installed versionCode of 12, a release with versionCode 12 returns false and
        // publishes nothing, while versionCode 13 goes on.
        if (release.versionCode <= installed.versionCode) return false
        _availableAppUpdate.value = release
        _autoUpdateStatusMessage.value = "Nueva versión v${release.versionName} detectada."
        // A notification is sent to all roles through the repository, and then a local system
        // notification is shown.
        try {
            repository.sendNotification(
                title = "🚀 Actualización Disponible v${release.versionName}",
                message = release.releaseNotes,
                targetRole = "ALL",
                type = "SYSTEM"
            )
            SystemNotificationHelper.showLocalNotification(
                context = context,
                title = "Actualización SOLUHOGAR v${release.versionName}",
                message = if (autoRunInstaller) {
                    "Instalador automático descargando y verificando la actualización..."
                } else {
                    // Without auto-install, the local notification shows the release notes instead
                    // of the installer progress text.
                    release.releaseNotes
                }
            )
        } catch (e: Throwable) {
            // Los fallos al notificar no interrumpen el flujo de actualización.
        }
        // The installer runs even if the notification steps above failed.
        if (autoRunInstaller) {
            runAutomaticUpdateInstaller(context, release)
        }
        // True means a newer release was published, whatever happened to the notifications.
        return true
    }
}
