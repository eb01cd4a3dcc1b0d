/*
 * Puts a Spanish reply into the sender's language, saves it on the reply row and syncs that row to
 * Firestore.
 */
package com.example.ui

import com.example.data.local.DirectChatMessageEntity
import com.example.data.model.ChatLanguage

/** Traduce la respuesta al idioma del remitente y sincroniza Room/Firestore. */
internal suspend fun MainViewModel.translateAndSyncReply(
    effectiveSenderLang: ChatLanguage,
    counterpartSpanishReply: String,
    replyMsg: DirectChatMessageEntity
) {
    // A sender on ES gets the reply text unchanged with no AI call, and any other language is
    // translated from ES.
    val aiReplyRefined = if (effectiveSenderLang == ChatLanguage.ES) {
        counterpartSpanishReply
    } else {
        soluBotAiService.translateChatTextWithAi(
            counterpartSpanishReply,
            ChatLanguage.ES,
            effectiveSenderLang
        )
    }
    // Blank text, such as an empty reply, stops before any write.
    if (aiReplyRefined.isNullOrBlank()) return
    val updated = repository.updateDirectMessageTranslation(replyMsg.id, aiReplyRefined) ?: return
    firestoreSocialSync.syncDirectChatMessage(updated)
}
