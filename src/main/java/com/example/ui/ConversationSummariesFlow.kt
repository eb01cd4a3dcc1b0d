/*
 * Wraps a direct-message flow so each collection runs a fresh upstream collection and feeds every
 * message list through ConversationSummariesCollector, which emits one summary list per upstream
 * list.
 */
package com.example.ui

import com.example.data.local.DirectChatMessageEntity
import com.example.data.model.ConversationSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts a flow of direct chat messages into a flow of
 * unread-aware conversation summaries.
 */
internal class ConversationSummariesFlow(
    private val upstream: Flow<List<DirectChatMessageEntity>>
) : Flow<List<ConversationSummary>> {
    override suspend fun collect(collector: FlowCollector<List<ConversationSummary>>) {
        // Upstream completion or failure ends this collect call.
        upstream.collect(ConversationSummariesCollector(collector))
    }
}
