/*
 * Exposes app-wide state as flows: legal config, broadcasts, maintenance lock, integration health,
 * offline status, offline queue size and a pending checkout URL. It also routes OfflineSyncManager
 * events into coroutines. Offline status and queue count start from OfflineSyncManager when the
 * view model is built, and the offline listener refreshes them. The auto-sync and replay listeners
 * hand their work to viewModelScope. Health checks, background sync and quote sync run on the IO
 * dispatcher. A quote lifecycle update goes to the cloud repository when the device is online and
 * is queued as an offline action when it is not.
 */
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

    /** Listener de cambios en la cola offline — actualiza los flows reactivos */
    private val offlineListener = {
        _isDeviceOffline.value = OfflineSyncManager.isOffline()
        _pendingOfflineCount.value = OfflineSyncManager.getPendingCount()
    }

    /** Listener de auto-sincronización — recibe la cantidad de acciones sincronizadas */
    private val autoSyncListener: (Int) -> Unit = { syncedCount: Int ->
        viewModelScope.launch {
            // Runs inside viewModelScope, so this sync is cancelled when the view model is
            // cleared.
            autoSyncQuotes(this@MainViewModel, syncedCount)
        }
    }

    /** Listener de replay — procesa y sincroniza las acciones en cola */
    private val offlineReplayListener = { actions: List<QueuedOfflineAction> ->
        replayQueuedOfflineActions(actions)
    }

    /**
     * Null is the flow's initial value, so collectors go back to seeing no pending checkout.
     */
    fun clearPendingGatewayCheckoutUrl() {
        _pendingGatewayCheckoutUrl.value = null
    }

    fun refreshIntegrationsStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // One assignment replaces the whole status object, so collectors never see a
                // partly updated status; if inspection throws, the previous value stays.
                _integrationsStatus.value = ExternalServiceConnectors.inspectIntegrationsStatus(
                    context = getApplication(),
                )
            } catch (_: Throwable) {
                // Nunca propagar — el status se deja en su estado anterior
            }
        }
    }

    /**
     * Every call launches a new coroutine; nothing here checks whether a background sync is
     * already running.
     */
    fun ensureBackgroundSyncRunning() {
        // The Application is resolved on the calling thread and passed into the IO coroutine.
        val appCtx = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            runBackgroundSync(appCtx)
        }
    }

    override fun onCleared() {
        super.onCleared()
        aiJob?.cancel()
        translationRefinementJob?.cancel()
        cloudSyncJobs.forEach { it.cancel() }
        cloudSyncJobs = emptyList()
        // Limpiar listeners para evitar memory leaks
        OfflineSyncManager.removeListener(offlineListener)
        // The exact lambda instances stored in the fields are passed back here, so they must stay
        // held as fields for removal to match them.
        OfflineSyncManager.removeAutoSyncListener(autoSyncListener)
        OfflineSyncManager.removeReplayListener(offlineReplayListener)
    }

    /**
     * Replay de acciones en cola. Indica si la sesión activa es de
     * director/administrador al procesar cada [QueuedOfflineAction].
     */
    private fun replayQueuedOfflineActions(actions: List<QueuedOfflineAction>) {
        // An empty batch returns before the session is read or any coroutine starts.
        if (actions.isEmpty()) return
        // Read once, before the launch, so every action in this batch is processed with the same
        // admin flag.
        val asAdmin = isDirectorAdminSession()
        viewModelScope.launch(Dispatchers.IO) {
            processReplayedActions(actions, this@MainViewModel, asAdmin)
        }
    }

    private fun syncQuoteLifecycleOrQueue(quoteId: String) {
        // A blank id is ignored, so nothing is queued or synced.
        if (quoteId.isBlank()) return
        if (OfflineSyncManager.isOffline()) {
            // For example, quoteId Q12 is queued with payload {"id":"Q12"} and subtitle
            // "Presupuesto Q12".
            OfflineSyncManager.enqueueAction(
                type = OfflineActionType.QUOTE_LIFECYCLE_UPDATE,
                title = "Sincronización de Presupuesto y Garantía",
                subtitle = "Presupuesto $quoteId",
                payloadJson = "{\"id\":\"$quoteId\"}"
            )
            // Returning here means a queued update is never also sent online in the same call.
            return
        }
        val asAdmin = isDirectorAdminSession()
        viewModelScope.launch(Dispatchers.IO) {
            // If no quote exists for the id, the coroutine ends quietly, without syncing or
            // queueing.
            val quote: QuoteEntity = repository.getQuoteById(quoteId) ?: return@launch
            cloudSyncRepository.syncQuoteLifecycle(quote, asDirectorAdmin = asAdmin)
        }
    }
}
