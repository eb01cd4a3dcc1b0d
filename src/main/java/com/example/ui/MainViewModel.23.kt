// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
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

    // -------------------------------------------------------------
    // Direct In-App Chat State and Actions (Client <-> PRO)
    // -------------------------------------------------------------
    val allDirectMessages: StateFlow<List<DirectChatMessageEntity>> = repository.getAllDirectMessages()
    private val _activeChatRequestId = MutableStateFlow<String?>(null)
    
    /**
     * For each request id, flatMapLatest follows the conversation info flow and switches to the
     * new request's flow when _activeChatRequestId changes. WhileSubscribed(5000) keeps the upstream
     * alive for five seconds after the last collector leaves.
     */
    val activeConversation: StateFlow<DirectConversationInfo?> = _activeChatRequestId
        .flatMapLatest { reqId -> if (reqId == null) flowOf(null) else repository.getConversationInfoFlow(reqId) }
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

}
