/*
 * Records one pro a user has saved as a favorite, as a Firestore document whose id comes from the
 * document itself.
 */
package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Null timestamps take server time on write, while addedAtMillis is a plain number that defaults
 * to zero.
 */
@IgnoreExtraProperties
data class CloudFavorite(
    @DocumentId val id: String = "",
    val userId: String = "",
    val proId: String = "",
    val clientEmail: String = "",
    val addedAtMillis: Long = 0L,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
