/*
 * Thin facade that hands channel setup and local notifications to NotificationDispatcher, always
 * asking it to open the alerts on tap.
 */
package com.example.util

import android.content.Context
import com.example.background.NotificationDispatcher

object SystemNotificationHelper {
    const val CHANNEL_ID = "soluhogar_alerts_channel"

    fun createNotificationChannel(context: Context) {
        NotificationDispatcher.ensureChannelsCreated(context)
    }

    /**
     * The default id is the current epoch milliseconds modulo 100000, so it stays within 0..99999;
     * for example, 123456789 ms gives 56789.
     */
    fun showLocalNotification(
        context: Context,
        title: String,
        message: String,
        notificationId: Int = (System.currentTimeMillis() % 100000).toInt(),
        type: String = "SYSTEM"
    ) {
        NotificationDispatcher.showNotification(
            context = context,
            title = title,
            message = message,
            type = type,
            notificationId = notificationId,
            openAlertsOnTap = true
        )
    }
}
