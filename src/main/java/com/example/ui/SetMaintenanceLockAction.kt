/*
 * Publishes a maintenance lock state remotely, writes an audit entry locally and remotely, then
 * reports a message chosen from the enable flag and the publish outcome. Publishing runs first
 * because its result picks the message. An exception during publishing counts as not synced.
 */
package com.example.ui

import com.example.data.local.SecurityAuditLogEntity
import com.example.data.preferences.AppMaintenanceLockState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Activa o desactiva el bloqueo global por mantenimiento y deja trazabilidad administrativa.
 */
suspend fun setMaintenanceLockAction(
    model: MainViewModel,
    state: AppMaintenanceLockState,
    enabled: Boolean,
    senderEmail: String,
    onResult: (ok: Boolean, feedback: String) -> Unit,
) {
    val synced = runCatching {
        model.firestorePlatformSync.publishMaintenanceLock(state).isSuccess
    }.getOrDefault(false)

    // Audit logging is best effort: any exception here is swallowed and never changes the result.
    runCatching {
        val timestamp = SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.getDefault()).format(Date())
        // Only the remote sync receives the generated id and timestamp. The local call gets the
        // remaining fields.
        val entry = SecurityAuditLogEntity(
            "sec_" + UUID.randomUUID().toString().take(8),
            timestamp,
            if (enabled) "MAINTENANCE_LOCK_ENABLED" else "MAINTENANCE_LOCK_DISABLED",
            senderEmail,
            "ACME-ADMIN",
            if (enabled) "Bloqueo global activado: ${state.title}" else "Mantenimiento finalizado y app desbloqueada.",
            if (enabled) "WARNING" else "INFO",
        )
        model.repository.logSecurityEvent(
            entry.actionType,
            entry.actor,
            entry.ipAddress,
            entry.details,
            entry.severity,
        )
        model.firestorePlatformSync.syncSecurityAuditLog(entry)
    }

    // For example, enabled with a failed publish gives the local-only message.
    val feedback = when {
        enabled && synced -> "App bloqueada por mantenimiento en todos los dispositivos."
        enabled -> "Bloqueo por mantenimiento activado localmente."
        synced -> "Mantenimiento finalizado. App desbloqueada para todos los usuarios."
        else -> "App desbloqueada."
    }
    // ok is always true, and the sync outcome only changes the text.
    onResult(true, feedback)
}
