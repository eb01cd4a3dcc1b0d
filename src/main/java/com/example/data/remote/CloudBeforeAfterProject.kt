/*
 * Maps a before/after project stored in Firestore to a Kotlin object, with defaults on every
 * property so Firestore can build it through a no-argument constructor.
 */
package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown document fields are ignored, id comes from the document ID, and null timestamps are
 * filled by the server on write.
 */
@IgnoreExtraProperties
data class CloudBeforeAfterProject(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val proId: String = "",
    val proName: String = "",
    val title: String = "",
    val category: String = "plumbing",
    val description: String = "",
    val beforeImageUrl: String = "",
    val afterImageUrl: String = "",
    val durationText: String = "1 Día",
    val costText: String = "120 €",
    val clientRating: Double = 5.0,
    val visibility: String = "PUBLIC",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
