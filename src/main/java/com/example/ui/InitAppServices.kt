/*
 * Runs two startup steps, connectivity observation and notification channel setup, each guarded so
 * one failure never skips the other.
 */
package com.example.ui

import android.app.Application

import com.example.data.offline.OfflineSyncManager
import com.example.util.SystemNotificationHelper

fun initAppServices(app: Application) {
    runCatching { OfflineSyncManager.initConnectivityObserver(app) }
    runCatching { SystemNotificationHelper.createNotificationChannel(app) }
}
