/*
 * Translates a sent message with the AI service, saves the translation on its row, then pushes the
 * updated row to Firestore.
 */
package com.example.ui

import com.example.data.local.DirectChatMessageEntity
import com.example.data.model.ChatLanguage

/** Traduce el mensaje con IA, lo actualiza en Room y en Firestore (sin loguear cuerpos de mensaje). */
internal suspend fun MainViewModel.translateAndSyncSentMessage(
    trimmedText: String,
    effectiveSenderLang: ChatLanguage,
    effectiveRecipientLang: ChatLanguage,
    sentMsg: DirectChatMessageEntity
) {
    val aiRefined = soluBotAiService.translateChatTextWithAi(
        trimmedText,
        effectiveSenderLang,
        effectiveRecipientLang
    )
    // A null or blank translation leaves both the stored message and Firestore untouched.
    if (aiRefined.isNullOrBlank()) return
    val updated = repository.updateDirectMessageTranslation(sentMsg.id, aiRefined) ?: return
    firestoreSocialSync.syncDirectChatMessage(updated)
}
