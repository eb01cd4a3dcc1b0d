/*
 * Forwards an already built direct chat message to the social sync service and returns when that
 * call completes.
 */
package com.example.ui

import com.example.data.local.DirectChatMessageEntity

/** `launch` body of [MainViewModel.sendDirectChatMessage]. */
internal class SendDirectChatMessageWork(
    private val model: MainViewModel,
    private val sentMsg: DirectChatMessageEntity
) {
    suspend fun run() {
                model.firestoreSocialSync.syncDirectChatMessage(sentMsg)
    }
}
