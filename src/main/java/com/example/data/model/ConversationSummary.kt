/*
 * Summarises one conversation for a list: participants, optional linked request, latest message
 * and its time, and an unread count that defaults to zero.
 */
package com.example.data.model

data class ConversationSummary(
    val conversationId: String,
    val proId: String,
    val proName: String,
    val clientName: String,
    val requestId: String?,
    val requestTitle: String?,
    val lastMessage: String,
    val lastTimestamp: Long,
    val unreadCount: Int = 0,
    val lastSenderRole: String = "PRO"
)
