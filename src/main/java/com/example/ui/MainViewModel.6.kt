// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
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

    // --- Official Web Link QR Sharing State Flows ---
    private val _appShareConfig = MutableStateFlow(AppShareManager.loadConfig(application))
    val appShareConfig: StateFlow<AppShareConfig> = _appShareConfig

    private val _showShareQrDialog = MutableStateFlow(false)
    val showShareQrDialog: StateFlow<Boolean> = _showShareQrDialog

    private val _shareQrInitialTarget = MutableStateFlow<QrShareTarget>(QrShareTarget.WEB_DOWNLOAD)
    val shareQrInitialTarget: StateFlow<QrShareTarget> = _shareQrInitialTarget

}
