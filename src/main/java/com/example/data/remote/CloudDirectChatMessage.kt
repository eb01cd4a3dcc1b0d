/*
 * Holds one direct chat message as a Firestore document, linking a client and a pro through a
 * conversation, with optional request details and optional translation fields.
 */
package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults on every property give the no-argument constructor Firestore needs to read documents,
 * unknown stored fields are ignored, and null timestamps get server time when written.
 */
@IgnoreExtraProperties
data class CloudDirectChatMessage(
    @DocumentId val id: String = "",
    val userId: String = "",
    val participantUids: List<String> = emptyList(),
    val conversationId: String = "",
    val proId: String = "",
    val proName: String = "",
    val clientName: String = "",
    val requestId: String? = null,
    val requestTitle: String? = null,
    val senderRole: String = "CLIENT",
    val content: String = "",
    val translatedContent: String? = null,
    val sourceLanguageCode: String? = null,
    val targetLanguageCode: String? = null,
    val read: Boolean = true,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
