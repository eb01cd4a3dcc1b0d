/*
 * The notification centre: the alerts the view model shows the current role and account, newest
 * first, with the unread ones marked. Tapping an unread alert marks it read; the header button
 * marks them all read. The list and the unread count come from the view model's flows, so a
 * marked alert changes as soon as the repository stores it.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.MainViewModel
import com.example.ui.localization.tr
import com.example.ui.theme.soluBlue
import com.example.ui.theme.soluNavy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps no state of its own: both values are collected from the view model, and every tap goes
 * back to it as markNotificationAsRead or markAllNotificationsAsRead, so the dialog redraws only
 * when those flows emit.
 */
@Composable
fun NotificationCenterDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    val notifications by viewModel.activeNotifications.collectAsState()
    val unreadCount by viewModel.unreadNotificationCount.collectAsState()
    // The pattern is day/month/year with a 24-hour clock, formatted in the device's default locale
    // and time zone, so the same timestamp can read differently on another device.
    val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

    // The mark-all button leaves the dialog open; only the close button and a dismiss request,
    // such as a tap outside or back, call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("dialog_notification_center"),
        title = {
            Column {
                Text(tr("menu_alerts"), fontWeight = FontWeight.Bold, color = soluNavy)
                // The header count is its own flow, not counted from the list below; with zero
                // unread it reads "0 sin leer" and the mark-all button is disabled.
                Text("$unreadCount sin leer", style = MaterialTheme.typography.labelMedium, color = soluBlue)
            }
        },
        text = {
            if (notifications.isEmpty()) {
                Text("No tienes notificaciones.", style = MaterialTheme.typography.bodySmall)
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keying by id keeps each card's identity when the list reorders or an item
                    // turns read; ids must be unique, because the lazy list rejects duplicate
                    // keys.
                    items(notifications, key = { it.id }) { notification ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("notification_${notification.id}")
                                .clickable(enabled = !notification.isRead) {
                                    // Read cards are not clickable at all, so this call only fires
                                    // for an unread notification; the card's colours and bold
                                    // title change once the updated item comes back through the
                                    // flow.
                                    viewModel.markNotificationAsRead(notification.id)
                                },
                            shape = RoundedCornerShape(10.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = if (notification.isRead) Color(0xFFF8FAFC) else Color(0xFFE0F2FE)
                            ),
                            border = BorderStroke(1.dp, if (notification.isRead) Color(0xFFE2E8F0) else soluBlue)
                        ) {
                            Column(modifier = Modifier.padding(10.dp)) {
                                Text(
                                    notification.title,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.Bold
                                )
                                Text(notification.message, style = MaterialTheme.typography.bodySmall, color = Color(0xFF475569))
                                // The timestamp is read as milliseconds since the epoch; the
                                // suffix stays "Nueva" until isRead is true.
                                Text(
                                    "${dateFormat.format(Date(notification.timestamp))} • ${if (notification.isRead) "Leída" else "Nueva"}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = Color(0xFF94A3B8)
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { viewModel.markAllNotificationsAsRead() },
                enabled = unreadCount > 0,
                modifier = Modifier.testTag("btn_mark_all_notifications_read")
            ) { Text("Marcar todas como leídas") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(tr("close"), color = soluNavy) }
        }
    )
}
