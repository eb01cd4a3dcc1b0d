/*
 * Holds the main screens' UI state as StateFlows and turns user actions into repository calls
 * launched in viewModelScope. Pro-side actions (accepting a quote, completing a job, sending a
 * quote) first write through the repository. They then either queue a JSON payload with
 * OfflineSyncManager when offline, or launch a follow-up sync call when online. The AI chat keeps
 * its message list, a staged image URI and the last cleaned prompt, so a failed inference can be
 * retried, and only one inference job is kept in aiJob at a time. The direct-chat flows derive the
 * active conversation, its messages and a newest-first summary list from the repository's message
 * flows, keyed by the selected request id.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.DirectChatMessageEntity
import com.example.data.local.ProSettingsEntity
import com.example.data.local.ServiceRequestEntity
import com.example.data.local.UserAccountEntity
import com.example.data.model.ConversationSummary
import com.example.data.model.DirectConversationInfo
import com.example.data.model.PreventiveMaintenanceReminder
import com.example.data.model.SoluAIChatMessage
import com.example.data.model.SubscriptionTier
import com.example.data.offline.OfflineActionType
import com.example.data.offline.OfflineSyncManager
import com.example.data.remote.SoluBotUiState
import com.example.data.repository.SoluhogarRepository
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SoluhogarRepository(application)

    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    /**
     * Tab index for the pro screens; sendQuoteFromPro sets it to 3 once a quote has been
     * submitted.
     */
    private val _b2bTab = MutableStateFlow(0)

    private val _quoteTargetRequest = MutableStateFlow<ServiceRequestEntity?>(null)
    val quoteTargetRequest: StateFlow<ServiceRequestEntity?> = _quoteTargetRequest

    // Active AI Photo Diagnostic Chat
    private val _chatMessages = MutableStateFlow<List<SoluAIChatMessage>>(emptyList())
    val chatMessages: StateFlow<List<SoluAIChatMessage>> = _chatMessages

    private val _aiChatState = MutableStateFlow<SoluBotUiState>(SoluBotUiState.Idle)
    val aiChatState: StateFlow<SoluBotUiState> = _aiChatState

    /**
     * Kept so that a new inference can cancel the one still running; the next two fields hold the
     * cleaned input of the last sent message for retryLastAiMessage.
     */
    private var aiJob: Job? = null
    private var lastAiPromptText: String? = null
    private var lastAiImageUri: String? = null

    private val _pendingAiImageUri = MutableStateFlow<String?>(null)
    val pendingAiImageUri: StateFlow<String?> = _pendingAiImageUri

    val preventiveReminders: List<PreventiveMaintenanceReminder> = emptyList()

    fun setPendingAiImageUri(uri: String?) {
        // Trimming before ifBlank turns "", "  " and null into null, so observers only ever see
        // null or a non-blank URI.
        _pendingAiImageUri.value = uri?.trim()?.ifBlank { null }
    }

    fun clearPendingAiImageUri() {
        _pendingAiImageUri.value = null
    }

    // -------------------------------------------------------------
    // Manitas & Profesionales
    // -------------------------------------------------------------
    fun acceptQuote(requestId: String, quoteId: String) {
        viewModelScope.launch {
            // The repository write runs before the connectivity check, so the local change is
            // applied whether the follow-up is queued or sent now.
            repository.acceptQuote(requestId, quoteId)
            
            // Queue offline sync action
            if (OfflineSyncManager.isOffline()) {
                // Built by string interpolation; quote q1 on request r1 gives
                // {"id":"q1","requestId":"r1"}.
                val payload = "{\"id\":\"$quoteId\",\"requestId\":\"$requestId\"}"
                OfflineSyncManager.enqueueAction(
                    OfflineActionType.SIGN_ACCEPT_QUOTE,
                    "Aceptación de Presupuesto",
                    "Solicitud $requestId • Presupuesto $quoteId",
                    payload
                )
            } else {
                // A child coroutine, so the notification runs alongside the rest of the block, and
                // the outer job completes only after it finishes.
                launch { notifyQuoteAccepted(quoteId, requestId) }
            }
        }
    }

    fun markCompleted(requestId: String) {
        viewModelScope.launch {
            repository.markRequestCompleted(requestId)
            
            // Queue offline sync action
            if (OfflineSyncManager.isOffline()) {
                val payload = "{\"id\":\"\",\"requestId\":\"$requestId\"}"
                OfflineSyncManager.enqueueAction(
                    OfflineActionType.SUBMIT_JOB_COMPLETION,
                    "Trabajo Completado",
                    "Solicitud $requestId",
                    payload
                )
            } else {
                launch { syncRequestCompletion(requestId) }
            }
        }
    }

    // Send a quote from the Pro side
    fun openSendQuote(request: ServiceRequestEntity) {
        _quoteTargetRequest.value = request
    }

    fun closeSendQuote() {
        _quoteTargetRequest.value = null
    }

    fun sendQuoteFromPro(
        requestId: String,
        labor: Double,
        materials: Double,
        days: Int,
        message: String,
        onDone: () -> Unit
    ) {
        viewModelScope.launch {
            // When the settings value is null, a default ProSettingsEntity is used, so the name
            // and business fallbacks below still decide the label.
            val currentPro = proSettings.value ?: ProSettingsEntity()
            
            val currentAcc = _currentAccount.value
            // The account id is used only when the role is exactly "PRO" and the id is non-null;
            // every other case uses "pro_1".
            val activeProId = if (currentAcc != null && currentAcc.role == "PRO") currentAcc.id ?: "pro_1" else "pro_1"
            // Order of precedence is the settings name (unless blank or the placeholder), then the
            // account name, then the placeholder. For example, settings name "Ana", blank
            // businessName and a null account businessName give "Ana (Servicios del Hogar)".
            val realProName = (currentPro.proName.takeIf { it.isNotBlank() && it != "Profesional Verificado" }
                ?: currentAcc?.name
                ?: "Profesional Verificado")

            val quote = repository.submitQuote(
                requestId = requestId,
                proId = activeProId,
                proName = "$realProName (${currentPro.businessName.takeIf { it.isNotBlank() } ?: currentAcc?.businessName ?: "Servicios del Hogar"})",
                tier = currentPro.tier.name,
                laborCost = labor,
                materialCost = materials,
                durationDays = days,
                details = message
            )
            
            // Queue offline sync action
            if (OfflineSyncManager.isOffline()) {
                val payload = "{\"id\":\"${quote.id}\",\"requestId\":\"$requestId\"}"
                OfflineSyncManager.enqueueAction(
                    OfflineActionType.SUBMIT_QUOTE,
                    "Presupuesto ${quote.totalCost.toInt()}€",
                    "Solicitud $requestId • PIN ${quote.arrivalPin}",
                    payload
                )
            } else {
                launch { syncCreatedQuote(quote) }
            }
            
            // These run only after submitQuote has returned: the quote sheet closes, the view
            // switches to tab 3, and the caller's onDone fires.
            _quoteTargetRequest.value = null
            _b2bTab.value = 3
            onDone()
        }
    }

    // Switch Pro Tier Subscription
    fun switchProSubscription(tier: SubscriptionTier) {
        viewModelScope.launch {
            repository.updateProSubscription(tier)
            // Launched after updateProSubscription has completed, so the callback sees the new
            // tier already stored.
            launch { onProSubscriptionSwitched() }
        }
    }

    fun requestPreventiveMaintenance(reminder: PreventiveMaintenanceReminder) {
        openCreateRequest(reminder.toDiagnosticPrefill())
    }

    // -------------------------------------------------------------
    // SoluAI Visual Copilot & Diagnostic Methods
    // -------------------------------------------------------------
    fun sendChatMessage(userText: String, imageUri: String? = _pendingAiImageUri.value) {
        val cleanImageUri = imageUri?.trim()?.ifBlank { null }
        val clean = userText.trim().ifEmpty {
            // ifEmpty is inline, so this return leaves sendChatMessage itself: with no text and no
            // image nothing is recorded, added or sent. Empty text with an image gets a default
            // diagnostic prompt instead.
            if (cleanImageUri != null) "Analiza esta foto de la avería y dame un diagnóstico y presupuesto estimado." else return
        }

        lastAiPromptText = clean
        lastAiImageUri = cleanImageUri

        // The staged image is consumed here so it is not attached again to the next message.
        _pendingAiImageUri.value = null

        val userMsg = SoluAIChatMessage(
            id = UUID.randomUUID().toString(),
            isUser = true,
            text = clean,
            imageUri = cleanImageUri
        )
        // A new list is assigned rather than mutated, because StateFlow only emits when the value
        // is no longer equal to the previous one.
        _chatMessages.value = _chatMessages.value + userMsg

        launchSoluBotInference(clean, cleanImageUri)
    }

    fun retryLastAiMessage() {
        val prompt = lastAiPromptText ?: return
        // Re-runs inference on the same input without appending another user message, since that
        // message is already in the list.
        launchSoluBotInference(prompt, lastAiImageUri)
    }

    fun dismissAiError() {
        // Only an Error state is reset; Loading and other states are left untouched.
        if (_aiChatState.value is SoluBotUiState.Error) {
            _aiChatState.value = SoluBotUiState.Idle
        }
    }

    private fun launchSoluBotInference(promptText: String, imageUri: String? = null) {
        // The previous job is cancelled first so an older response cannot land after a newer
        // request. Loading is set synchronously, so the UI switches state before the coroutine
        // starts.
        aiJob?.cancel()
        _aiChatState.value = SoluBotUiState.Loading
        aiJob = viewModelScope.launch {
            performSoluBotInference(imageUri, promptText)
        }
    }

    // -------------------------------------------------------------
    // Direct In-App Chat State and Actions (Client <-> PRO)
    // -------------------------------------------------------------
    val allDirectMessages: StateFlow<List<DirectChatMessageEntity>> = repository.getAllDirectMessages()
    private val _activeChatRequestId = MutableStateFlow<String?>(null)
    
    /**
     * For each request id, first() takes a single emission of the conversation info. The value is
     * refreshed only when _activeChatRequestId changes. WhileSubscribed(5000) keeps the upstream
     * alive for five seconds after the last collector leaves.
     */
    val activeConversation: StateFlow<DirectConversationInfo?> = _activeChatRequestId
        .map { reqId -> if (reqId == null) null else repository.getConversationInfoFlow(reqId).first() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * flatMapLatest drops the previous request's message flow as soon as the id changes, so
     * messages from two chats never mix.
     */
    val activeChatMessages: StateFlow<List<DirectChatMessageEntity>> = _activeChatRequestId
        .flatMapLatest { reqId ->
            if (reqId == null) flowOf(emptyList()) else repository.getDirectMessagesFlow(reqId)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * groupBy never yields an empty group, so last() cannot throw. Each summary takes its type,
     * text and time from the latest message, and the whole list is ordered newest first.
     */
    val conversationsList: StateFlow<List<ConversationSummary>> = allDirectMessages.map { msgs ->
        msgs.groupBy { it.serviceRequestId }.map { (reqId, groupMessages) ->
            val sortedMessages = groupMessages.sortedBy { it.timestamp }
            ConversationSummary(
                requestId = reqId,
                serviceType = sortedMessages.last().serviceType,
                lastMessage = sortedMessages.last().text,
                timestamp = sortedMessages.last().timestamp,
                unreadCount = 0
            )
        }.sortedByDescending { it.timestamp }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _chatSenderPerspective = MutableStateFlow("CLIENT")
    val chatSenderPerspective: StateFlow<String> = _chatSenderPerspective

    fun toggleChatSenderPerspective() {
        // Flips between "CLIENT" and "PRO"; any other value becomes "CLIENT".
        _chatSenderPerspective.value = if (_chatSenderPerspective.value == "CLIENT") "PRO" else "CLIENT"
    }

}
