/*
 * Holds one chat message between a client and a pro, optionally tied to a request and carrying a
 * translation; the derived properties read the sender from senderRole and tell whether a usable
 * translation is present.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "direct_chat_messages")
data class DirectChatMessageEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val proId: String,
    val proName: String,
    val clientName: String,
    val requestId: String? = null,
    val requestTitle: String? = null,
    val senderRole: String, // "CLIENT" or "PRO"
    val messageText: String,
    val timestamp: Long,
    val isRead: Boolean = true,
    val translatedText: String? = null,
    val sourceLanguageCode: String? = null,
    val targetLanguageCode: String? = null
) {
    /**
     * Matching is exact and case-sensitive, so a role like "client" or any unknown value makes
     * both isFromClient and isFromPro false.
     */
    val isFromClient: Boolean
        get() = senderRole == "CLIENT"

    val isFromPro: Boolean
        get() = senderRole == "PRO"

    /**
     * True only if the translation and both codes are non-blank and the codes differ ignoring
     * case, so "en" to "EN" is not bilingual.
     */
    val isBilingual: Boolean
        get() = !translatedText.isNullOrBlank() &&
            !sourceLanguageCode.isNullOrBlank() &&
            !targetLanguageCode.isNullOrBlank() &&
            !sourceLanguageCode.equals(targetLanguageCode, ignoreCase = true)
}
