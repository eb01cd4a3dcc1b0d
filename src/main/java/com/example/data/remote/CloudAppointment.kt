/*
 * Describes an appointment as a Firestore document that is mapped to and from this class. Every
 * property has a default, so the class gets the no-argument constructor that Firestore
 * deserialization needs.
 */
package com.example.data.remote

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Document fields with no matching property are ignored on read. The id is filled from the
 * document ID, and timestamps left null are filled with server time on write.
 */
@IgnoreExtraProperties
data class CloudAppointment(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val participantUids: List<String> = emptyList(), // Lista de UIDs involucrados
    val requestId: String? = null,
    val serviceTitle: String = "",
    val category: String = "plumbing",
    val clientName: String = "",
    val clientAddress: String = "",
    val proId: String = "",
    val proName: String = "",
    val appointmentDateMillis: Long = 0L,
    val dateDisplay: String = "",
    val timeSlot: String = "",
    val notes: String = "",
    val status: String = "CONFIRMADA",
    val reminderDismissed: Boolean = false,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
