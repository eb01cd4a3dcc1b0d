/*
 * Mirrors one Firestore user profile document; defaults on every field let the mapper build it
 * without arguments and then fill fields by name.
 */
package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are skipped on read; id comes from the document path, and null timestamps
 * get server time on write.
 */
@IgnoreExtraProperties
data class CloudUserProfile(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val name: String = "",
    val email: String = "",
    val role: String = "CLIENT",
    val phone: String = "",
    val postalCode: String = "",
    val businessName: String = "",
    val category: String = "",
    val verificationStatus: String = "NONE",
    val kycStatus: String = "NONE",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
