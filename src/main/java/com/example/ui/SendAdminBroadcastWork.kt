/*
 * Sends an admin broadcast in a fixed sequence: a repository notification to all targets, a local
 * system notification, a cloud publish, and then an audit log entry. Each step sits in its own
 * try, so a failure is swallowed and never stops the next step. Only the cloud publish outcome is
 * kept, and onResult is always called with true, with a message that depends on that outcome.
 */
package com.example.ui

import android.app.Application

import com.example.data.preferences.AdminBroadcastMessage
import com.example.util.SystemNotificationHelper

/** `launch` body of [MainViewModel.sendAdminBroadcast]. */
internal class SendAdminBroadcastWork(
    private val onResult: (Boolean, String) -> Unit,
    private val model: MainViewModel,
    private val cleanTitle: String,
    private val cleanMessage: String,
    private val app: Application,
    private val broadcast: AdminBroadcastMessage,
    private val senderEmail: String,
    private val normalizedCategory: String
) {
    suspend fun run() {
                try {
                    model.repository.sendNotification(
                        title = "📢 $cleanTitle",
                        message = cleanMessage,
                        targetId = "ALL",
                        type = "SYSTEM"
                    )
                } catch (_: Throwable) {
                    // No bloquea el aviso global si la notificación local falla
                }

                try {
                    SystemNotificationHelper.showLocalNotification(app, cleanTitle, cleanMessage)
                } catch (_: Throwable) {
                }

                // A thrown error counts the same as a failed Result, so the final message falls
                // back to the local-only text.
                val cloudSynced = try {
                    model.firestorePlatformSync.publishAdminBroadcast(broadcast).isSuccess
                } catch (_: Throwable) {
                    false
                }

                try {
                    val auditDate = java.text.SimpleDateFormat(
                        "dd MMM yyyy, HH:mm:ss",
                        java.util.Locale.getDefault()
                    ).format(java.util.Date())
                    // The id uses the first 8 characters of a random UUID. Only the "URGENTE"
                    // category is logged at WARNING, and the details keep at most 80 title
                    // characters.
                    val auditLog = com.example.data.local.SecurityAuditLogEntity(
                        id = "sec_${java.util.UUID.randomUUID().toString().take(8)}",
                        timestamp = auditDate,
                        actionType = "ADMIN_BROADCAST",
                        actor = senderEmail,
                        ipAddress = "HOMESERVICE-ADMIN",
                        details = "Aviso global [$normalizedCategory]: ${cleanTitle.take(80)}",
                        severity = if (normalizedCategory == "URGENTE") "WARNING" else "INFO"
                    )
                    model.repository.logSecurityEvent(
                        eventType = auditLog.actionType,
                        email = auditLog.actor,
                        ipAddress = auditLog.ipAddress,
                        details = auditLog.details,
                        severity = auditLog.severity
                    )
                    // If the local log throws, this cloud sync is skipped as well, because both
                    // calls share the same try.
                    model.firestorePlatformSync.syncSecurityAuditLog(auditLog)
                } catch (_: Throwable) {
                    // Auditoría secundaria
                }

                onResult(
                    true,
                    if (cloudSynced) {
                        "Aviso enviado a todos los dispositivos dentro de la app y en la nube."
                    } else {
                        "Aviso activado en la app local (se sincronizará con la nube cuando haya conexión)."
                    }
                )
    }
}
