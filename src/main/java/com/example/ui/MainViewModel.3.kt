// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.QuoteEntity
import com.example.data.offline.OfflineActionType
import com.example.data.offline.OfflineSyncManager
import com.example.data.offline.QueuedOfflineAction
import com.example.data.preferences.AdminBroadcastMessage
import com.example.data.preferences.AppMaintenanceLockState
import com.example.data.remote.CloudSyncRepository
import com.example.data.remote.ExternalIntegrationsStatus
import com.example.data.remote.ExternalServiceConnectors
import com.example.data.remote.ExternalServiceHealth
import com.example.data.remote.ExternalServiceStatus
import com.example.data.repository.SoluhogarRepository
import com.example.util.LegalCompanyConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Opts the whole class into experimental coroutine APIs, so no single call needs its own
 * annotation.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class MainViewModel(application: Application) : AndroidViewModel(application) {

    // Jobs de IA y de refinamiento de traducción; se cancelan en onCleared().
    private var aiJob: Job? = null
    private var translationRefinementJob: Job? = null

    val repository: SoluhogarRepository

    val cloudSyncRepository: CloudSyncRepository

    /**
     * Kept so onCleared can cancel each job, after which the list is reset to empty.
     */
    private var cloudSyncJobs: List<Job> = emptyList()

    val legalCompanyConfig: StateFlow<LegalCompanyConfig>
    val adminBroadcastMessage: StateFlow<AdminBroadcastMessage>
    val activePopupBroadcast: StateFlow<AdminBroadcastMessage>
    val maintenanceLockState: StateFlow<AppMaintenanceLockState>

    /**
     * Until refreshIntegrationsStatus succeeds, every service reads UNKNOWN with 0, and
     * checkedAtMillis stays 0.
     */
    private val _integrationsStatus = MutableStateFlow(
        ExternalIntegrationsStatus(
            haBridge = ExternalServiceHealth(ExternalServiceStatus.UNKNOWN, 0),
            syncEngine = ExternalServiceHealth(ExternalServiceStatus.UNKNOWN, 0),
            geminiApi = ExternalServiceHealth(ExternalServiceStatus.UNKNOWN, 0),
            mercadoPagoApi = ExternalServiceHealth(ExternalServiceStatus.UNKNOWN, 0),
            deviceOffline = false,
            checkedAtMillis = 0L,
        )
    )
    val integrationsStatus: StateFlow<ExternalIntegrationsStatus> = _integrationsStatus

    val _pendingGatewayCheckoutUrl = MutableStateFlow<String?>(null)
    val pendingGatewayCheckoutUrl: StateFlow<String?> = _pendingGatewayCheckoutUrl

    /** Flag global que indica el estado de conectividad del dispositivo */
    private val _isDeviceOffline = MutableStateFlow(OfflineSyncManager.isOffline())
    val isDeviceOffline: StateFlow<Boolean> = _isDeviceOffline

    /** Contador de acciones pendientes en la cola offline */
    private val _pendingOfflineCount = MutableStateFlow(OfflineSyncManager.getPendingCount())
    val pendingOfflineCount: StateFlow<Int> = _pendingOfflineCount

}
