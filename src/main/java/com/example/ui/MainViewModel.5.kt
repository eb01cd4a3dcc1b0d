// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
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

}
