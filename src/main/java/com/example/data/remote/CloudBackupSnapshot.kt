/*
 * Describes a stored backup snapshot as a Firestore document, with a default on every property so
 * it can be rebuilt from a read document.
 */
package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Server time replaces only null timestamps, so writing back a snapshot that was read keeps its
 * original createdAt and updatedAt.
 */
@IgnoreExtraProperties
data class CloudBackupSnapshot(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val createdAtDisplay: String = "",
    val totalRecords: Int = 0,
    val sizeKb: Double = 0.0,
    val checksum: String = "",
    val status: String = "ENCRIPTADO_AES256",
    val description: String = "",
    val rawDataJson: String = "",
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
