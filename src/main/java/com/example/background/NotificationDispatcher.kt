/*
 * Turns stored alert records and upcoming appointments into Android system notifications on four
 * channels, and builds the ongoing notification for the background sync service.
 * checkAndNotifyPendingActivity reads snapshots from the Room DAO, filters them against the active
 * session, and passes alerts to dispatchNotificationEntity. That method checks the session, the
 * user preference and a per-key dedup mark before it calls showNotification. Every post path first
 * runs ensureChannelsCreated and then checks the runtime permission. Taps route through one
 * PendingIntent builder that reopens MainActivity with extras naming the notification type.
 */
package com.example.background

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R
import com.example.data.local.AppNotificationEntity
import com.example.data.preferences.AppPreferencesManager
import com.example.data.preferences.StoredUserSession
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.firstOrNull

object NotificationDispatcher {

    /**
     * Channel ids are persisted by the system once created, so renaming one creates a new channel
     * and leaves the old one with its user settings in place.
     */
    const val CHANNEL_URGENT = "soluhogar_urgent_channel"
    const val CHANNEL_ALERTS = "soluhogar_alerts_channel"
    const val CHANNEL_MESSAGES = "soluhogar_messages_channel"
    const val CHANNEL_BACKGROUND_SERVICE = "soluhogar_background_service_channel"

    const val EXTRA_OPEN_NOTIFICATION_CENTER = "extra_open_notification_center"
    const val EXTRA_NOTIFICATION_TYPE = "extra_notification_type"

    private const val UPCOMING_APPOINTMENT_WINDOW_MS = 2L * 60L * 60L * 1000L // 2 horas
    /**
     * This holds the manager that already received the channels so that repeated calls skip
     * re-creation. It is a weak reference so the cache does not pin the manager, and it is
     * volatile so a write on one thread is seen by another.
     */
    @Volatile
    private var lastInitializedManager: WeakReference<NotificationManager>? = null

    /**
     * Crea los canales de notificación de forma segura.
     */
    fun ensureChannelsCreated(context: Context) {
        // Notification channels exist only from API 26, so older devices need no setup and post
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val appCtx = context.applicationContext
        // runCatching is inline, so the bare return statements inside it exit
        // ensureChannelsCreated itself, and any exception from channel creation is swallowed.
        runCatching {
            val manager = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            // When this is the same manager instance as the last successful run, the channels are
            // already registered and the list is not rebuilt.
            if (lastInitializedManager?.get() === manager) return

            val channels = listOf(
                NotificationChannel(
                    CHANNEL_ALERTS,
                    "Alertas y Avisos SOLUHOGAR",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Notificaciones de presupuestos, citas confirmadas y respuestas de administración."
                },
                NotificationChannel(
                    CHANNEL_URGENT,
                    "Emergencias SOS 24h",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Avisos urgentes de asistencia 24h, llegada de técnico y alertas de seguridad."
                },
                NotificationChannel(
                    CHANNEL_MESSAGES,
                    "Mensajes y Chat Directo",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Nuevos mensajes de chat entre clientes y profesionales."
                },
                NotificationChannel(
                    CHANNEL_BACKGROUND_SERVICE,
                    "Sincronización Activa",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Mantiene activa la recepción de avisos cuando la aplicación está en segundo plano."
                    setShowBadge(false)
                }
            )
            channels.forEach(manager::createNotificationChannel)
            // The cache is updated only after every channel was created, so a failure partway
            // leaves it unset and the next call retries.
            lastInitializedManager = WeakReference(manager)
        }
    }

    fun hasNotificationPermission(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, posting is
        // always allowed here.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else true
    }

    /**
     * The result is meant for a foreground service: it is low priority, ongoing, silent and alerts
     * once, and a tap opens the app without jumping to the notification center.
     */
    fun buildBackgroundServiceNotification(context: Context): Notification {
        ensureChannelsCreated(context)
        val openAppIntent = createDeepLinkPendingIntent(
            context = context,
            requestCode = 9001,
            openAlertsOnTap = false,
            notificationType = "BACKGROUND_SYNC"
        )

        return NotificationCompat.Builder(context, CHANNEL_BACKGROUND_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_soluhogar)
            .setContentTitle("SOLUHOGAR activo")
            .setContentText("Recibiendo notificaciones de avisos, citas y mensajes")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(openAppIntent)
            .build()
    }

    /**
     * The default notificationId is recomputed on every call from the clock's last five digits and
     * raised to at least 100, so it lands in 100..99999. For example, a time ending in 00042 gives
     * 42, which becomes 100.
     */
    fun showNotification(
        context: Context,
        title: String,
        message: String,
        type: String = "SYSTEM",
        notificationId: Int = Math.abs(System.currentTimeMillis().rem(100000).toInt()).coerceAtLeast(100),
        openAlertsOnTap: Boolean = true
    ) {
        val appCtx = context.applicationContext
        ensureChannelsCreated(appCtx)
        // Without the permission the method returns silently, after channel setup, and posts
        // nothing.
        if (!hasNotificationPermission(appCtx)) return

        val resolvedChannelId = resolveChannelId(type)
        val priority = if (resolvedChannelId == CHANNEL_BACKGROUND_SERVICE) {
            NotificationCompat.PRIORITY_LOW
        } else {
            NotificationCompat.PRIORITY_HIGH
        }

        // Every failure while building or posting is swallowed, so callers get no signal when a
        // notification was not shown.
        runCatching {
            val contentPendingIntent = createDeepLinkPendingIntent(
                context = appCtx,
                requestCode = notificationId,
                openAlertsOnTap = openAlertsOnTap,
                notificationType = type
            )

            val builder = NotificationCompat.Builder(appCtx, resolvedChannelId)
                .setSmallIcon(R.drawable.ic_stat_soluhogar)
                .setContentTitle(title.ifBlank { "SOLUHOGAR" })
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(priority)
                .setCategory(
                    when (resolvedChannelId) {
                        CHANNEL_URGENT -> NotificationCompat.CATEGORY_ALARM
                        CHANNEL_MESSAGES -> NotificationCompat.CATEGORY_MESSAGE
                        else -> NotificationCompat.CATEGORY_EVENT
                    }
                )
                .setContentIntent(contentPendingIntent)
                .setAutoCancel(true)

            val hasCompatPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(appCtx, Manifest.permission.POST_NOTIFICATIONS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED

            if (hasCompatPermission) {
                NotificationManagerCompat.from(appCtx).notify(notificationId, builder.build())
            }
        }
    }

    /**
     * Despacha una notificación de base de datos a las bandejas del sistema Android.
     */
    fun dispatchNotificationEntity(
        context: Context,
        notification: AppNotificationEntity,
        session: StoredUserSession? = AppPreferencesManager.loadActiveSession(context)
    ): Boolean {
        val appCtx = context.applicationContext
        // The session must be resolved before anything else, because both the target matching and
        // the dedup decision depend on a signed-in user.
        val activeSession = session ?: return false
        if (!AppPreferencesManager.isBackgroundNotificationsEnabled(appCtx)) return false
        if (!matchesSession(notification, activeSession)) return false

        // Deduplicación — Asegurar disparar una sola vez por cada alerta registrada
        val dedupKey = "notif_${notification.id}"
        // The dedup mark is taken only after the session, preference and permission checks pass, so
        // a record that was skipped can still be shown later. A true return means the key was newly
        // marked and showNotification was called, not that the system actually posted it.
        if (!hasNotificationPermission(appCtx)) return false
        if (!AppPreferencesManager.markNotificationDispatchedIfNew(appCtx, dedupKey)) return false

        showNotification(
            context = appCtx,
            title = notification.title,
            message = notification.message,
            type = notification.type,
            // The hash is spread over 1000..999999, so each record keeps its own id rather than
            // clamping to one shared id that would replace the previous notification.
            notificationId = Math.floorMod(notification.id.hashCode(), 999_000) + 1000,
            openAlertsOnTap = true
        )
        return true
    }

    /**
     * Verifica pendientes en la base de datos Room.
     */
    suspend fun checkAndNotifyPendingActivity(context: Context): Int {
        val appCtx = context.applicationContext
        val session = AppPreferencesManager.loadActiveSession(appCtx) ?: return 0
        if (!AppPreferencesManager.isBackgroundNotificationsEnabled(appCtx)) return 0

        // Inicializar Room Dao
        val db = com.example.data.local.SoluhogarDatabase.getInstance(appCtx)
        val dao = db.soluhogarDao()

        var notificationsTriggered = 0

        // 1. Obtener status profesional si corresponde
        val isProOnline = if (session.role == "PRO") {
            isLocalProEligibleForSos(appCtx)
        } else true

        // 2. Alertas no leídas pendientes
        val recentNotifications = dao.getAllNotifications().firstOrNull().orEmpty()
        val unreadMatching = recentNotifications
            .filter { notif ->
                val isSos = notif.type.uppercase() in listOf("SOS", "URGENT_24H")
                // An SOS or 24h-urgent alert is dropped only when the session is a professional
                // who is offline or locked. Any unread alert that targets the session passes this
                // filter.
                !notif.isRead && matchesSession(notif, session) && (!isSos || session.role != "PRO" || isProOnline)
            }
            .sortedByDescending { it.timestamp }
            .take(5) // Limitar a las 5 más recientes

        unreadMatching.forEach { notif ->
            if (dispatchNotificationEntity(appCtx, notif, session)) {
                // Only records that dispatchNotificationEntity actually marked and sent are
                // counted in the returned total.
                notificationsTriggered++
            }
        }

        // 3. Citas próximas (recordatorios)
        val nowMs = System.currentTimeMillis()
        val upcomingWindowLimitMs = nowMs + UPCOMING_APPOINTMENT_WINDOW_MS

        val upcomingAppointments = dao.getAllAppointments().firstOrNull().orEmpty()
            .filter { appt ->
                if (appt.isReminderDismissed) return@filter false
                val statusUpper = appt.status.uppercase()
                if (statusUpper in listOf("CANCELADA", "COMPLETADA")) return@filter false
                // The window runs from 15 minutes in the past to 2 hours ahead. With now at 10:00,
                // an appointment at 9:50 is included, and ones at 9:40 or 12:01 are excluded.
                if (nowMs - 15 * 60 * 1000L > appt.appointmentDate) return@filter false
                if (appt.appointmentDate > upcomingWindowLimitMs) return@filter false

                when (session.role) {
                    "CLIENT" -> appt.clientEmail.isBlank() || appt.clientEmail.equals(session.email, true)
                    "PRO" -> appt.proId == session.accountId || appt.proId == "pro_1"
                    else -> true
                }
            }

        // No reminder is marked without the permission, so it can still be shown once that is
        // granted.
        if (!hasNotificationPermission(appCtx)) return notificationsTriggered

        // At most three new reminders are shown, in DAO order, counted after the dedup check.
        var remindersShown = 0
        upcomingAppointments.forEach { appt ->
            if (remindersShown >= 3) return@forEach
            val dedupKey = "apt_upcoming_${appt.id}_${appt.dateDisplay}_${appt.timeSlot}"
            if (AppPreferencesManager.markNotificationDispatchedIfNew(appCtx, dedupKey)) {
                showNotification(
                    context = appCtx,
                    title = "⏰ Cita próxima: ${appt.serviceTitle}",
                    message = "Programada para ${appt.dateDisplay} a las ${appt.timeSlot} con ${appt.proName}.",
                    type = "APPOINTMENT",
                    notificationId = Math.floorMod(dedupKey.hashCode(), 999_000) + 1000,
                    openAlertsOnTap = true
                )
                notificationsTriggered++
                remindersShown++
            }
        }

        return notificationsTriggered
    }

    private suspend fun isLocalProEligibleForSos(context: Context): Boolean {
        val db = com.example.data.local.SoluhogarDatabase.getInstance(context)
        val dao = db.soluhogarDao()
        // With no stored settings row, the professional is treated as eligible.
        val settings = dao.getProSettingsOnce() ?: return true
        val isOffline = settings.availability == com.example.data.model.ProAvailabilityStatus.OFFLINE
        val isLocked = settings.isSubscriptionLocked()
        return !isOffline && !isLocked
    }

    private fun matchesSession(notification: AppNotificationEntity, session: StoredUserSession): Boolean {
        val targetUserId = notification.targetUserId?.trim().orEmpty()
        // A non-blank target user id takes precedence over the target role, so a record addressed
        // to a user is never shown by role.
        if (targetUserId.isNotBlank()) {
            return targetUserId == session.accountId || (session.role == "PRO" && targetUserId == "pro_1")
        }

        val targetRole = notification.targetRole.trim().uppercase()
        // A blank role or ALL addresses every signed-in user.
        if (targetRole.isBlank() || targetRole == "ALL") return true

        return if (session.role == "ADMIN" && session.email.equals("director@mail.example", ignoreCase = true)) {
            targetRole == "ADMIN" || targetRole == "ALL"
        } else {
            // targetRole is uppercased but session.role is compared as stored, so a match needs
            // the session role to be uppercase.
            targetRole == session.role
        }
    }

    private fun resolveChannelId(type: String): String {
        // Matching is trimmed and case-insensitive, so " chat " goes to the messages channel,
        // while unknown types fall back to alerts. This never returns the background service
        // channel.
        return when (type.trim().uppercase()) {
            "URGENT", "TRANSIT", "SOS", "URGENT_24H", "SECURITY" -> CHANNEL_URGENT
            "CHAT", "QUOTE", "MESSAGE" -> CHANNEL_MESSAGES
            else -> CHANNEL_ALERTS
        }
    }

    private fun createDeepLinkPendingIntent(
        context: Context,
        requestCode: Int,
        openAlertsOnTap: Boolean,
        notificationType: String
    ): PendingIntent {
        val mainActivityIntent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity that is already on top, which
            // receives the extras through onNewIntent instead of starting a second instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_NOTIFICATION_CENTER, openAlertsOnTap)
            putExtra(EXTRA_NOTIFICATION_TYPE, notificationType)
        }

        return PendingIntent.getActivity(
            context,
            requestCode,
            mainActivityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
