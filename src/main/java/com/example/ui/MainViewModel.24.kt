/*
 * Holds the main screen's UI state as StateFlows: the active role and account, home tabs, dialog
 * flags, the open direct chat and its translation settings. Opening a chat sets the active
 * conversation, which drives a message flow that is filtered to that conversation and sorted by
 * timestamp. Translation setters read that flow's current value and rebuild a map from message id
 * to translated text. Each translation is produced at once by ChatTranslationService and may later
 * be replaced by a result from a coroutine on Dispatchers.IO.
 */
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

    fun setChatSenderPerspective(role: String) {
        _chatSenderPerspective.value = role
    }
    // SoluBot assistant
    private val soluBotAiService: SoluBotAiService

    // Opens a direct chat with a professional; without a forced id the
    // conversation id is "conv_" followed by the professional id.
    fun openDirectChat(
        proId: String,
        proName: String,
        proCategory: String = "plumbing",
        proTier: SubscriptionTier = SubscriptionTier.PREMIUM,
        clientName: String = "Cliente Ejemplo",
        requestId: String? = null,
        requestTitle: String? = null,
        forcedConversationId: String? = null
    ) {
        val convId = forcedConversationId ?: "conv_$proId"
        // Replacing the conversation makes the flatMapLatest behind activeChatMessages drop the
        // previous chat's messages and filter by the new id.
        _activeConversation.value = DirectConversationInfo(
            id = convId,
            proId = proId,
            proName = proName,
            proCategory = proCategory,
            proTier = proTier,
            clientName = clientName,
            associatedRequestId = requestId,
            associatedRequestTitle = requestTitle
        )
        // Open the chat from the correct perspective: a Pro chatting with a
        // client writes as "PRO", a client chatting with a Pro writes as "CLIENT".
        _chatSenderPerspective.value = if (_currentRole.value == UserRole.B2B_PRO) "PRO" else "CLIENT"
    }

    /**
     * Holds the single background refinement started by refreshActiveTranslations, so a newer
     * refresh or turning auto-translate off can cancel it.
     */
    private var translationRefinementJob: Job? = null

    /**
     * A refresh runs only when the sender and target differ; choosing the same language as the
     * target leaves the current translations in place.
     */
    fun setChatSenderLanguage(lang: ChatLanguage) {
        _chatSenderLanguage.value = lang
        if (lang != _chatTargetLanguage.value) refreshActiveTranslations()
    }
    /**
     * Unlike the sender setter, this also refreshes when auto-translate is on, even if both
     * languages are now equal.
     */
    fun setChatTargetLanguage(lang: ChatLanguage) {
        _chatTargetLanguage.value = lang
        if (_isAutoTranslateEnabled.value || _chatSenderLanguage.value != lang) {
            refreshActiveTranslations()
        }
    }

    /**
     * Picks the real source and target for one text, so a message already in the target language
     * is translated the other way.
     */
    private fun resolveTranslationLanguages(
        text: String,
        preferredFrom: ChatLanguage,
        preferredTo: ChatLanguage,
    ): Pair<ChatLanguage, ChatLanguage> {
        // preferredFrom is passed as the fallback for detection.
        val detectedSource = ChatTranslationService.detectLikelyLanguage(text, preferredFrom)
        // Example: preferred ES to EN on an English text gives source EN, which equals
        // preferredTo, so the target becomes ES. With preferred EN to EN on English text, the
        // first two branches fail and the target falls back to ES. With preferred ES to ES on
        // Spanish text, it falls back to EN.
        val detectedTarget = when {
            detectedSource != preferredTo -> preferredTo
            preferredFrom != detectedSource -> preferredFrom
            detectedSource == ChatLanguage.ES -> ChatLanguage.EN
            else -> ChatLanguage.ES
        }
        return detectedSource to detectedTarget
    }

    private fun refreshActiveTranslations() {
        // Cancels the previous refinement first, so its results cannot overwrite the map built
        // from the new languages.
        translationRefinementJob?.cancel()

        val sender = _chatSenderLanguage.value
        val target = _chatTargetLanguage.value
        // Languages are resolved once per message, and the pairs are reused for both the quick
        // pass and the refinement.
        val preparedMessages = activeChatMessages.value.map { msg ->
            msg to resolveTranslationLanguages(msg.messageText, sender, target)
        }
        // Replaces the whole map rather than merging, so messages toggled off by hand are
        // translated again.
        val newMap = preparedMessages.associate { (msg, languages) ->
            msg.id to ChatTranslationService.translate(msg.messageText, languages.first, languages.second)
        }
        _translatedMessages.value = newMap

        // Despite the name, these are the last 12 messages in ascending timestamp order, which are
        // the newest ones. With 5 messages, all 5 are taken.
        val newestFirst = preparedMessages.takeLast(12)
        if (newestFirst.isEmpty()) return
        // With no messages, the return above leaves translationRefinementJob pointing at the
        // already cancelled job.
        translationRefinementJob = viewModelScope.launch(Dispatchers.IO) {
            refreshRecentTranslations(newestFirst)
        }
    }

    fun toggleAutoTranslate() {
        // Turning it on translates every message in the open chat. Turning it off cancels
        // refinement and clears all translations, including ones toggled per message.
        val next = !_isAutoTranslateEnabled.value
        _isAutoTranslateEnabled.value = next
        if (next) {
            refreshActiveTranslations()
        } else {
            translationRefinementJob?.cancel()
            _translatedMessages.value = emptyMap()
        }
    }

    fun toggleMessageTranslation(messageId: String, text: String) {
        val current = _translatedMessages.value
        // A message with an entry is shown translated, so the same call toggles between the
        // original and the translation.
        if (current.containsKey(messageId)) {
            // Clear translation (reverts to original text)
            _translatedMessages.update { currentMap ->
                currentMap - messageId
            }
        } else {
            val (fromLang, toLang) = resolveTranslationLanguages(
                text = text,
                preferredFrom = _chatSenderLanguage.value,
                preferredTo = _chatTargetLanguage.value,
            )

            // The local translation is stored at once so the UI changes without waiting for the AI
            // call.
            val localTranslation = ChatTranslationService.translate(text, fromLang, toLang)
            _translatedMessages.update { currentMap ->
                currentMap + (messageId to localTranslation)
            }

            viewModelScope.launch(Dispatchers.IO) {
                val refined = soluBotAiService.translateChatTextWithAi(
                    text = text,
                    fromLang = fromLang,
                    toLang = toLang,
                )
                // A null or blank AI result keeps the local translation.
                if (!refined.isNullOrBlank()) {
                    // The refined text is written only if the entry still exists, so a user who
                    // toggled the message back during the call does not see it reappear.
                    _translatedMessages.update { currentMap ->
                        if (currentMap.containsKey(messageId)) {
                            currentMap + (messageId to refined)
                        } else {
                            currentMap
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread. A blank draft returns without invoking onResult.
     */
    fun translateDraft(text: String, onResult: (String) -> Unit) {
        if (text.isBlank()) return

        // From the "PRO" perspective, the sender and target languages are swapped, so a pro writes
        // in the client's target language and it is translated into the sender language.
        val isClient = _chatSenderPerspective.value == "CLIENT"
        val preferredSender = if (isClient) _chatSenderLanguage.value else _chatTargetLanguage.value
        val preferredTarget = if (isClient) _chatTargetLanguage.value else _chatSenderLanguage.value
        val (fromLang, toLang) = resolveTranslationLanguages(text, preferredSender, preferredTarget)

        val translated = ChatTranslationService.translate(
            text = text,
            fromLang = fromLang,
            toLang = toLang,
        )
        // Only the local translation is used here; no AI refinement is applied to drafts.
        onResult(translated)
    }

    // Close live direct chat interface
    fun closeDirectChat() {
        _activeConversation.value = null
    }

    // Resets navigation to the home tabs; a client account viewing another
    // role is switched back to the client role.
    fun navigateToHome() {
        val account = _currentAccount.value
        // A pro-role view is reset only when the account's role string is "CLIENT". With no
        // account, or with another role, the current role is kept.
        if (_currentRole.value != UserRole.B2C_CLIENT && account?.role == "CLIENT") {
            _currentRole.value = UserRole.B2C_CLIENT
        }
        // Clears every selection and dialog flag, including the open conversation, so home always
        // opens with no overlay.
        _b2cTab.value = 0
        _b2bTab.value = 0
        _selectedPro.value = null
        _activeConversation.value = null
        _showCreateRequestSheet.value = false
        _quoteTargetRequest.value = null
        _selectedInvoice.value = null
        _showCalendarDialog.value = false
        _showBookAppointmentDialog.value = false
    }

}
