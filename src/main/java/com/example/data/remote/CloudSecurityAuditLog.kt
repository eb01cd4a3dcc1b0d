/*
 * Maps a Firestore security audit log document, with defaults supplying the no-argument
 * constructor used when reading it back.
 */
package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * severity falls back to INFO when the stored field is absent; timestampDisplay is plain text,
 * separate from the server-set createdAt and updatedAt.
 */
@IgnoreExtraProperties
data class CloudSecurityAuditLog(
    @DocumentId val id: String = "",
    val userId: String = "",
    val timestampDisplay: String = "",
    val actionType: String = "",
    val actor: String = "",
    val ipAddress: String = "",
    val details: String = "",
    val severity: String = "INFO",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
