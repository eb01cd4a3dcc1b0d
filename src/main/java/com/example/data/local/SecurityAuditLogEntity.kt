/*
 * Holds one audit event record as plain strings; severity defaults to INFO when omitted.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "security_audit_logs")
data class SecurityAuditLogEntity(
    @PrimaryKey val id: String,
    val timestamp: String,
    val actionType: String,
    val actor: String,
    val ipAddress: String,
    val details: String, // detailed description of the event
    val severity: String = "INFO"
)
