/*
 * Describes a direct conversation with a pro; only the two IDs and the pro name are required, the
 * other fields default, and the linked request may be null.
 */
package com.example.data.model

data class DirectConversationInfo(
    val conversationId: String,
    val proId: String,
    val proName: String,
    val proCategory: String = "plumbing",
    val proTier: SubscriptionTier = SubscriptionTier.PREMIUM,
    val clientName: String = "Cliente SoluHogar",
    val requestId: String? = null,
    val requestTitle: String? = null
)
