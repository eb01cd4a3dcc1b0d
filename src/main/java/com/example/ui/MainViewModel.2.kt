// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
/*
 * Holds the app's screen state as read-only StateFlows backed by private MutableStateFlows. Most
 * flows start from SharedPreferences or preference managers, read once at construction. Others are
 * derived by combining repository flows from the local database with the user location, postal
 * code, filters and the demo-mode flag. Those derived lists are recomputed on Dispatchers.Default
 * and shared with WhileSubscribed(5000). The init block assigns flows in textual order, so each
 * flow exists before a later combine reads it. It then registers offline listeners, starts IO
 * coroutines that seed data and restore the stored session, and follows the remote broadcast and
 * maintenance-lock documents.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.ForumPostEntity
import com.example.data.local.ProfessionalEntity
import com.example.data.local.SoluhogarDatabase
import com.example.data.local.UserAccountEntity
import com.example.data.location.LocationHelper
import com.example.data.location.UserLocation
import com.example.data.model.ChatLanguage
import com.example.data.model.PreventiveMaintenanceCatalog
import com.example.data.model.ProAvailabilityStatus
import com.example.data.model.QuoteTemplate
import com.example.data.model.ServiceCategory
import com.example.data.model.SoluAIChatMessage
import com.example.data.model.UrgencyLevel
import com.example.data.model.UserRole
import com.example.data.offline.OfflineSyncManager
import com.example.data.offline.QueuedOfflineAction
import com.example.data.preferences.AdminBroadcastMessage
import com.example.data.preferences.AppMaintenanceLockState
import com.example.data.preferences.AppPreferencesManager
import com.example.data.preferences.StoredUserSession
import com.example.data.remote.CloudSyncRepository
import com.example.data.remote.ExternalIntegrationsStatus
import com.example.data.remote.FirestorePlatformSync
import com.example.data.remote.FirestoreSocialSync
import com.example.data.remote.SoluBotAiService
import com.example.data.remote.SoluBotUiState
import com.example.data.repository.SoluhogarRepository
import com.example.ui.localization.AppLocalization
import com.example.util.AppShareConfig
import com.example.util.AppShareManager
import com.example.util.AppUpdateManager
import com.example.util.AutoUpdateSettings
import com.example.util.LegalCompanyConfig
import com.example.util.LegalConfigManager
import com.example.util.PlatformBankAccount
import com.example.util.PlatformBankAccountManager
import com.example.util.QrShareTarget
import com.example.util.RemoteAppReleaseInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Every derived flow is tied to viewModelScope, so its upstream collection and the init coroutines
 * stop when the model is cleared.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A private preferences file read synchronously during construction: the demo flag, remembered
     * email, app language and the fiscal type and rates all come from its keys.
     */
    private val authPrefs: SharedPreferences = application.getSharedPreferences("soluhogar_auth_prefs", Context.MODE_PRIVATE)
    /**
     * Built over the DAO of the singleton database. Every list flow assigned in init
     * (professionals, requests, quotes, accounts, messages and so on) comes from this repository.
     */
    private val repository = SoluhogarRepository(SoluhogarDatabase.getInstance(application).soluhogarDao())
    private val cloudSyncRepository = CloudSyncRepository(application)
    private val firestoreSocialSync = FirestoreSocialSync(application)
    private val firestorePlatformSync = FirestorePlatformSync(application)
    private val soluBotAiService = SoluBotAiService()

    // ─── Códigos de Recuperación Activos ──────
    val activeRecoveryCodes = mutableMapOf<String, RecoveryEmailDispatch>()

    private var cloudSyncJobs: List<Job> = emptyList()

    /**
     * Ignores any argument and re-reads the offline flag from the manager, so the flow always
     * mirrors the manager's own state.
     */
    private val offlineListener: () -> Unit = {
        _isDeviceOffline.value = OfflineSyncManager.isOffline()
    }

    /**
     * The auto-sync callback hands over the pending count directly, so no re-read is needed here.
     */
    private val autoSyncListener: (Int) -> Unit = { pending ->
        _pendingOfflineCount.value = pending
    }

    /**
     * The replayed list is ignored. After a replay the remaining count is re-read from the
     * manager, because some actions may still be queued.
     */
    private val offlineReplayListener: (List<QueuedOfflineAction>) -> Unit = { _ ->
        _pendingOfflineCount.value = OfflineSyncManager.getPendingCount()
    }

    init {
        allRequests = repository.getAllRequests()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Keeps messages exchanged in either direction between the selected conversation id and
        // the local id "ME_CLIENT", oldest first. With no conversation selected the result is
        // empty.
        activeChatMessages = combine(allDirectMessages, _activeConversation) { msgs, convId ->
            if (convId != null) {
                msgs.filter { (it.senderId == convId && it.receiverId == "ME_CLIENT") || (it.senderId == "ME_CLIENT" && it.receiverId == convId) }
                    .sortedBy { it.timestamp }
            } else emptyList()
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // One entry per sender of messages received by "ME_CLIENT". distinctBy keeps the first
        // message seen for each sender id, so a conversation that only has outgoing messages does
        // not appear.
        conversationsList = allDirectMessages.map { msgs ->
            msgs.filter { it.receiverId == "ME_CLIENT" }
                .map { Triple(it.senderId, it.senderName, it.senderRole) }
                .distinctBy { it.first }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        allInvoices = repository.getAllInvoices()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    }
}
