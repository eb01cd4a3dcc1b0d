/*
 * Immutable appointment record linking client, professional, time slot and status.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The default id joins "apt_" with the creation millisecond, so two appointments built in the same
 * millisecond share an id.
 */
@Entity(tableName = "repair_appointments")
data class AppointmentEntity(
    @PrimaryKey val id: String = "apt_" + System.currentTimeMillis(),
    val requestId: String? = null,
    val serviceTitle: String,
    val category: String,
    val clientName: String,
    val clientEmail: String,
    val clientPhone: String,
    val clientAddress: String,
    val proId: String,
    val proName: String,
    val proPhone: String,
    val appointmentDate: Long,
    val dateDisplay: String,
    val timeSlot: String,
    val notes: String = "",
    val status: String = "CONFIRMADA",
    val isReminderDismissed: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
