/*
 * Turns each full message list into one summary per conversation and emits them in the same emit
 * call, so every upstream list yields exactly one summary list.
 */
package com.example.ui

import com.example.data.local.DirectChatMessageEntity
import com.example.data.model.ConversationSummary
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationSummariesCollector(
    private val downstream: FlowCollector<List<ConversationSummary>>
) : FlowCollector<List<DirectChatMessageEntity>> {
    override suspend fun emit(value: List<DirectChatMessageEntity>) {
        // An empty input list gives no groups, so an empty summary list is still emitted
        // downstream.
        val groups = value.groupBy { it.conversationId }
        val summaries = groups.map { (convId, msgs) ->
            val lastMsg = msgs.maxByOrNull { it.timestamp } ?: msgs.first()
            // Unread counts unread messages whose senderRole is not "CLIENT": two unread CLIENT
            // messages plus one unread message from any other role give 1.
            ConversationSummary(
                conversationId = convId,
                proId = lastMsg.proId,
                proName = lastMsg.proName,
                clientName = lastMsg.clientName,
                requestId = lastMsg.requestId,
                requestTitle = lastMsg.requestTitle,
                lastMessage = lastMsg.messageText,
                lastTimestamp = lastMsg.timestamp,
                unreadCount = msgs.count { !it.isRead && it.senderRole != "CLIENT" },
                lastSenderRole = lastMsg.senderRole
            )
        }.sortedWith(ConversationsByLastTimestampDesc<Unit>())

        // Conversations are ordered newest last message first.
        downstream.emit(summaries)
    }
}
