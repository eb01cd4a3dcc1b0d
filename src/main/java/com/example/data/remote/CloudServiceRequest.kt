package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Firestore document model for a service request.
 */
@IgnoreExtraProperties
data class CloudServiceRequest(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val clientName: String = "",
    val category: String = "plumbing",
    val title: String = "",
    val description: String = "",
    val urgency: String = "THIS_WEEK",
    val address: String = "",
    val postalCode: String = "",
    val budgetEstimate: Double = 0.0,
    val status: String = "OPEN",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
