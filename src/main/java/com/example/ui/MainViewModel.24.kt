// Out of the build: alternates of MainViewModel members that ui/MainViewModel.kt did not take.
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.DirectChatMessageEntity
import com.example.data.local.InvoiceEntity
import com.example.data.local.ProfessionalEntity
import com.example.data.local.ServiceRequestEntity
import com.example.data.local.UserAccountEntity
import com.example.data.model.ChatLanguage
import com.example.data.model.DirectConversationInfo
import com.example.data.model.SubscriptionTier
import com.example.data.model.UserRole
import com.example.data.remote.SoluBotAiService
import com.example.data.translation.ChatTranslationService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {

    // Router
    private val _currentRole = MutableStateFlow(UserRole.B2C_CLIENT)
    /**
     * Each read returns a read-only view of the same MutableStateFlow, so every collector sees the
     * same current role.
     */
    val currentRole: StateFlow<UserRole>
        get() = _currentRole.asStateFlow()

    /**
     * Only sets the role; chat perspective and tabs stay as they are until openDirectChat or
     * navigateToHome runs.
     */
    fun switchRole(role: UserRole) {
        _currentRole.value = role
    }

    // Currently authenticated account (null when nobody is signed in)
    private val _currentAccount = MutableStateFlow<UserAccountEntity?>(null)
    val currentAccount: StateFlow<UserAccountEntity?>
        get() = _currentAccount.asStateFlow()

    /**
     * Selected tab indexes; navigateToHome resets both to 0.
     */
    private val _b2cTab = MutableStateFlow(0)
    private val _b2bTab = MutableStateFlow(0)

    // All direct chat messages from the repository
    val allDirectChatMessages: StateFlow<List<DirectChatMessageEntity>> = getApplicationContext().appGraph
        .repository.allDirectChatMessages
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _selectedPro = MutableStateFlow<ProfessionalEntity?>(null)

    // UI Dialog controls
    private val _showCreateRequestSheet = MutableStateFlow(false)
    private val _quoteTargetRequest = MutableStateFlow<ServiceRequestEntity?>(null)
    private val _activeConversation = MutableStateFlow<DirectConversationInfo?>(null)
    // Messages of the currently open conversation, ordered by timestamp.
    private val activeChatMessages: StateFlow<List<DirectChatMessageEntity>> =
        _activeConversation
            .flatMapLatest { info ->
                if (info == null) flowOf(emptyList())
                else getApplicationContext().appGraph.repository.allDirectChatMessages
                    .map { all -> all.filter { it.conversationId == info.id }.sortedBy { it.timestamp } }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Tracks who is currently "writing" inside the open chat: "CLIENT" or "PRO".
    private val _chatSenderPerspective = MutableStateFlow("CLIENT")

    // Translator architecture inside live conversations
    private val _chatSenderLanguage = MutableStateFlow(ChatLanguage.ES)
    val chatSenderLanguage: StateFlow<ChatLanguage> = _chatSenderLanguage.asStateFlow()

    private val _chatTargetLanguage = MutableStateFlow(ChatLanguage.EN)
    val chatTargetLanguage: StateFlow<ChatLanguage> = _chatTargetLanguage.asStateFlow()

    private val _isAutoTranslateEnabled = MutableStateFlow(false)
    val isAutoTranslateEnabled: StateFlow<Boolean> = _isAutoTranslateEnabled.asStateFlow()

    // Stores translated representations keyed by message ids
    private val _translatedMessages = MutableStateFlow<Map<String, String>>(emptyMap())
    val translatedMessages: StateFlow<Map<String, String>> = _translatedMessages.asStateFlow()

    private val _selectedInvoice = MutableStateFlow<InvoiceEntity?>(null)

    private val _showCalendarDialog = MutableStateFlow(false)
    private val _showBookAppointmentDialog = MutableStateFlow(false)

    // SoluBot assistant
    private val soluBotAiService: SoluBotAiService

    /**
     * Holds the single background refinement started by refreshActiveTranslations, so a newer
     * refresh or turning auto-translate off can cancel it.
     */
    private var translationRefinementJob: Job? = null
}
