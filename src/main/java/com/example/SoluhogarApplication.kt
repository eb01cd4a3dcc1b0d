/*
 * Performs process-wide startup before any activity runs. Firebase, the storage of the master key
 * and the WebView data directory are set up synchronously, and the repository gets a hook that
 * turns each recorded notification into a system notification. Slower work runs on an IO
 * coroutine: offline persistence, notification channels and, only with a stored session and
 * background notifications enabled, periodic sync scheduling.
 */
package com.example

import android.app.Application
import android.os.Build
import android.util.Log
import android.webkit.WebView
import com.example.background.NotificationDispatcher
import com.example.background.SoluhogarBackgroundEngine
import com.example.data.offline.OfflineSyncManager
import com.example.data.preferences.AppPreferencesManager
import com.example.data.repository.SoluhogarRepository
import com.example.data.security.CybersecurityEngine
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SoluhogarApplication : Application() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; nothing here cancels it, so
     * it lives as long as the process.
     */
    private val appStartupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        CybersecurityEngine.attachKeyStorage(this)
        runCatching {
            // Initialization is skipped when a FirebaseApp already exists, and any failure only
            // logs a warning.
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this)
            }
        }.onFailure { error ->
            Log.w("SoluhogarApp", "FirebaseApp deferred init warning: ${error.message}")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                val processName = Application.getProcessName()
                // Android P and later reject a WebView data directory shared across processes, so
                // each secondary process gets its own suffix, e.g. "com.example:sync" becomes
                // "com.example_sync".
                if (!processName.isNullOrBlank() && processName != packageName) {
                    WebView.setDataDirectorySuffix(processName.replace(":", "_"))
                }
            }
        }

        SoluhogarRepository.setOnNotificationRecorded { notification ->
            NotificationDispatcher.dispatchNotificationEntity(applicationContext, notification)
        }

        appStartupScope.launch {
            // One runCatching covers all steps, so a failure in persistence setup silently skips
            // channel creation and sync scheduling.
            runCatching {
                OfflineSyncManager.initPersistence(this@SoluhogarApplication)
                NotificationDispatcher.ensureChannelsCreated(this@SoluhogarApplication)
                val hasSession = AppPreferencesManager.loadActiveSession(this@SoluhogarApplication) != null
                if (hasSession && AppPreferencesManager.isBackgroundNotificationsEnabled(this@SoluhogarApplication)) {
                    SoluhogarBackgroundEngine.schedulePeriodicSync(this@SoluhogarApplication)
                }
            }
        }
    }
}
