/*
 * Maps a Firestore review document; because every property has a default, Kotlin provides the
 * no-argument constructor Firestore needs to deserialize it.
 */
package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are skipped on read, id is filled from the document path, and null
 * timestamps receive server time on write.
 */
@IgnoreExtraProperties
data class CloudReview(
    @DocumentId val id: String = "",
    val userId: String = "",
    val proId: String = "",
    val clientName: String = "",
    val rating: Int = 5,
    val comment: String = "",
    val serviceTitle: String = "",
    val verifiedClient: Boolean = true,
    val visibility: String = "PUBLIC",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
