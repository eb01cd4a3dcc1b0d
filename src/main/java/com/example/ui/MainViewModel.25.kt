/*
 * Sends a chat message in the active direct conversation, then stores a canned reply from the
 * other side, translating both when the two sides use different languages. The language pair comes
 * from the sender perspective, the message goes through `repository.sendDirectMessage`, and then
 * it is either queued for offline sync or announced and translated in background child coroutines.
 * The reply is chosen by Spanish keyword matching, so the prompt is first moved into Spanish and
 * the reply is then moved out of it. Saved quote templates are read separately, as a JSON array
 * held in private shared preferences.
 */
package com.example.ui

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.ChatLanguage
import com.example.data.model.DirectConversationInfo
import com.example.data.model.QuoteTemplate
import com.example.data.offline.OfflineActionType
import com.example.data.offline.OfflineSyncManager
import com.example.data.translation.ChatTranslationService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Lazy, so the preferences file is opened only when templates are first read.
     */
    private val quoteTemplatePrefs: SharedPreferences by lazy {
        getApplication<Application>().getSharedPreferences("soluhogar_pro_templates_v1", android.content.Context.MODE_PRIVATE)
    }
    /**
     * While this is null, `sendDirectChatMessage` returns without doing anything.
     */
    private val _activeConversation = MutableStateFlow<DirectConversationInfo?>(null)

    /**
     * Any value other than "CLIENT" is handled as the professional side, both when mapping
     * languages and when picking the reply role.
     */
    private val _chatSenderPerspective = MutableStateFlow("CLIENT")
    /**
     * This is the client side's language, and `_chatTargetLanguage` is the professional side's.
     */
    private val _chatSenderLanguage = MutableStateFlow(ChatLanguage.ES)
    private val _chatTargetLanguage = MutableStateFlow(ChatLanguage.EN)

    fun sendDirectChatMessage(text: String) {
        val conv = _activeConversation.value ?: return
        if (text.isBlank()) return

        val currentSender = _chatSenderPerspective.value
        // With perspective "PRO" and the defaults ES and EN, `senderLang` becomes EN and
        // `recipientLang` becomes ES.
        val senderLang = if (currentSender == "CLIENT") _chatSenderLanguage.value else _chatTargetLanguage.value
        val recipientLang = if (currentSender == "CLIENT") _chatTargetLanguage.value else _chatSenderLanguage.value
        val bilingualActive = senderLang != recipientLang

        val trimmedText = text.trim()
        val (effectiveSenderLang, effectiveRecipientLang) = if (bilingualActive) {
            // The pair returned here replaces the configured pair for the rest of the method,
            // including the reply and the language codes that are stored.
            resolveTranslationLanguages(trimmedText, senderLang, recipientLang)
        } else {
            senderLang to recipientLang
        }

        // Translate the message for the recipient using the resolved languages
        val translationForRecipient = if (bilingualActive) {
            // This runs on the calling thread before the coroutine starts, so the stored message
            // already carries its translation.
            ChatTranslationService.translate(trimmedText, effectiveSenderLang, effectiveRecipientLang)
        } else null

        // The coroutine belongs to `viewModelScope`, so if the ViewModel is cleared during the
        // delay, the simulated reply is never stored.
        viewModelScope.launch {
            // The message is stored whether or not the device is online, and the returned entity's
            // id is what the offline payload refers to.
            val sentEntity = repository.sendDirectMessage(
                conversationId = conv.conversationId,
                proId = conv.proId,
                proName = conv.proName,
                clientName = conv.clientName,
                senderRole = currentSender,
                text = trimmedText,
                relatedRequestId = conv.requestId,
                relatedRequestTitle = conv.requestTitle,
                translation = translationForRecipient,
                originalLang = if (bilingualActive) effectiveSenderLang.code else null,
                translatedLang = if (bilingualActive) effectiveRecipientLang.code else null
            )
            // When offline, only a JSON payload with the entity id is queued, and the description
            // is cut to the first 60 characters of the text.
            if (OfflineSyncManager.isOffline()) {
                OfflineSyncManager.enqueueAction(
                    type = OfflineActionType.SEND_DIRECT_MESSAGE,
                    title = "Mensaje de Chat Directo",
                    description = "${conv.proName}: ${trimmedText.take(60)}",
                    payload = "{\"id\":\"${sentEntity.id}\"}"
                )
            } else {
                // Child launches let the notification and translation run without holding back the
                // delay and the reply.
                launch {
                    notifyMessageSent(sentEntity)
                }

                // Translate the sent message in the background when both sides use different languages
                if (bilingualActive) {
                    launch(Dispatchers.IO) {
                        translateSentMessage(trimmedText, effectiveSenderLang, effectiveRecipientLang, sentEntity)
                    }
                }
            }

            // Simulate a reply from the counterpart after a short delay
            delay(1100)

            // The reply always comes from the role opposite to the current sender.
            val replyRole = if (currentSender == "CLIENT") "PRO" else "CLIENT"

            // Generate reply in Spanish as base context
            val esPrompt = if (effectiveSenderLang != ChatLanguage.ES) {
                // `generateCounterpartReply` only recognises Spanish keywords, so any other source
                // language is translated to ES first.
                ChatTranslationService.translate(trimmedText, effectiveSenderLang, ChatLanguage.ES)
            } else trimmedText

            // The reply text itself is always produced in Spanish.
            val replySpanish = generateCounterpartReply(esPrompt, replyRole, conv)

            // Translate reply into the recipient counterpart original language for storage
            val replyTranslatedText = if (effectiveRecipientLang != ChatLanguage.ES) {
                // The stored reply is written in the recipient's language. For example, with a
                // client on ES and a professional on EN and the client sending, the reply is
                // stored in English and its proxy translation is in Spanish.
                ChatTranslationService.translate(replySpanish, ChatLanguage.ES, effectiveRecipientLang)
            } else replySpanish

            // Proxy translate the reply back to the sender's primary language if bilingual active
            val replyProxyTranslation = if (bilingualActive) {
                ChatTranslationService.translate(replySpanish, ChatLanguage.ES, effectiveSenderLang)
            } else null

            // Here originalLang and translatedLang are swapped compared with the sent message,
            // because the reply originates on the recipient's side.
            val replyEntity = repository.sendDirectMessage(
                conversationId = conv.conversationId,
                proId = conv.proId,
                proName = conv.proName,
                clientName = conv.clientName,
                senderRole = replyRole,
                text = replyTranslatedText,
                relatedRequestId = conv.requestId,
                relatedRequestTitle = conv.requestTitle,
                translation = replyProxyTranslation,
                originalLang = if (bilingualActive) effectiveRecipientLang.code else null,
                translatedLang = if (bilingualActive) effectiveSenderLang.code else null
            )
            // Connectivity is checked again at this point, so the reply can be queued even if the
            // first message was not, or the other way round.
            if (OfflineSyncManager.isOffline()) {
                OfflineSyncManager.enqueueAction(
                    type = OfflineActionType.SEND_DIRECT_MESSAGE,
                    title = "Respuesta de Chat Directo",
                    description = "${conv.proName}: ${replyTranslatedText.take(60)}",
                    payload = "{\"id\":\"${replyEntity.id}\"}"
                )
            } else {
                launch {
                    notifyReplyReceived(replyEntity)
                }

                if (bilingualActive) {
                    launch(Dispatchers.IO) {
                        translateReply(effectiveSenderLang, replySpanish, replyEntity)
                    }
                }
            }
        }
    }

    /**
     * Branches are tested in order and the first match wins. For example, "¿cuánto cuesta mañana?"
     * contains "mañana" and gets the availability answer, not the price one. Matching is done on
     * lowercased substrings.
     */
    private fun generateCounterpartReply(promptText: String, targetRole: String, conv: DirectConversationInfo): String {
        val lower = promptText.lowercase()
        return if (targetRole == "PRO") {
            when {
                lower.contains("hora") || lower.contains("cuándo") || lower.contains("tarde") || lower.contains("hoy") || lower.contains("mañana") ->
                    "Tengo disponibilidad hoy a partir de las 16:30h o mañana por la mañana a las 9:30h. ¿Cuál te viene mejor?"
                lower.contains("precio") || lower.contains("cuánto") || lower.contains("coste") || lower.contains("presupuesto") || lower.contains("tarifa") ->
                    "El desplazamiento y diagnóstico previo son sin coste en tu zona piloto. La tarifa estándar es transparente: sin comisiones de intermediario."
                lower.contains("vale") || lower.contains("gracias") || lower.contains("ok") || lower.contains("perfecto") || lower.contains("estupendo") ->
                    "¡Estupendo! Me lo anoto en la agenda de trabajo. Te llamo unos 15 minutos antes de llegar."
                lower.contains("foto") || lower.contains("modelo") || lower.contains("marca") ->
                    "Perfecto, con esa información puedo llevar el recambio exacto en la furgoneta para resolverlo en la primera visita."
                lower.contains("dirección") || lower.contains("calle") || lower.contains("piso") || lower.contains("portal") ->
                    "Dirección anotada en la ficha del trabajo. Nos vemos allí."
                else ->
                    "¡Recibido ${conv.clientName}! Cuento con ello. Si surge cualquier cambio o imprevisto puedes avisarme por aquí directamente."
            }
        } else {
            // Reply from the client back to the professional
            when {
                // This is the client-side reply set, with fewer keywords and a generic thanks as
                // the fallback.
                lower.contains("hora") || lower.contains("llego") || lower.contains("camino") ->
                    "Perfecto, estaré en casa esperándote a esa hora. El telefonillo es el 3ºB."
                lower.contains("presupuesto") || lower.contains("precio") || lower.contains("material") ->
                    "Me parece muy correcto y me da tranquilidad que no haya comisiones ocultas. Acepto el trabajo."
                else ->
                    "Muchas gracias por la rápida atención ${conv.proName}. Quedamos así."
            }
        }
    }

    /**
     * Returns an empty list when nothing is stored, the stored value is blank, or anything fails
     * while reading or parsing.
     */
    private fun loadPersistedQuoteTemplates(): List<QuoteTemplate> {
        val raw = runCatching {
            quoteTemplatePrefs.getString("templates_json", null)
        }.getOrNull()
        if (raw.isNullOrBlank()) return emptyList()

        // If any exception is thrown while parsing, the whole list is dropped, not just the bad
        // entry.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Entries in the array that are not JSON objects are skipped.
                    val item = array.optJSONObject(index) ?: continue
                    // Blank titles are accepted during parsing so that parsing does not fail, and
                    // the filter below then removes those templates.
                    add(QuoteTemplate.fromJson(item, allowBlankTitle = true))
                }
            }.filter { template -> template.title.isNotBlank() }
        }.getOrElse { emptyList() }
    }

}
