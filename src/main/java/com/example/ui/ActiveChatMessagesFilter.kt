/*
 * Keeps only the messages from the active conversation and returns them sorted oldest first by the
 * timestamp comparator.
 */
package com.example.ui

class ActiveChatMessagesFilter {
    operator fun invoke(
        allMessages: List<com.example.data.local.DirectChatMessageEntity>,
        activeConv: com.example.data.model.DirectConversationInfo?
    ): List<com.example.data.local.DirectChatMessageEntity> {
        if (activeConv == null) return emptyList()
        val filtered = allMessages.filter { it.conversationId == activeConv.conversationId }
        // sortedWith is stable, so messages with equal timestamps keep their original order.
        return filtered.sortedWith(DirectChatMessageTimestampComparator())
    }
}
