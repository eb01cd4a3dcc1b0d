/*
 * Keeps the app's background work alive while a user is signed in: a foreground service that, every
 * 15 minutes, replays the offline queue when the network is up and turns pending alerts and
 * appointments due soon into system notifications. The companion object is the entry point for the
 * app: schedulePeriodicSync starts the service only with a stored session and background
 * notifications on (and stops it otherwise), ensureRunning can also run one pass at once, and
 * stopAll ends it at logout. The service shows NotificationDispatcher's ongoing notification.
 */
package com.example.background

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.data.offline.OfflineSyncManager
import com.example.data.offline.QueuedOfflineAction
import com.example.data.preferences.AppPreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SoluhogarBackgroundEngine : Service() {
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var syncLoop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(SERVICE_NOTIFICATION_ID, NotificationDispatcher.buildBackgroundServiceNotification(this))
        // A repeated start keeps the running loop, so the pass cadence does not reset.
        if (syncLoop?.isActive != true) {
            syncLoop = serviceScope.launch {
                while (isActive) {
                    runCatching { runSyncPass(applicationContext) }
                        .onFailure { Log.w(TAG, "Background sync pass failed: ${it.message}") }
                    delay(SYNC_INTERVAL_MS)
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SoluhogarBgEngine"
        private const val SERVICE_NOTIFICATION_ID = 9001
        // Matches the 15-minute grace that checkAndNotifyPendingActivity gives past appointments.
        private const val SYNC_INTERVAL_MS = 15L * 60L * 1000L

        /**
         * Set by the layer that can push queued actions to the cloud (the view model's replay);
         * while it is null the queue is left for the foreground replay instead of being drained.
         */
        @Volatile
        var offlineActionReplayer: (suspend (List<QueuedOfflineAction>) -> Unit)? = null

        fun schedulePeriodicSync(context: Context) {
            val appCtx = context.applicationContext
            if (AppPreferencesManager.loadActiveSession(appCtx) == null ||
                !AppPreferencesManager.isBackgroundNotificationsEnabled(appCtx)
            ) {
                stopAll(appCtx)
                return
            }
            // Android 12+ refuses a foreground start from the background; the next start from the
            // app in front schedules it again.
            runCatching {
                ContextCompat.startForegroundService(appCtx, Intent(appCtx, SoluhogarBackgroundEngine::class.java))
            }.onFailure { Log.w(TAG, "Background engine not started: ${it.message}") }
        }

        suspend fun ensureRunning(context: Context, runNow: Boolean) {
            schedulePeriodicSync(context)
            if (runNow) runSyncPass(context.applicationContext)
        }

        fun stopAll(context: Context) {
            val appCtx = context.applicationContext
            appCtx.stopService(Intent(appCtx, SoluhogarBackgroundEngine::class.java))
        }

        /** One pass: replay the queue when online, then notify; returns the notifications posted. */
        private suspend fun runSyncPass(context: Context): Int {
            val replay = offlineActionReplayer
            if (replay != null && !OfflineSyncManager.isOffline()) {
                val drained = OfflineSyncManager.drainPendingActionsForBackgroundSync()
                if (drained.isNotEmpty()) replay(drained)
            }
            return NotificationDispatcher.checkAndNotifyPendingActivity(context)
        }
    }
}
