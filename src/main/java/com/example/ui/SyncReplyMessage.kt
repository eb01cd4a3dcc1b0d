/*
 * Pushes a reply row to Firestore as it is, with no translation or local update first.
 */
package com.example.ui

import com.example.data.local.DirectChatMessageEntity

/** Sincroniza el mensaje de respuesta con Firestore sin traducir. */
internal suspend fun MainViewModel.syncReplyMessage(replyMsg: DirectChatMessageEntity) {
    firestoreSocialSync.syncDirectChatMessage(replyMsg)
}
