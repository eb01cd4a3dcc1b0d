/*
 * Holds one audit entry; the default id joins the creation milliseconds with a random four-digit
 * suffix, making collisions less likely.
 */
package com.example.data.security

data class SecurityAuditEvent(
    val id: String = "sec_" + System.currentTimeMillis() + "_" + (1000..9999).random(),
    val timestamp: Long = System.currentTimeMillis(),
    val level: SecurityLevel = SecurityLevel.INFO,
    val category: String,
    val title: String,
    val details: String,
    val sourceIp: String = "127.0.0.1 (Local TLS Tunnel)",
    val isBlocked: Boolean = false
)
