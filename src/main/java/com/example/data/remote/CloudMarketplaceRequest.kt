/*
 * Maps a Firestore document describing a service request to a Kotlin object; status, urgency and
 * category stay plain strings.
 */
package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults give Firestore a no-argument constructor; unknown stored fields are ignored, and null
 * timestamps get server time when written.
 */
@IgnoreExtraProperties
data class CloudMarketplaceRequest(
    @DocumentId val id: String = "",
    val userId: String = "",
    val clientDisplayName: String = "",
    val category: String = "plumbing",
    val title: String = "",
    val description: String = "",
    val urgency: String = "THIS_WEEK",
    val cityZone: String = "",
    val postalCode: String = "",
    val budgetEstimate: Double = 0.0,
    val status: String = "OPEN",
    val latitude: Double = 40.4168,
    val longitude: Double = -3.7038,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
